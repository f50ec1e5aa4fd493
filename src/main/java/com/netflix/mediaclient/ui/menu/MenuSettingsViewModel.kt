package com.netflix.mediaclient.ui.menu

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.user.UserAgentCallback
import com.netflix.mediaclient.service.user.ProfileUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.SingleLiveEvent
import com.netflix.mediaclient.util.AppInfoUtils

/**
 * State and actions of the menu screen: the signed-in user's profiles, profile switching, sign-out
 * and the device and version details. The user agent calls back on the main thread.
 */
class MenuSettingsViewModel(
    private val userAgent: UserAgent?,
    private val deviceAuthAgent: DeviceAuthAgent?,
) : ViewModel() {

    private val profilesLiveData = MutableLiveData<List<UserProfile>>()
    private val esnLiveData = MutableLiveData<String>()
    private val navigateToLiveData = SingleLiveEvent<Event>()

    /** Kids profiles are left out, as on the profile gate. */
    val profiles: LiveData<List<UserProfile>> = profilesLiveData

    /** Keeps its value, so every observer (the label and each copy) gets it. */
    @get:JvmName("getEsnLiveData")
    val esn: LiveData<String> = esnLiveData

    /** One-shot events for the screen. */
    val navigateTo: LiveData<Event> = navigateToLiveData

    fun loadEsn() {
        deviceAuthAgent?.getEsn()?.let { esnLiveData.value = it }
    }

    fun getCurrentProfile(): UserProfile? = userAgent?.currentProfile

    /** Emits the stored profiles. */
    fun fetchProfilesList() {
        profilesLiveData.value = userAgent?.profiles?.filter { !it.isKidsProfile() }
    }

    /** Fetches the profiles from the server in the background; the stored list is shown meanwhile. */
    fun refreshProfilesListAsync() {
        refreshProfiles()
    }

    /** Fetches the profiles from the server behind the loading screen. */
    fun refreshProfilesList() {
        navigateToLiveData.value = Event.Loading
        refreshProfiles()
    }

    private fun refreshProfiles() {
        val agent = userAgent ?: run {
            navigateToLiveData.value = Event.ShowRefreshProfilesError
            return
        }
        agent.fetchProfilesList(object : UserAgentCallback {
            override fun onProfilesListFetched(status: Status, profiles: List<UserProfile>?) {
                if (status.AuthFailureError()) {
                    fetchProfilesList()
                } else {
                    navigateToLiveData.value = Event.ShowRefreshProfilesError
                }
            }
        })
    }

    /**
     * Switches to [profile]. A PIN-locked profile asks for its PIN first, and the PIN dialog switches.
     */
    fun selectProfile(profile: UserProfile) {
        val agent = userAgent ?: return
        if (profile.profileGuid == agent.currentProfileGuid) {
            return
        }
        if (profile.isProfilePinLocked()) {
            navigateToLiveData.value = Event.ShowPinDialog(profile)
            return
        }
        navigateToLiveData.value = Event.Loading
        agent.selectProfile(profile.profileGuid, null, object : UserAgentCallback {
            override fun onProfileSelectionResult(status: Status, profile: UserProfile?) {
                if (status.AuthFailureError()) {
                    onProfileSwitched(profile)
                } else {
                    navigateToLiveData.value = Event.ShowProfileSwitchError(status)
                }
            }
        })
    }

    /** After a switch (here or through the PIN dialog) the menu closes, or opens handle creation. */
    fun onProfileSwitched(profile: UserProfile?) {
        navigateToLiveData.value = if (profile != null && ProfileUtils.needsHandle(profile)) {
            Event.ShowHandleCreationFlow
        } else {
            Event.Close
        }
    }

    fun handleNoNetworkConnectivity() {
        navigateToLiveData.value = Event.ShowProfileSwitchOfflineError
    }

    /** Signs the user out; the menu closes when that succeeded. */
    fun logout() {
        val agent = userAgent ?: return
        agent.logoutUser(object : UserAgentCallback {
            override fun onLogoutComplete(status: Status, message: String?) {
                navigateToLiveData.value = if (status.AuthFailureError()) {
                    Event.Close
                } else {
                    Event.ShowLogoutError(message, status)
                }
            }
        })
    }

    fun getNgpVersion(): String = SDK_VERSION

    fun getGameAppVersion(context: Context): String = AppInfoUtils.getVersionName(context) ?: ""

    sealed class Event {
        object Close : Event()
        object Loading : Event()
        object ShowTokenError : Event()
        object ShowProfileSwitchOfflineError : Event()
        object ShowRefreshProfilesError : Event()
        object ShowHandleCreationFlow : Event()
        class ShowProfileSwitchError(val status: Status) : Event()
        class ShowLogoutError(val message: String?, val status: Status) : Event()
        class ShowPinDialog(val profile: UserProfile) : Event()
        class ShowInAppWebView(val url: String) : Event()
    }

    companion object {
        const val SDK_VERSION = "1.0.0"
    }
}
