/*
 * Wraps a private SharedPreferences file holding the alias, an organizer key pair and a
 * newline-separated list of trusted public keys. Each setter saves with apply(), which writes to
 * disk asynchronously while the getters see the new value at once. Assigning null to a nullable
 * property removes its key.
 */
package com.torvavel.app.data

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("torvavel_prefs", Context.MODE_PRIVATE)

    var alias: String?
        get() = sp.getString(KEY_ALIAS, null)
        set(value) = sp.edit().putString(KEY_ALIAS, value).apply()

    var organizerPrivateKey: String?
        get() = sp.getString(KEY_ORG_PRIVATE, null)
        set(value) = sp.edit().putString(KEY_ORG_PRIVATE, value).apply()

    var organizerPublicKey: String?
        get() = sp.getString(KEY_ORG_PUBLIC, null)
        set(value) = sp.edit().putString(KEY_ORG_PUBLIC, value).apply()

    /**
     * Reads as an empty string when unset; trustedPublicKeys parses this text.
     */
    var trustedPublicKeysRaw: String
        get() = sp.getString(KEY_TRUSTED_KEYS, "") ?: ""
        set(value) = sp.edit().putString(KEY_TRUSTED_KEYS, value).apply()

    /**
     * Splits on line breaks, trims each line and drops blank ones; "  a\n\n b " yields ["a", "b"].
     */
    fun trustedPublicKeys(): List<String> =
        trustedPublicKeysRaw.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Removes every key, the organizer keys and trusted keys included.
     */
    fun clear() = sp.edit().clear().apply()

    companion object {
        private const val KEY_ALIAS = "alias"
        private const val KEY_ORG_PRIVATE = "organizer_private_key"
        private const val KEY_ORG_PUBLIC = "organizer_public_key"
        private const val KEY_TRUSTED_KEYS = "trusted_public_keys"
    }
}
