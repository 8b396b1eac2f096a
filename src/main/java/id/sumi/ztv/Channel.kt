package id.sumi.ztv

import org.json.JSONObject

data class Channel(
    val name: String,
    val url: String,
    val logo: String,
    val group: String,
    val tvgId: String,
    val httpHeaders: Map<String, String>,
    val kodiProps: Map<String, String>
) {
    // #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha (or "widevine")
    fun needsWidevine(): Boolean =
        kodiProps["inputstream.adaptive.license_type"]?.contains("widevine", ignoreCase = true) == true

    // The licence URL is the first part of inputstream.adaptive.license_key, before its '|' fields.
    fun widevineLicenseUrl(): String =
        kodiProps["inputstream.adaptive.license_key"]?.substringBefore('|')?.trim() ?: ""

    companion object {
        // JSON keeps keys and values intact even when they hold '=', '|' or ':'.
        fun mapToString(map: Map<String, String>): String = JSONObject(map).toString()

        fun stringToMap(s: String): Map<String, String> {
            val json = JSONObject(s)
            val map = LinkedHashMap<String, String>()
            for (key in json.keys()) map[key] = json.getString(key)
            return map
        }
    }
}
