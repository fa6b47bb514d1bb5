/*
 * Turns a device language tag and a time zone id into small integer buckets using only fixed set
 * and map lookups, with no mutable state. languageIndex cuts the tag to its base language code,
 * then checks the language map and two fallback sets. regionIndex checks fixed time zone sets and
 * a few id prefixes in a fixed order. Both return 15 for null or unmatched input, and neither ever
 * returns 10, 11 or 12.
 */
package co.gartelor.internal

/**
 * Buckets a language tag and a time zone id into small ordinal values.
 */
internal object RegionLookup {
    /**
     * Language code to bucket ordinal, `en=0 ... ko=9`. Languages outside this map
     * fall back to the buckets of `extraLanguages` (13) and `rtlLanguages` (14).
     */
    @JvmField internal val languageIndexes: Map<String, Int> =
        mapOf(
            "en" to 0,
            "de" to 1,
            "fr" to 2,
            "it" to 3,
            "es" to 4,
            "nl" to 5,
            "pl" to 6,
            "sv" to 7,
            "ja" to 8,
            "ko" to 9,
        )

    /**
     * Bucket 14 for languageIndex; it is checked only after languageIndexes and extraLanguages, so
     * a code listed in either of those would never land here.
     */
    private val rtlLanguages: Set<String> =
        setOf(
            "ru",
            "be",
            "kk",
            "fa",
            "ps",
            "tg",
            "tk",
            "ar",
            "bn",
            "ur",
            "ne",
            "id",
            "ms",
            "my",
            "am",
            "so",
            "sw",
            "rw",
            "ht",
        )

    /**
     * Bucket 13 for languageIndex; tl and fil are both listed, so each one maps to 13.
     */
    private val extraLanguages: Set<String> =
        setOf("tr", "vi", "hi", "tl", "fil")

    /**
     * Legacy language codes mapped to their current form; Java's Locale may
     * still report Indonesian as `in`.
     */
    private val languageAliases: Map<String, String> =
        mapOf(
            "in" to "id",
            "iw" to "he",
            "ji" to "yi",
        )

    /**
     * Exact ids for bucket 0; regionIndex also accepts any id under the America/Indiana/,
     * America/Kentucky/ and America/North_Dakota/ prefixes, which are not listed here.
     */
    private val usTimeZones: Set<String> =
        setOf(
            "America/New_York",
            "America/Detroit",
            "America/Chicago",
            "America/Denver",
            "America/Phoenix",
            "America/Boise",
            "America/Los_Angeles",
            "America/Anchorage",
            "America/Adak",
            "America/Juneau",
            "America/Sitka",
            "America/Metlakatla",
            "America/Yakutat",
            "America/Nome",
            "America/Menominee",
            "Pacific/Honolulu",
        )

    /**
     * Exact ids for bucket 1, checked right after the US rules.
     */
    private val canadaTimeZones: Set<String> =
        setOf(
            "America/St_Johns",
            "America/Halifax",
            "America/Glace_Bay",
            "America/Moncton",
            "America/Toronto",
            "America/Montreal",
            "America/Winnipeg",
            "America/Regina",
            "America/Swift_Current",
            "America/Edmonton",
            "America/Vancouver",
            "America/Dawson_Creek",
            "America/Fort_Nelson",
            "America/Whitehorse",
            "America/Dawson",
            "America/Iqaluit",
            "America/Resolute",
            "America/Rankin_Inlet",
            "America/Cambridge_Bay",
            "America/Inuvik",
        )

    /**
     * Bucket 2, matched only as exact ids.
     */
    private val ukTimeZones: Set<String> =
        setOf("Europe/London", "Europe/Belfast")

    /**
     * Bucket 3 in regionIndex.
     */
    private val centralEuropeTimeZones: Set<String> =
        setOf(
            "Europe/Berlin",
            "Europe/Busingen",
            "Europe/Vienna",
            "Europe/Zurich",
            "Europe/Brussels",
            "Europe/Amsterdam",
            "Europe/Paris",
            "Europe/Rome",
            "Europe/Madrid",
            "Europe/Stockholm",
            "Europe/Warsaw",
        )

    /**
     * Bucket 4; Australia has no set and is matched by prefix instead.
     */
    private val eastAsiaTimeZones: Set<String> =
        setOf(
            "Asia/Tokyo",
            "Asia/Seoul",
            "Asia/Shanghai",
            "Asia/Chongqing",
            "Asia/Harbin",
            "Asia/Urumqi",
        )

    /**
     * Bucket 13 in regionIndex; Asia/Saigon sits beside Asia/Ho_Chi_Minh and Asia/Calcutta beside
     * Asia/Kolkata, so each of those ids matches.
     */
    private val southAsiaTimeZones: Set<String> =
        setOf(
            "Europe/Istanbul",
            "Asia/Ho_Chi_Minh",
            "Asia/Saigon",
            "Asia/Kolkata",
            "Asia/Calcutta",
            "Asia/Manila",
        )

