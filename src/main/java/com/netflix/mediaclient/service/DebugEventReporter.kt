/*
 * Builds JSON debug events for SDK initialization and logout and sends each through the Logger,
 * with a flush right after. Three setters store optional context in this singleton.
 * reportInitStatus reads that context only while it builds its event, so a value must be set
 * before the call to be included. Fields that are still null are left out of the JSON.
 */
package com.netflix.mediaclient.service

import android.content.Context
import android.os.Build

import com.netflix.cl.Logger
import com.netflix.cl.model.event.discrete.DebugEvent
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.util.GsonUtil
import com.netflix.mediaclient.util.PackageUtils
import com.netflix.nfgsdk.internal.storage.NgpStoreApi

import org.json.JSONObject

object DebugEventReporter {
    /**
     * Serialized with Gson into the init event only when non-null; stays null until
     * setDeviceIdStoreBlob is called.
     */
    private var deviceIdStoreBlob: NgpStoreApi.NgpDeviceIdStoreBlob? = null
    private var devMod: String? = null
    private var userState: String? = null

    @JvmStatic
    fun setDeviceIdStoreBlob(deviceIdStoreBlob: NgpStoreApi.NgpDeviceIdStoreBlob?) {
        this.deviceIdStoreBlob = deviceIdStoreBlob
    }

    @JvmStatic
    fun setDevMod(devMod: String?) {
        this.devMod = devMod
    }

    @JvmStatic
    fun setUserState(us: String?) {
        userState = us
    }

    @JvmStatic
    fun reportInitStatus(context: Context, initStatus: Status) {
        // Any Exception while building or logging the event is caught here, so it does not
        // propagate into the caller's init path.
        try {
            val obj = JSONObject()
            obj.put("type", DebugEventType.SdkInit.value)
            if (deviceIdStoreBlob != null) {
                obj.put("deviceIdStore", GsonUtil.getGson().toJson(deviceIdStoreBlob))
            }
            obj.put("ngpUserVer", "0.10.1+11.f0c8bf8b")
            if (devMod != null) {
                obj.put("devmod", devMod)
            }
            obj.put("packageName", context.packageName)
            obj.put("fingerPrint", Build.FINGERPRINT)
            obj.put("android_api_level", Build.VERSION.SDK_INT)
            obj.put("firstInstallTime", PackageUtils.getFirstInstallTime(context))
            obj.put("upgradeTime", PackageUtils.getLastUpdateTime(context))
            obj.put("statusCode", initStatus.statusCode.value)
            if (userState != null) {
                obj.put("userState", userState)
            }
            // Every event is followed by an explicit flush instead of waiting for a later one.
            Logger.logEvent(DebugEvent(obj))
            Logger.flush()
        } catch (e: Exception) { /* we don't expect anything here */
        }
    }

    @JvmStatic
    fun reportLogout(reason: String) {
        // Same catch-all as reportInitStatus, so a logout is never interrupted by a reporting
        // exception.
        try {
            val obj = JSONObject()
            obj.put("type", DebugEventType.Logout.value)
            obj.put("reason", reason)
            Logger.logEvent(DebugEvent(obj))
            Logger.flush()
        } catch (e: Exception) { /* we don't hope anything here */
        }
    }
}
