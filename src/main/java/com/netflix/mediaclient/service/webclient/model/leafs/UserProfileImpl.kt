/*
 * Holds one user profile's identity, flags, avatar, gaming identity and handle rules, filled
 * either from a GraphQL ProfileFields fragment or from a JSON object. The fragment constructor
 * leaves the gamer profile id, gamer access token and logging id null, so those arrive only
 * through their setters or the JSON constructor. toString writes the fields back under the same
 * keys the JSON constructor reads, so its result can be passed to that constructor to rebuild the
 * profile. The name and guid getters assert non-null, so any code reaching them needs both fields
 * set.
 */
package com.netflix.mediaclient.service.webclient.model.leafs

import com.netflix.mediaclient.Log
import com.netflix.mediaclient.servicemgr.interface_.user.HandleConfiguration
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.util.StringUtils
import com.netflix.nfgsdk.internal.graphql.data.fragment.ProfileFields

import org.json.JSONException
import org.json.JSONObject

class UserProfileImpl : UserProfile {
    /**
     * Stays null unless the source supplied handle settings; getters pass that null through to
     * callers.
     */
    private var handleConfiguration: HandleConfiguration? = null
    private var gamerProfileId: String? = null
    private var fullHandle: String? = null
    private var ucid: String? = null
    private var gamerAccessToken: String? = null
    private var loggingId: String? = null
    private var profileGuid: String? = null
    private var profileName: String? = null
    /**
     * These three flags are false by default, and both constructors also turn a missing or null
     * source value into false.
     */
    private var kidsFlag = false
    private var pinLockedFlag = false
    private var primaryFlag = false
    private var primaryLanguage: String? = null
    private var avatarUrl: String? = null

    companion object {
        private const val TAG = "UserProfile"
    }

    /**
     * Nullable Boolean fields on the fragment become false. The avatar URL and full handle are
     * null when any link in their chain is null.
     */
    constructor(profile: ProfileFields) {
        profileGuid = profile.guid
        setUcid(profile.ucid)
        profileName = profile.name
        kidsFlag = profile.isKids ?: false
        pinLockedFlag = profile.isPinLocked ?: false
        primaryFlag = profile.isPrimary ?: false
        primaryLanguage = profile.primaryLanguage
        avatarUrl = profile.avatar?.url
        setFullHandle(profile.identity?.handle?.fullHandle)
        // A handle configuration is only built when lengths and pattern are all present
        val handleType = profile.game?.settings?.playerIdentity?.handleType
        if (handleType != null && handleType.minLength != null && handleType.maxLength != null
            && handleType.pattern != null
        ) {
            // The minimum and maximum lengths, pattern and requiresHandle() value are copied
            // unchanged, in that order.
            setHandleConfiguration(
                HandleConfiguration(
                    handleType.minLength!!, handleType.maxLength!!,
                    handleType.pattern!!, handleType.requiresHandle()
                )
            )
        }
    }

    /**
     * org.json isNull is true for an absent key as well as an explicit JSON null, so every
     * optional key falls back to null, false or -1. A JSONException, such as a string where a
     * boolean is expected, is only logged. Fields read before it keep their values, and the rest
     * stay at their defaults.
     */
    constructor(jsonObject: JSONObject) {
        try {
            profileGuid = if (!jsonObject.isNull("guid")) jsonObject.getString("guid") else null
            profileName = if (!jsonObject.isNull("name")) jsonObject.getString("name") else null
            primaryFlag = if (!jsonObject.isNull("isPrimary")) jsonObject.getBoolean("isPrimary") else false
            pinLockedFlag = if (!jsonObject.isNull("isPinLocked")) jsonObject.getBoolean("isPinLocked") else false
            kidsFlag = if (!jsonObject.isNull("isKids")) jsonObject.getBoolean("isKids") else false

            // An avatar object with no url key, or no avatar object at all, leaves avatarUrl null.
            val avatarUrlJson = if (!jsonObject.isNull("avatar")) jsonObject.getJSONObject("avatar") else null
            if (avatarUrlJson != null) {
                avatarUrl = if (!avatarUrlJson.isNull("url")) avatarUrlJson.getString("url") else null
            }

            gamerProfileId = if (!jsonObject.isNull("profileGamingId")) jsonObject.getString("profileGamingId") else null
            gamerAccessToken = if (!jsonObject.isNull("gamerAccessToken")) jsonObject.getString("gamerAccessToken") else null
            loggingId = if (!jsonObject.isNull("profileLoggingId")) jsonObject.getString("profileLoggingId") else null

            primaryLanguage = if (!jsonObject.isNull("primaryLanguage")) jsonObject.getString("primaryLanguage") else null
            fullHandle = if (!jsonObject.isNull("fullHandle")) jsonObject.getString("fullHandle") else null
            ucid = if (!jsonObject.isNull("ucid")) jsonObject.getString("ucid") else null

            val handleJsonObject = if (!jsonObject.isNull("handleConfiguration")) jsonObject.getJSONObject("handleConfiguration") else null
            if (handleJsonObject != null) {
                // A missing length becomes -1. For example, {"handlePattern":"x"} yields lengths
                // -1 and -1 with isHandleRequired false.
                val minLength = if (!handleJsonObject.isNull("minHandleLength")) handleJsonObject.getInt("minHandleLength") else -1
                val maxLength = if (!handleJsonObject.isNull("maxHandleLength")) handleJsonObject.getInt("maxHandleLength") else -1
                val pattern = if (!handleJsonObject.isNull("handlePattern")) handleJsonObject.getString("handlePattern") else null
                val isHandleRequired = if (!handleJsonObject.isNull("isHandleRequired")) handleJsonObject.getBoolean("isHandleRequired") else false
                handleConfiguration = HandleConfiguration(minLength, maxLength, pattern!!, isHandleRequired)
            }
        } catch (e: JSONException) {
            Log.ParseError(TAG, e, "Failed to extract data")
        }
    }

