/*
 * Keeps one preferences entry per profile guid; saving an empty PIN deletes that entry, and clear
 * wipes them all.
 */
package com.netflix.mediaclient.service.user

import android.content.Context

/**
 * The PINs of the profiles the user unlocked, by profile guid.
 */
class ProfilePinStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun savePin(profileId: String?, pin: String?) {
        // Null or empty ids are ignored, so nothing is stored under an empty key.
        if (profileId.isNullOrEmpty()) return
        prefs.edit().apply { if (pin.isNullOrEmpty()) remove(profileId) else putString(profileId, pin) }.apply()
    }

    fun getPin(profileGuid: String): String? = prefs.getString(profileGuid, null)

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "nf_user_profile_pins"
    }
}
