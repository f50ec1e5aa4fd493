/*
 * Round-trips the user through JSON: the String constructor reads the guid and name keys that
 * toString writes, and a parse failure is logged, not thrown.
 */
package com.netflix.mediaclient.service.webclient.model.leafs

import com.netflix.mediaclient.Log
import com.netflix.mediaclient.servicemgr.interface_.user.User
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in user: the guid and name of the account's primary profile. toString writes the
 * JSON that the String constructor reads.
 */
class UserImpl : User {
    private var userGuid: String = ""
    private var userName: String? = null

    constructor(guid: String, name: String?) {
        userGuid = guid
        userName = name
    }

    constructor(userJson: String) {
        try {
            val json = JSONObject(userJson)
            // On malformed JSON the constructor returns with the guid left at its initial value
            // and the name null.
            userGuid = json.optString("guid", "")
            // Both an absent key and a JSON null give a null name, which matches toString leaving
            // the key out when the name is null.
            userName = if (json.isNull("name")) null else json.getString("name")
        } catch (e: JSONException) {
            Log.ParseError(TAG, e, "Failed to parse user")
        }
    }

    override fun getUserGuid(): String = userGuid

    override fun toString(): String = JSONObject().apply {
        put("guid", userGuid)
        if (userName != null) put("name", userName)
    }.toString()

    companion object {
        private const val TAG = "User"
    }
}
