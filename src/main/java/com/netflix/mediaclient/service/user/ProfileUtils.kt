package com.netflix.mediaclient.service.user

import android.content.Context
import android.os.Handler
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.util.SdkPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The persisted profile list, the needs-a-handle rule and the end of a profile selection. */
object ProfileUtils {
    private const val TAG = "nf_userAgent_profiles"
    private const val PROFILES_KEY = "useragent_userprofiles_data"

    /** Parses the persisted profile list; null when it cannot be read. */
    @JvmStatic
    fun parseProfiles(json: String?): List<UserProfile>? {
        if (json.isNullOrEmpty()) return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map<Int, UserProfile> {
                com.netflix.mediaclient.service.webclient.model.leafs.UserProfileImpl(array.getJSONObject(it))
            }
        } catch (e: JSONException) {
            Log.ParseError(TAG, e, "Failed to parse the profile list")
            null
        }
    }

    @JvmStatic
    fun saveProfiles(context: Context, profiles: List<UserProfile>?) {
        val array = JSONArray()
        profiles?.forEach { array.put(JSONObject(it.toString())) }
        SdkPreferences.putString(context, PROFILES_KEY, array.toString())
    }

    /** True when the game requires a handle and the profile has none yet. */
    @JvmStatic
    fun needsHandle(profile: UserProfile?): Boolean =
        profile != null && profile.handleConfiguration?.isHandleRequired == true && profile.fullHandle.isNullOrEmpty()

    /** Hands the result of a profile selection to its caller on [handler]. */
    @JvmStatic
    fun notifySelectionResult(handler: Handler, status: Status, pinLockedProfileName: String?, currentProfile: UserProfile?, callback: UserAgentCallback?) {
        if (pinLockedProfileName != null) {
            Log.AuthFailureError(TAG, "selectProfile ended for %s with %s", pinLockedProfileName, status)
        }
        handler.post { callback?.onProfileSelectionResult(status, currentProfile) }
    }
}
