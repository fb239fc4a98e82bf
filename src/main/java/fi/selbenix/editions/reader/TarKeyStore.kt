package fi.selbenix.editions.reader

import android.content.Context

/**
 * The hex key and IV of each downloaded issue's encrypted archive, kept so the archive can be
 * read again when the issue is opened later. An issue without them has a plain archive.
 */
class TarKeyStore(context: Context) {
    private val preferences = context.getSharedPreferences("fi.selbenix.editions.tarkeys", Context.MODE_PRIVATE)

    fun setKeys(issueId: String, keyHex: String?, ivHex: String?) {
        preferences.edit()
            .putString("key.$issueId", keyHex)
            .putString("iv.$issueId", ivHex)
            .apply()
    }

    fun getKey(issueId: String): String? = preferences.getString("key.$issueId", null)

    fun getIv(issueId: String): String? = preferences.getString("iv.$issueId", null)

    fun remove(issueId: String) {
        preferences.edit().remove("key.$issueId").remove("iv.$issueId").apply()
    }
}
