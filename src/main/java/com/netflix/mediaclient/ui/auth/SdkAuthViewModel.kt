/*
 * Holds the sign-in state for SdkAuthActivity and its dialogs, and turns AuthRepository callbacks
 * into LiveData the UI observes. Every navigation step goes out as a single Event on navigateTo,
 * while the profile list, the login countries and the chosen phone code each have their own
 * stream. Repository results arrive in callbacks and are published with postValue. A success-style
 * check on Status (AuthFailureError() returning true) picks the next flow, and any other status
 * becomes ShowError for the flow in progress. currentFlow records how far the user has gone, which
 * keeps checkAuthStatus from restarting the welcome step.
 */
package com.netflix.mediaclient.ui.auth

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.service.user.LoginParams
import com.netflix.mediaclient.service.user.ProfileUtils
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.auth.login.phone.PhoneCode
import com.netflix.mediaclient.util.l10n.UserLocale
import com.netflix.msl.client.j.MslHttpResponse
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

class SdkAuthViewModel(private val sdkAuthRepository: AuthRepository) : ViewModel() {

    /**
     * Navigation, errors, loading and close all share this one stream, so only the latest posted
     * event is kept for an observer.
     */
    private val navigateToLiveData = MutableLiveData<Event>()
    private val profilesLiveData = MutableLiveData<List<UserProfile>>()
    private val countriesLiveData = MutableLiveData<List<NgpLoginConfigurationQuery.LoginCountry>>()
    private val currentCountryCodeLiveData = MutableLiveData<PhoneCode>()
    val profiles: LiveData<List<UserProfile>> = profilesLiveData
    val countries: LiveData<List<NgpLoginConfigurationQuery.LoginCountry>> = countriesLiveData
    val currentCountryCode: LiveData<PhoneCode> = currentCountryCodeLiveData
    val navigateTo: LiveData<SdkAuthViewModel.Event> = navigateToLiveData
    /**
     * Set to LOGIN by handleWelcomeCta and to PROFILES_GATE after login; not reset anywhere here.
     */
    var currentFlow : AuthFlow? = null

    init {
        // Pre-fetch the list of countries for phone login.
        fetchLoginConfig()
    }

    fun checkAuthStatus() {
        // Once a flow has started, or the user is logged in, this posts nothing, so a recreated
        // activity does not show the welcome step again.
        if (currentFlow == null && !sdkAuthRepository.isLoggedIn())
            navigateToLiveData.postValue(Event.NavigateTo(AuthFlow.WELCOME))
    }

    fun handleWelcomeCta() {
        navigateToLiveData.postValue(Event.NavigateTo(AuthFlow.LOGIN))
        currentFlow = AuthFlow.LOGIN
    }

    fun login(loginParams: LoginParams) {
        sdkAuthRepository.login(loginParams) { status -> handleLoginResponse(status) }
    }

    fun fetchProfilesList() {
        sdkAuthRepository.getProfilesList { status, profiles -> handleResponse(status, profiles) }
    }

    fun refreshProfilesList() {
        sdkAuthRepository.refreshProfiles { status -> handleRefreshProfilesResponse(status) }
    }

    fun selectProfile(profile: UserProfile) {
        if (profile.isProfilePinLocked()) {
            // A PIN-locked profile is not selected here; the UI is asked to show a PIN dialog
            // instead.
            navigateToLiveData.postValue(SdkAuthViewModel.Event.ShowPinDialog(profile))
        } else {
            sdkAuthRepository.selectProfile(profile.getProfileGuid(), "") { status, selectedProfile ->
                handleProfileSelectionResponse(status, selectedProfile)
            }
            // Posted right after the request is issued; the callback later replaces it with Close,
            // HANDLE_CREATION or ShowError.
            navigateToLiveData.postValue(SdkAuthViewModel.Event.ShowLoading)
        }
    }

    fun fetchLoginConfig() {
        sdkAuthRepository.fetchLoginConfig { status, loginConfig ->
            if (status.AuthFailureError()) {
                // Countries are published only when AuthFailureError() returns true and the config
                // and its country list are non-null; otherwise the stream keeps its earlier value.
                loginConfig?.countries?.also {
                    countriesLiveData.postValue(it)
                }
            }
        }
    }

    fun handleCountryCodeSelected(code: PhoneCode) {
        currentCountryCodeLiveData.postValue(code)
    }

    fun getCurrentAppLocale(context: Context): UserLocale = MslHttpResponse.localeStore(context).appLocale()

    private fun handleLoginResponse(status: Status?) {
        // A null status fails this check and falls through to ShowError for LOGIN.
        if (status?.AuthFailureError() == true) {
            navigateToLiveData.postValue(Event.NavigateTo(AuthFlow.PROFILES_GATE))
            currentFlow = AuthFlow.PROFILES_GATE
            return
        }
        navigateToLiveData.postValue(Event.ShowError(status, AuthFlow.LOGIN))
    }

    private fun handleResponse(status: Status?, profiles: List<UserProfile>) {
        // USER_NOT_LOGGED_IN becomes an error for the profiles gate and the list is left
        // unchanged; any other status, null included, still posts the filtered list.
        if (SdkStatuses.USER_NOT_LOGGED_IN == status) {
            navigateToLiveData.postValue(Event.ShowError(status, AuthFlow.PROFILES_GATE))
            return
        }
        // Kids profiles are not offered in the profile list.
        profilesLiveData.postValue(profiles.filter { !it.isKidsProfile() })
    }

    private fun handleRefreshProfilesResponse(status: Status) {
        if (status.AuthFailureError()) {
            // Close makes the activity finish; any other status is reported as a profiles-gate
            // error.
            navigateToLiveData.postValue(Event.Close)
            return
        }
        navigateToLiveData.postValue(Event.ShowError(status, AuthFlow.PROFILES_GATE))
    }

    private fun handleProfileSelectionResponse(status: Status?, profile: UserProfile?) {
        if (status?.AuthFailureError() == true) {
            // A successful selection goes to HANDLE_CREATION only when the profile is non-null and
            // passes ProfileUtils.needsHandle. Otherwise it closes.
            if (profile != null && ProfileUtils.needsHandle(profile)) {
                navigateToLiveData.postValue(Event.NavigateTo(AuthFlow.HANDLE_CREATION))
                return
            }
            navigateToLiveData.postValue(Event.Close)
            return
        }
        // A null status or a failed selection goes to ShowError, which the activity handles by
        // finishing.
        navigateToLiveData.postValue(Event.ShowError(status, AuthFlow.PROFILES_GATE))
    }

    /**
     * SdkAuthActivity reacts to NavigateTo, ShowError and Close; ShowPinDialog and ShowLoading are
     * left to other observers.
     */
    sealed class Event {
        data class NavigateTo(
            val destination: AuthFlow
        ) : Event()

        object Close : Event()

        data class ShowError(
            val status: Status?,
            val destination: AuthFlow
        ) : Event()

        data class ShowPinDialog(val profile: UserProfile) : Event()

        object ShowLoading : Event()

    }

    /**
     * The steps of the sign-in flow, used both as navigation targets and as the flow an error
     * belongs to.
     */
    enum class AuthFlow {
        WELCOME,
        LOGIN,
        PROFILES_GATE,
        HANDLE_CREATION
    }
}
