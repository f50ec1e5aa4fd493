package com.netflix.mediaclient.service.user;

import android.os.Handler;

import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.StatusCode;
import com.netflix.mediaclient.android.app.Status;
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile;
import com.netflix.mediaclient.util.removeIfExclusiveContext;

public final class ProfileSelectorImpl extends BaseProfileSelector implements send {
    private final com.netflix.mediaclient.service.logging.ParseError eventLogger;

    public ProfileSelectorImpl(Handler handler, UserAgentImpl userAgent, com.netflix.mediaclient.service.msl.JSONException msl,
               com.netflix.mediaclient.service.logging.ParseError eventLogger) {
        super(handler, userAgent, msl);
        this.eventLogger = eventLogger;
    }

    // Switches to the given profile and reports the result to the callback.
    @Override
    public final void NetworkError(String profileId, String pin, UserAgentCallback callback) {
        // A profile id that is not in the cached list ends the flow with the shouldSample status,
        // and no request is sent.
        UserProfile local = NoConnectionError.AuthFailureError(profileId);
        if (local == null) {
            Log.NetworkError("nf_userAgent_FlowProfile", "Unknown profile ID: %s ", profileId);
            finishSelectProfile(com.netflix.mediaclient.android.app.ParseError.shouldSample, callback, null);
            return;
        }
        if (profileId == null) {
            Log.NoConnectionError("nf_userAgent_FlowProfile", "ProfileId can not ba null!");
            finishSelectProfile(com.netflix.mediaclient.android.app.ParseError.shouldSample, callback, null);
            return;
        }
        String userId = NoConnectionError.AuthFailureError().ParseError();
        // A userId rejected by removeIfExclusiveContext.AuthFailureError ends the flow before the
        // event is logged or any request is built.
        if (removeIfExclusiveContext.AuthFailureError(userId)) {
            Log.NetworkError("nf_userAgent_FlowProfile", "Unknown credentialUserId: %s", userId);
            finishSelectProfile(com.netflix.mediaclient.android.app.ParseError.shouldSample, callback, null);
            return;
        }

        // This is reached only when all three checks above have passed.
        eventLogger.Request$ResourceLocationType();
        // On success, the gamer ids, logging id and token from the response are copied onto the
        // cached profile before it is stored and made current. The callback then hears about it
        // last, so it sees the updated state.
        com.netflix.mediaclient.service.user.d.Request.NetworkError callbackWrapper = (status, response, e) -> {
            if (status.AuthFailureError() && response != null) {
                Log.AuthFailureError("nf_userAgent_FlowProfile", "Profile switched: %s", response.toString());
                local.setGamerProfileId(response.ParseError());
                local.setLoggingId(response.JSONException());
                local.setGamerAccessToken(response.AuthFailureError());
                local.setUcid(response.NoConnectionError());
                NoConnectionError.JSONException(profileId, pin);
                NoConnectionError.NetworkError(profileId, local);
                finishSelectProfile(status, callback, null);
            } else {
                Status statusToReport = status;
                // An authentication error triggers an MSL logout but still reports the original
                // status. Without a UserID token the logout also replaces the reported status with
                // logEvent.
                if (status.NoConnectionError() == StatusCode.NGP_PROFILE_SWITCH_AUTHENTICATION_ERROR) {
                    Log.NetworkError("nf_userAgent_FlowProfile", "profile switch failed with %s", status);
                    JSONException.requestMslLogout();
                } else if (NoConnectionError.JSONException()) {
                    Log.NetworkError("nf_userAgent_FlowProfile", "We have UserID token, continue and report an error");
                } else {
                    Log.NoConnectionError("nf_userAgent_FlowProfile", "We do NOT have UserID token, log user out, we are in wrong state");
                    JSONException.requestMslLogout();
                    statusToReport = com.netflix.mediaclient.android.app.ParseError.logEvent;
                }
                finishSelectProfile(statusToReport, callback, e);
            }

        };
        // This runs before the request is built, so AuthFailureError_3.NoConnectionError() is read
        // after it.
        AuthFailureError_3.NetworkError(userId, profileId);
        new com.netflix.mediaclient.service.user.d.Request(profileId, pin, AuthFailureError_3.NoConnectionError(), callbackWrapper).AuthFailureError();
    }

    /**
     * Every exit of the profile switch ends here, and the same status goes to both
     * canSendEvent.NetworkError and start.NoConnectionError.
     */
    private void finishSelectProfile(Status status, UserAgentCallback callback, String pinLockedProfileName) {
        Log.NetworkError("nf_userAgent_FlowProfile", "selectProfileEnded %s", status);
        canSendEvent.NetworkError(ParseError_3, status, pinLockedProfileName, NoConnectionError.NoConnectionError(), callback);
        start.NoConnectionError(ParseError_3, JSONException.TimeoutError(), status);
    }
}