    /**
     * Throws NullPointerException when no name was set, for instance when the JSON lacked "name".
     */
    override fun getProfileName(): String = profileName!!

    /**
     * Same non-null assertion as the name: a profile built without a guid throws here.
     */
    override fun getProfileGuid(): String = profileGuid!!

    override fun isKidsProfile(): Boolean = kidsFlag

    override fun isProfilePinLocked(): Boolean = pinLockedFlag

    override fun getLoggingId(): String? = loggingId

    override fun setLoggingId(loggingId: String?) {
        this.loggingId = loggingId
    }

    override fun getGamerAccessToken(): String? = gamerAccessToken

    override fun setGamerAccessToken(gamerAccessToken: String?) {
        this.gamerAccessToken = gamerAccessToken
    }

    override fun isPrimaryProfile(): Boolean = primaryFlag

    override fun getPrimaryLanguage(): String? = primaryLanguage

    override fun getAvatarUrl(): String? = avatarUrl

    override fun getFullHandle(): String? = fullHandle

    override fun getGamerProfileId(): String? = gamerProfileId

    override fun setGamerProfileId(gamerProfileId: String?) {
        this.gamerProfileId = gamerProfileId
    }

    override fun getUcid(): String? = ucid

    override fun setUcid(ucid: String?) {
        this.ucid = ucid
    }

    override fun getHandleConfiguration(): HandleConfiguration? = handleConfiguration

    override fun setHandleConfiguration(handleConfiguration: HandleConfiguration?) {
        this.handleConfiguration = handleConfiguration
    }

    override fun setFullHandle(handle: String?) {
        fullHandle = handle
    }

    /**
     * Optional strings are written only when non-empty, so an empty primary language disappears on
     * a round trip. The ucid is written whenever non-null, so "" survives as "". Only
     * JSONException is caught here, so a missing guid or name still throws out of this method.
     */
    override fun toString(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("guid", getProfileGuid())
            if (StringUtils.isNotEmpty(getGamerProfileId())) {
                jsonObject.put("profileGamingId", getGamerProfileId())
            }
            if (StringUtils.isNotEmpty(getLoggingId())) {
                jsonObject.put("profileLoggingId", getLoggingId())
            }
            if (StringUtils.isNotEmpty(getGamerAccessToken())) {
                jsonObject.put("gamerAccessToken", getGamerAccessToken())
            }
            jsonObject.put("name", getProfileName())
            jsonObject.put("isPrimary", this.primaryFlag)
            jsonObject.put("isPinLocked", this.pinLockedFlag)
            jsonObject.put("isKids", this.kidsFlag)
            if (StringUtils.isNotEmpty(getPrimaryLanguage())) {
                jsonObject.put("primaryLanguage", getPrimaryLanguage())
            }
            if (StringUtils.isNotEmpty(getAvatarUrl())) {
                val avatarObject = JSONObject()
                // The avatar object is attached before its url is added. The outer object holds
                // that same instance, so the url still ends up in the output.
                jsonObject.put("avatar", avatarObject)
                avatarObject.put("url", getAvatarUrl())
            }
            if (StringUtils.isNotEmpty(getFullHandle())) {
                jsonObject.put("fullHandle", getFullHandle())
            }
            if (getUcid() != null) {
                jsonObject.put("ucid", getUcid())
            }
            val handleConfig = getHandleConfiguration()
            if (handleConfig != null) {
                val handleObject = JSONObject()
                // All four handle values are written, including -1 lengths, so they read back
                // identically through the JSON constructor.
                handleObject.put("minHandleLength", handleConfig.getMinLength())
                handleObject.put("maxHandleLength", handleConfig.getMaxLength())
                handleObject.put("handlePattern", handleConfig.getPattern())
                handleObject.put("isHandleRequired", handleConfig.isHandleRequired())
                jsonObject.put("handleConfiguration", handleObject)
            }
        } catch (e: JSONException) {
            Log.ParseError(TAG, e, "failed in json string")
        }
        // The access token is kept out of the log output
        val loggedObject = JSONObject(jsonObject.toString())
        loggedObject.remove("gamerAccessToken")
        Log.NetworkError(TAG, "user string=$loggedObject")
        // The returned JSON still contains gamerAccessToken when it is non-empty. Only the logged
        // copy omits it.
        return jsonObject.toString()
    }
}
