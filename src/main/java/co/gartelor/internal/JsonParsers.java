/*
 * Turns loosely typed JSON objects into task, reward and money values, returning null instead of
 * throwing when a field has the wrong type or shape. parseList walks an array through parseTask,
 * which calls parseCoins for the reward, which calls parseMoney twice; parseString, parseLong and
 * parseDouble read single fields underneath. A required field that fails makes the whole enclosing
 * value null, up to the entire list.
 */
package co.gartelor.internal;

import co.gartelor.sdk.api.GartelorMoney;
import co.gartelor.sdk.api.GartelorTaskProgress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Lenient JSON parsers: values of the wrong type or shape yield `null` instead of throwing.
 */
public abstract class JsonParsers {

    public static final Set<String> SUPPORTED_ACTIONS = SetsKt.setOf("openWebview", "openBrowser");

    /**
     * Requires string id, kind and title plus a parseable reward object; progress and
     * rewardDropsAt are optional, so their absence or bad shape never rejects the task.
     */
    public static TaskWire parseTask(JsonObject obj) {
        String id = parseString(obj, "id");
        if (id == null) return null;
        String kind = parseString(obj, "kind");
        if (kind == null) return null;
        String title = parseString(obj, "title");
        if (title == null) return null;

        Object rewardElement = obj.get("reward");
        JsonObject rewardObj = rewardElement instanceof JsonObject ? (JsonObject) rewardElement : null;
        RewardPointsWire reward = rewardObj != null ? parseCoins(rewardObj) : null;
        if (reward == null) return null;

        Object progressElement = obj.get("progress");
        JsonObject progressObj = progressElement instanceof JsonObject ? (JsonObject) progressElement : null;
        GartelorTaskProgress progress = null;
        // Progress is kept only when both value and target parse as non-negative whole numbers;
        // value 3 without a target gives null progress.
        if (progressObj != null) {
            Long value = parseLong(progressObj, "value");
            if (value != null) {
                Long target = parseLong(progressObj, "target");
                progress = target != null ? new GartelorTaskProgress(value, target) : null;
            }
        }
        String rewardDropsAtPassthrough = parseString(obj, "rewardDropsAt");
        // An empty rewardDropsAt string is treated the same as a missing one.
        String rewardDropsAt = rewardDropsAtPassthrough != null && !rewardDropsAtPassthrough.isEmpty()
                ? rewardDropsAtPassthrough
                : null;
        return new TaskWire(id, kind, title, reward, progress, rewardDropsAt);
    }

