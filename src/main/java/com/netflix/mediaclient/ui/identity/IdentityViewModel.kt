/*
 * Loads the current profile's handle rules, checks whether a player handle is available and sets
 * it through the repository, then publishes each outcome as an Event on uiEvents. Each network
 * call is wrapped in a logging session: a ValidateInput session for availability checks and an
 * EditProfile session for setting the handle. The session is started before the request and
 * afterwards ended, rejected or cancelled, using the id and event fields shared by the start and
 * end methods. Both request jobs wait 300 ms and cancel the previous job first, so rapid calls
 * collapse into the last one.
 */
package com.netflix.mediaclient.ui.identity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.netflix.cl.Logger
import com.netflix.cl.model.AppView
import com.netflix.cl.model.InputKind
import com.netflix.cl.model.ProfileSettings
import com.netflix.cl.model.event.session.ValidateInputRejected
import com.netflix.cl.model.event.session.action.ActionFailed
import com.netflix.cl.model.event.session.action.EditProfile
import com.netflix.cl.model.event.session.action.ValidateInput
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.android.app.Status
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.nfgsdk.internal.graphql.data.fragment.AlertFields
import com.netflix.nfgsdk.internal.playeridentity.HandleRequestStatus
import com.netflix.nfgsdk.internal.playeridentity.network.CheckHandleAvailabilityRequest
import com.netflix.nfgsdk.internal.playeridentity.network.SetHandleRequest

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IdentityViewModel(
    private val repository: IdentityRepository
) : ViewModel(){

    /**
     * The default length limits and pattern stay in use until handleResponse replaces them with
     * the current profile's configuration.
     */
    var regex = FALLBACK_REGEX.toRegex()
    var minLength = MIN_LENGTH
    var maxLength = MAX_LENGTH

    private val uiEventsLiveData = MutableLiveData<Event>()
    private val profileData = MutableLiveData<UserProfile>()

    val uiEvents: LiveData<Event> = uiEventsLiveData
    val profile: LiveData<UserProfile> = profileData

    private var handleAvailabilityJob: Job? = null
    private var setHandleJob: Job? = null

    /**
     * A non-null session id means a logging session is open; the matching end method closes it and
     * resets these fields.
     */
    private var validateInputEvent: ValidateInput? = null
    private var validateInputSessionId: Long? = null

    private var editProfileEvent: EditProfile? = null
    private var editProfileSessionId: Long? = null

    fun fetchProfilesList() {
        repository.getProfilesList { status, profiles, currentProfile ->
            handleResponse(status, profiles, currentProfile)
        }
    }

    // Applies the handle rules from the current profile, falling back to the defaults
    private fun handleResponse(status: Status, profiles: List<*>?, currentProfile: UserProfile?) {
        // When the user is not logged in, only an Error event is posted, and the length limits,
        // pattern and profile keep their previous values.
        if (SdkStatuses.USER_NOT_LOGGED_IN == status) {
            uiEventsLiveData.value = Event.Error
            return
        }
        // A null current profile changes nothing and posts no event.
        currentProfile?.let { profile ->
            val handleConfiguration = profile.handleConfiguration
            minLength = handleConfiguration?.minLength ?: MIN_LENGTH
            maxLength = handleConfiguration?.maxLength ?: MAX_LENGTH
            // If the pattern fails to compile, regex keeps its previous value even though the
            // length limits were already updated above.
            try {
                regex = (handleConfiguration?.pattern ?: FALLBACK_REGEX).toRegex()
            } catch (e: Exception) {
                Log.NoConnectionError(TAG, "Exception compiling the regex pattern ${handleConfiguration?.pattern}")
            }
            // LiveData.value may only be set on the main thread, so the repository callback must
            // arrive there.
            profileData.value = profile
        }
    }

    fun checkHandleAvailability(handle: String) {
        // Cancelling here also cancels any open ValidateInput session, so a superseded check is
        // logged as cancelled and not rejected.
        cancelHandleAvailabilityCheck()
        handleAvailabilityJob = viewModelScope.launch {
            // A new call within 300 ms cancels this job before any session or request starts.
            delay(300)
            startValidateInputCLSession()
            val result = repository.checkHandleAvailability(handle)
            endValidateInputCLSession(result)
            // This check keeps a cancelled job from posting a stale result for an older handle.
            if (isActive) {
                uiEventsLiveData.value = Event.HandleAvailabilityResult(handle, result)
            }
        }
    }

    fun setHandle(handle: String) {
        // Any open edit session is cancelled right away, before the delay, so a superseded request
        // is never logged as failed.
        endEditProfileCLSession(null, true)
        setHandleJob?.cancel()
        setHandleJob = viewModelScope.launch {
            delay(300)
            // This cancels any session still open when the delay ends, so the one started below is
            // the only one open.
            if (editProfileSessionId != null) {
                endEditProfileCLSession(null, true)
            }
            // If no profile has been loaded yet, no session starts and the end call after the
            // request does nothing.
            profile.value?.let { profile ->
                val settings = ProfileSettings(null, null, handle, null, null, null, null, null)
                val editProfile = EditProfile(AppView.letsPlayButton, profile.profileGuid, null, settings, null, null)
                editProfileEvent = editProfile
                editProfileSessionId = Logger.INSTANCE.startSession(editProfile)
                Log.NetworkError(TAG, "startEditProfileCLSession: $editProfileSessionId")
            }
            val result = repository.setHandle(handle)
            // A null result or any status other than Ok ends the session as ActionFailed, carrying
            // the alert's error code, which may be null.
            endEditProfileCLSession(result, false)
            if (isActive) {
                uiEventsLiveData.value = Event.SetHandleResult(handle, result)
            }
        }
    }
    fun cancelHandleAvailabilityCheck() {
        endValidateInputCLSession(cancel = true)
        handleAvailabilityJob?.cancel()
    }

/*===========================================CL Code ================================================== */
    fun startValidateInputCLSession() {
        // The still-open session is cancelled first, so at most one ValidateInput session exists
        // at a time.
        if(validateInputSessionId != null) {
            endValidateInputCLSession(cancel = true)
        }
        val sessionData = ValidateInput(null, InputKind.publicHandle, null, null, null)
        validateInputEvent = sessionData
        validateInputSessionId = Logger.INSTANCE.startSession(sessionData)
        Log.NetworkError(TAG, "startValidateInputCLSession $validateInputSessionId")
    }

    /**
     * Cancel takes precedence over the result, and an Ok status ends the session normally.
     * Anything else, including a null result, logs a rejection. For example, calling this with no
     * arguments on an open session logs ValidateInputRejected with the public-handle-unavailable
     * code, not a cancel.
     */
    fun endValidateInputCLSession(result: CheckHandleAvailabilityRequest.Result? = null, cancel: Boolean = false) {
        validateInputSessionId?.let {
            if (cancel) {
                Logger.INSTANCE.cancelSession(it)
                Log.NetworkError(TAG, "endValidateInputCLSession: cancelled")
            } else if (result?.status() == HandleRequestStatus.Ok) {
                Logger.INSTANCE.endSession(it)
                Log.NetworkError(TAG, "endValidateInputCLSession: OK")
            } else {
                validateInputEvent?.let { vie ->
                    val errorCode = result?.alert()?.errorCode() ?: StatusCode.PUBLIC_HANDLE_UNAVAILABLE_ERROR.AuthFailureError().toString()
                    val vir = ValidateInputRejected(vie, errorCode)
                    Logger.INSTANCE.endSession(vir)
                    Log.NetworkError(TAG, "endValidateInputCLSession: rejected $errorCode")
                }
            }
        }
        // Both fields are reset even when no session was open.
        validateInputSessionId = null
        validateInputEvent = null
    }

    private fun endEditProfileCLSession(result: SetHandleRequest.Result?, cancel: Boolean) {
        editProfileSessionId?.let { sessionId ->
            if (cancel) {
                Logger.INSTANCE.cancelSession(sessionId)
                Log.NetworkError(TAG, "endEditProfileCLSession: cancelled")
            } else if (result?.status() == HandleRequestStatus.Ok) {
                Logger.INSTANCE.endSession(sessionId)
                Log.NetworkError(TAG, "endEditProfileCLSession: OK")
            } else {
                editProfileEvent?.let { event ->
                    val action = ActionFailed(event, result?.alert()?.errorCode())
                    Logger.INSTANCE.endSession(action)
                    Log.NetworkError(TAG, "endEditProfileCLSession: action failed ${result?.alert()?.errorCode()}")
                }
            }
            // Unlike the validate-input path, these fields are reset only when a session id was
            // present.
            editProfileSessionId = null
            editProfileEvent = null
        }
    }
    override fun onCleared() {
        super.onCleared()
        // Sessions still open when the ViewModel is destroyed are logged as cancelled;
        // viewModelScope cancels the jobs themselves.
        endValidateInputCLSession(cancel = true)
        endEditProfileCLSession(null, true)
    }

    /**
     * Builds an AlertFields in which only the error code is set.
     */
    fun createAlertFieldsWithErrorCodeForCL(errorCode: String) = AlertFields(null, null, errorCode, null, null)
    /*=====================================================================================================*/

    sealed class Event {
        object Finish: Event()
        object Error: Event()
        // The status is nullable and is passed through exactly as the repository returned it.
        data class HandleAvailabilityResult(val handle: String, val status: CheckHandleAvailabilityRequest.Result?): Event()
        data class SetHandleResult(val handle: String, val status: SetHandleRequest.Result?): Event()
        object Loading: Event()
    }

    enum class HandleCheckError{
        NOT_AVAILABLE,
        INVALID_CHAR,
        MAX_COUNT_EXCEEDED,
        TOO_SHORT_COUNT,
        HIDE_ERROR
    }

    companion object {
        const val TAG = "IdentityViewModel_TAG"
        /**
         * The fallback pattern enforces the same 3 to 16 character range as MIN_LENGTH and
         * MAX_LENGTH.
         */
        const val FALLBACK_REGEX = "^[\\p{script=latin}0-9]{3,16}$"
        const val MIN_LENGTH = 3
        const val MAX_LENGTH = 16
    }
}