    /**
     * Bucket 14 and the last set checked; any id that is in none of the sets and matches no prefix
     * gets 15.
     */
    private val otherTimeZones: Set<String> =
        setOf(
            // Russia
            "Europe/Moscow",
            "Europe/Kaliningrad",
            "Europe/Samara",
            "Europe/Volgograd",
            "Europe/Saratov",
            "Europe/Astrakhan",
            "Europe/Ulyanovsk",
            "Europe/Kirov",
            "Asia/Yekaterinburg",
            "Asia/Omsk",
            "Asia/Novosibirsk",
            "Asia/Barnaul",
            "Asia/Tomsk",
            "Asia/Novokuznetsk",
            "Asia/Krasnoyarsk",
            "Asia/Irkutsk",
            "Asia/Chita",
            "Asia/Yakutsk",
            "Asia/Khandyga",
            "Asia/Vladivostok",
            "Asia/Ust-Nera",
            "Asia/Magadan",
            "Asia/Sakhalin",
            "Asia/Srednekolymsk",
            "Asia/Kamchatka",
            "Asia/Anadyr",

            "Europe/Minsk",
            "Asia/Almaty",
            "Asia/Qyzylorda",
            "Asia/Qostanay",
            "Asia/Aqtobe",
            "Asia/Aqtau",
            "Asia/Atyrau",
            "Asia/Oral",

            "Asia/Kabul",
            "Asia/Tehran",
            "Asia/Dushanbe",
            "Asia/Ashgabat",
            "Asia/Damascus",
            "Asia/Baghdad",
            "Asia/Riyadh",
            "Asia/Aden",
            "Asia/Amman",
            "Asia/Gaza",
            "Asia/Hebron",
            "Asia/Bahrain",

            "Asia/Dhaka",
            "Asia/Kathmandu",
            "Asia/Jakarta",
            "Asia/Pontianak",
            "Asia/Makassar",
            "Asia/Jayapura",
            "Asia/Yangon",
            "Asia/Rangoon",
            "Asia/Kuala_Lumpur",
            "Asia/Kuching",
            "Asia/Brunei",
            "Asia/Taipei",
            "Asia/Dili",

            // Africa
            "Africa/Lagos",
            "Africa/Algiers",
            "Africa/Johannesburg",
            "Africa/Nairobi",
            "Africa/Kampala",
            "Africa/Addis_Ababa",
            "Africa/Mogadishu",
            "Africa/Tripoli",
            "Africa/Khartoum",
            "Africa/Juba",
            "Africa/Kigali",
            "Africa/Maputo",
            "Africa/Douala",
            "Africa/Libreville",
            "Africa/Kinshasa",
            "Africa/Lubumbashi",
            "Africa/Brazzaville",
            "Africa/Bamako",
            "Africa/Conakry",
            "Africa/Freetown",
            "Africa/Monrovia",
            "Africa/Ouagadougou",
            "Africa/Nouakchott",
            "Africa/Ndjamena",
            "Africa/Bujumbura",
            "Africa/Bangui",
            "Africa/Malabo",
            "Africa/Sao_Tome",
            "Africa/Bissau",
            "Africa/Asmara",
            "Africa/Maseru",
            "Africa/Mbabane",
            "Africa/Gaborone",
            "Africa/Luanda",
            "Indian/Mayotte",

            // Latin America
            "America/Caracas",
            "America/Havana",
            "America/Bogota",
            "America/Santiago",
            "America/Lima",
            "America/La_Paz",
            "America/Asuncion",
            "America/Montevideo",
            "America/Guyana",
            "America/Port-au-Prince",
        )

    /**
     * Map a system language tag to its bucket ordinal:
     * known language -> its index; `tr/vi/hi/tl/fil` -> 13; languages in
     * `rtlLanguages` -> 14; everything else -> 15. Input `"en-US"` and
     * `"en_US"` are both valid, as is a bare `en`.
     */
    fun languageIndex(languageTag: String?): Int {
        // Cuts the tag down to its lowercase base code, then applies languageAliases, so " IN_id "
        // becomes "in_id", then "in", then "id". A null tag, or one whose base part is empty such
        // as "-US", falls through the elvis and returns 15.
        val normalized =
            languageTag
                ?.trim()
                ?.lowercase()
                ?.substringBefore('-')
                ?.substringBefore('_')
                ?.let { raw -> languageAliases[raw] ?: raw }
                ?.takeIf { it.isNotEmpty() } ?: return 15

        // Languages in the map return their own index, so "de-AT" gives 1.
        languageIndexes[normalized]?.let { return it }
        // Checked before rtlLanguages, and the first matching set decides.
        if (normalized in extraLanguages) return 13
        // Continuing the example above, "id" lands here and returns 14.
        if (normalized in rtlLanguages) return 14
        // For example "iw" becomes "he" through the alias map, and "he" is in no set, so it
        // returns 15.
        return 15
    }

    /**
     * Map a tz id (e.g. `America/New_York`) to its bucket ordinal. Returns 0 for US
     * timezones, 1 for Canada, 2 for UK, 3 for Central Europe, 4 for East Asia,
     * 5 for Australia, 13 for `southAsiaTimeZones`, 14 for `otherTimeZones`, and 15 for
     * unrecognized IDs.
     */
    fun regionIndex(timeZoneId: String?): Int {
        // Only whitespace is trimmed and case is kept, so "america/new_york" matches nothing and
        // returns 15; a blank id also reaches the final 15.
        val id = timeZoneId?.trim() ?: return 15
        // US ids come first: the listed ids plus whole groups by prefix, so
        // "America/Indiana/Indianapolis" and "America/North_Dakota/Center" both return 0.
        if (id in usTimeZones ||
            id.startsWith("America/Indiana/") ||
            id.startsWith("America/Kentucky/") ||
            id.startsWith("America/North_Dakota/")
        ) {
            return 0
        }

        // The remaining sets are tried in order, and the first match wins.
        if (id in canadaTimeZones) return 1
        if (id in ukTimeZones) return 2
        if (id in centralEuropeTimeZones) return 3
        if (id in eastAsiaTimeZones) return 4
        // Any Australia/ id returns 5, for example "Australia/Sydney"; this bucket has no set.
        if (id.startsWith("Australia/")) return 5
        if (id in southAsiaTimeZones) return 13
        if (id in otherTimeZones) return 14
        // Ids in no set and under no prefix, such as "Europe/Dublin" or "Etc/UTC", return 15.
        return 15
    }
}
