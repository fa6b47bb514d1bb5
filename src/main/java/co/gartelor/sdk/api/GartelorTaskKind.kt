/*
 * Holds the known task kind strings as constants; GartelorTask.kind is a plain String, so its type
 * does not restrict it to these values.
 */
package co.gartelor.sdk.api

public object GartelorTaskKind {
    public const val MAIN: String = "main"
    public const val DAILY: String = "daily"
    public const val PLAY: String = "play"
    public const val TIME_LIMITED: String = "timeLimited"
    public const val UNLIMITED: String = "unlimited"
    public const val BURNING: String = "burning"
    public const val PURCHASE_BONUS: String = "purchaseBonus"
    public const val BURNING_PURCHASE_BONUS: String = "burningPurchaseBonus"
}
