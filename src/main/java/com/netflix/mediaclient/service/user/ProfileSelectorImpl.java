/*
 * Switches the signed-in account to another profile. The code looks up the requested profile in
 * the user manager and confirms a stored MSL user ID exists. It then flushes the event logger,
 * prepares the user agent and starts a ProfileSwitchOperation. On success, its listener copies the
 * gamer profile ID, logging ID, access token and ucid from the response into the local profile,
 * then hands that profile to the manager. On failure, it may request an MSL logout and may
 * substitute the reported status. Every path ends in finishSelectProfile.
 */
package com.netflix.mediaclient.service.user;

import android.os.Handler;

import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.StatusCode;
import com.netflix.mediaclient.android.app.Status;
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile;
import com.netflix.mediaclient.util.StringUtils;

public final class ProfileSelectorImpl extends BaseProfileSelector implements ProfileSelector {
    /**
     * Flushed once per switch attempt, and only after every input check has passed.
     */
    private final com.netflix.mediaclient.service.logging.NgpLoggingImpl eventLogger;

    public ProfileSelectorImpl(Handler handler, UserAgentImpl userAgent, com.netflix.mediaclient.service.msl.MslAgent msl,
               com.netflix.mediaclient.service.logging.NgpLoggingImpl eventLogger) {
        super(handler, userAgent, msl);
        this.eventLogger = eventLogger;
    }

    // Switches to the given profile and reports the result to the callback.
    @Override
    public final void selectProfile(String profileId, String pin, UserAgentCallback callback) {
        // findProfile returns null when no profile list is loaded, when the ID is null or empty,
        // or when no listed profile has that guid. Each of these cases ends the flow with
        // INVALID_PROFILE_ID and a null pinLockedProfileName.
        UserProfile local = userManager.findProfile(profileId);
        if (local == null) {
            Log.NetworkError("nf_userAgent_FlowProfile", "Unknown profile ID: %s ", profileId);
            finishSelectProfile(com.netflix.mediaclient.android.app.SdkStatuses.INVALID_PROFILE_ID, callback, null);
            return;
        }
        if (profileId == null) {
            Log.NoConnectionError("nf_userAgent_FlowProfile", "ProfileId can not ba null!");
            finishSelectProfile(com.netflix.mediaclient.android.app.SdkStatuses.INVALID_PROFILE_ID, callback, null);
            return;
        }
        String userId = userManager.getUserIdStore().getUserId();
        // A userId rejected by StringUtils.isEmpty ends the flow before the
        // event is logged or any request is built.
        if (StringUtils.isEmpty(userId)) {
            Log.NetworkError("nf_userAgent_FlowProfile", "Unknown credentialUserId: %s", userId);
            finishSelectProfile(com.netflix.mediaclient.android.app.SdkStatuses.INVALID_PROFILE_ID, callback, null);
            return;
        }

        eventLogger.flushForProfileSwitch();
        // The listener runs when the operation completes, and it captures local, profileId, pin
        // and callback from this call.
        com.netflix.mediaclient.service.user.d.ProfileSwitchOperation.ProfileSwitchDoneListener callbackWrapper = (status, response, e) -> {
            if (status.AuthFailureError() && response != null) {
                Log.AuthFailureError("nf_userAgent_FlowProfile", "Profile switched: %s", response.toString());
                // The response fields are written onto the same object that findProfile returned,
                // so onProfileSwitched saves this updated instance into the profile list.
                local.setGamerProfileId(response.getGamerProfileId());
                local.setLoggingId(response.getLoggingId());
                local.setGamerAccessToken(response.getAccessToken());
                local.setUcid(response.getUcid());
                userManager.saveProfilePin(profileId, pin);
                // This must come before finishSelectProfile, which reads
                // userManager.getCurrentProfile(); in this order the callback receives the newly
                // switched profile.
                userManager.onProfileSwitched(profileId, local);
                finishSelectProfile(status, callback, null);
            } else {
                // There are three failure cases. The authentication-error status code requests an
                // MSL logout but keeps the status. A current profile still known to MSL reports
                // the status unchanged. Otherwise an MSL logout is requested and the status
                // becomes PROFILE_SWITCH_NO_USER_TOKEN.
                Status statusToReport = status;
                if (status.NoConnectionError() == StatusCode.NGP_PROFILE_SWITCH_AUTHENTICATION_ERROR) {
                    Log.NetworkError("nf_userAgent_FlowProfile", "profile switch failed with %s", status);
                    mslAgent.requestMslLogout();
                } else if (userManager.isCurrentProfileKnownToMsl()) {
                    Log.NetworkError("nf_userAgent_FlowProfile", "We have UserID token, continue and report an error");
                } else {
                    Log.NoConnectionError("nf_userAgent_FlowProfile", "We do NOT have UserID token, log user out, we are in wrong state");
                    mslAgent.requestMslLogout();
                    statusToReport = com.netflix.mediaclient.android.app.SdkStatuses.PROFILE_SWITCH_NO_USER_TOKEN;
                }
                // The listener's third argument is forwarded as pinLockedProfileName.
                finishSelectProfile(statusToReport, callback, e);
            }

        };
        // This runs before the request is built, so userAgent.getGraphQlRepository() is read
        // after it.
        userAgent.prepareProfileSwitch(userId, profileId);
        new com.netflix.mediaclient.service.user.d.ProfileSwitchOperation(profileId, pin, userAgent.getGraphQlRepository(), callbackWrapper).execute();
    }

    /**
     * Every exit of the profile switch ends here, and the same status goes to both
     * ProfileUtils.notifySelectionResult and ProfileSelectionBroadcaster.broadcastResult.
     */
    private void finishSelectProfile(Status status, UserAgentCallback callback, String pinLockedProfileName) {
        Log.NetworkError("nf_userAgent_FlowProfile", "selectProfileEnded %s", status);
        // On the early exits, the profile passed here is whichever profile was current before the
        // call.
        ProfileUtils.notifySelectionResult(handler, status, pinLockedProfileName, userManager.getCurrentProfile(), callback);
        ProfileSelectionBroadcaster.broadcastResult(handler, mslAgent.getAppContext(), status);
    }
}
