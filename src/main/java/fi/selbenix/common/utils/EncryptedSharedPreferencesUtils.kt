/*
 * Returns plain private SharedPreferences stored under the given name plus "_v2", filling them
 * first from the encrypted preferences stored under the unchanged name. For example, "settings" is
 * read encrypted and copied into "settings_v2". The copy is attempted only while the flag key in
 * the new file is unset. If the encrypted store cannot be opened, the error is logged and the new
 * preferences are returned with no copy and no flag, so the next call tries again.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fi.selbenix.common.Log

/**
 * The flag is kept in the migrated file itself, next to the copied values.
 */
private const val KEY_ENCRYPTED_PREFS_MIGRATED = "encrypted_prefs_migrated"

@Suppress("Deprecation")
fun getOrMigratePreferences(context: Context, filename: String): SharedPreferences {
    // Values from the old encrypted preferences are copied once into plain preferences stored
    // under a versioned file name; a flag in the new file marks the migration as done.
    val newFilename = "${filename}_v2"
    val newPreferences =  context.getSharedPreferences(newFilename, Context.MODE_PRIVATE)
    if (!newPreferences.getBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, false)) {
        val oldEncryptedPreferences = try {
            val masterKey = MasterKey.Builder(context).run {
                setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                build()
            }
            // Opening the old store needs the AES256-GCM master key and the same key and value
            // schemes used to write it; any failure here is caught below.
            EncryptedSharedPreferences.create(context, filename, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        } catch(e: Throwable) {
            Log.warn(e)
            null
        }
        if (oldEncryptedPreferences != null) {
            // androidx edit applies all puts together at the end of the block, so the copied
            // values and the flag are written as one edit.
            newPreferences.edit {
                Log.debug { "Migrating encrypted preferences" }
                oldEncryptedPreferences.all.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        is String -> putString(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Float -> putFloat(key, value)
                        is Set<*> -> putStringSet(key, value.filterIsInstanceTo(LinkedHashSet<String?>()))
                        else -> null // Other value types are not copied
                    }
                }
                // Put after the loop, so an old entry under the same key is overwritten with true.
                putBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, true)
                Log.debug { "Migrated ${oldEncryptedPreferences.all.size} key/value pairs" }
            }
        }
    }
    return newPreferences
}