    /**
     * Parses the task array under [key]. A missing or null value gives an empty list;
     * any other non-array value or an invalid item gives null.
     */
    public static List<TaskWire> parseList(JsonObject obj, String key) {
        Object value = obj.get(key);
        JsonArray array = value instanceof JsonArray ? (JsonArray) value : null;
        if (array != null) {
            List<TaskWire> tasks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(array, 10));
            for (JsonElement element : array) {
                JsonObject itemObj = element instanceof JsonObject ? (JsonObject) element : null;
                TaskWire parsed = itemObj != null ? parseTask(itemObj) : null;
                // One malformed item rejects the whole list: a valid task followed by the number 5
                // returns null, not a one-item list.
                if (parsed == null) return null;
                tasks.add(parsed);
            }
            return tasks;
        }
        JsonElement element2 = obj.get(key);
        // A missing key or explicit JSON null means no tasks; any other type, such as a string,
        // falls through to null.
        boolean arrayOrNull = element2 == null || (element2 instanceof JsonNull);
        if (arrayOrNull) {
            return CollectionsKt.emptyList();
        }
        return null;
    }

    /**
     * Needs coins as an unquoted integer and both money objects; coins 250 works, while "250" or
     * 2.5 gives null.
     */
    public static RewardPointsWire parseCoins(JsonObject obj) {
        Object coinsElement = obj.get("coins");
        JsonPrimitive coinsPrimitive = coinsElement instanceof JsonPrimitive ? (JsonPrimitive) coinsElement : null;
        if (coinsPrimitive != null && coinsPrimitive.isString()) {
            coinsPrimitive = null;
        }
        String coinsContent = coinsPrimitive != null ? coinsPrimitive.getContent() : null;
        Long coins = coinsContent != null ? StringsKt.toLongOrNull(coinsContent) : null;
        if (coins == null) return null;
        Object inPlayerCurrencyElement = obj.get("inPlayerCurrency");
        JsonObject inPlayerCurrencyObj = inPlayerCurrencyElement instanceof JsonObject
                ? (JsonObject) inPlayerCurrencyElement
                : null;
        GartelorMoney inPlayerCurrency2 = inPlayerCurrencyObj != null ? parseMoney(inPlayerCurrencyObj) : null;
        if (inPlayerCurrency2 == null) return null;
        Object inUsdElement = obj.get("inUsd");
        JsonObject inUsdObj = inUsdElement instanceof JsonObject ? (JsonObject) inUsdElement : null;
        GartelorMoney inUsd = inUsdObj != null ? parseMoney(inUsdObj) : null;
        if (inUsd == null) return null;
        return new RewardPointsWire(coins.longValue(), inPlayerCurrency2, inUsd);
    }

    /**
     * Accepts the amount quoted or unquoted, since there is no isString check here: both 1.50 and
     * "1.50" parse.
     */
    public static GartelorMoney parseMoney(JsonObject obj) {
        String it;
        Object amountElement = obj.get("amount");
        JsonPrimitive jsonPrimitive = amountElement instanceof JsonPrimitive ? (JsonPrimitive) amountElement : null;
        if (jsonPrimitive == null || (it = jsonPrimitive.getContent()) == null) return null;
        BigDecimal amount;
        // A non-numeric amount, including JSON null whose content is the text "null", makes the
        // BigDecimal constructor throw and yields null.
        try {
            amount = DecimalLimits.normalizeDecimal(new BigDecimal(it));
        } catch (Throwable e) {
            amount = null;
        }
        // A null from normalizeDecimal rejects the money too.
        if (amount == null) return null;
        String currency = parseString(obj, "currency");
        if (currency == null) return null;
        // Locale.ROOT keeps the case mapping independent of the device locale, so "usd" becomes
        // "USD" even under a Turkish locale.
        String upperCase = currency.toUpperCase(Locale.ROOT);
        upperCase.getClass();
        return new GartelorMoney(amount, upperCase);
    }

    /**
     * Only quoted strings count: 5, true or null under the key all give null.
     */
    public static String parseString(JsonObject obj, String key) {
        Object element = obj.get(key);
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        if (primitive != null && primitive.isString()) {
            return primitive.getContent();
        }
        return null;
    }

    public static Double parseDouble(JsonObject obj, String key) {
        String content;
        Object element = obj.get(key);
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        // Quoted numbers are rejected, so "2.5" gives null while 2.5 gives 2.5.
        JsonPrimitive p = (primitive == null || primitive.isString()) ? null : primitive;
        if (p == null || (content = p.getContent()) == null) return null;
        Double it = StringsKt.toDoubleOrNull(content);
        // Non-finite values are dropped; 1e400 parses to Infinity and comes back as null.
        return (it == null || Double.isNaN(it.doubleValue()) || Double.isInfinite(it.doubleValue())) ? null : it;
    }

    /**
     * Non-negative whole number under [key]; falls back to a truncated non-negative double.
     */
    public static Long parseLong(JsonObject obj, String key) {
        String content;
        Object element = obj.get(key);
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        JsonPrimitive p = (primitive == null || primitive.isString()) ? null : primitive;
        if (p != null && (content = p.getContent()) != null) {
            Long it = StringsKt.toLongOrNull(content);
            // Negative integers fail here and again in the double fallback, so -3 yields null.
            if (it != null && it.longValue() >= 0) return it;
        }
        // Reached for fractional or exponent forms: 3.9 truncates to 3 and 1e3 gives 1000; the
        // cast saturates, so 1e20 gives Long.MAX_VALUE.
        Double d = parseDouble(obj, key);
        if (d == null || d.doubleValue() < 0.0d) return null;
        return (long) d.doubleValue();
    }
}
