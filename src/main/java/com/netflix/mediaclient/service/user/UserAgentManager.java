/*
 * Keeps the signed-in user, the account's profile list and the current profile in memory, and
 * mirrors them into SdkPreferences under the useragent_* keys. restoreState rebuilds this state at
 * startup from stored JSON and the MSL agent's view of the startup profile ID. saveProfile,
 * saveLoginProfiles, updateProfiles and onProfileSwitched change the list and persist it through
 * ProfileUtils.saveProfiles. activateProfile picks the current profile from the list by guid,
 * applies its language and, except on login, marks it activated and starts a logging session.
 * onLogout resets memory and clearStoredUserData removes the stored keys; neither does the other's
 * work.
 */
package com.netflix.mediaclient.service.user;

import android.content.Context;
import android.os.Handler;

import com.netflix.cl.model.event.session.ProfileGuid;
import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.servicemgr.interface_.user.User;
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile;
import com.netflix.mediaclient.ui.api.ProfileGateReason;
import com.netflix.mediaclient.util.SdkPreferences;
import com.netflix.mediaclient.util.StringUtils;
import com.netflix.nfgsdk.internal.PlatformClientContext;
import com.netflix.nfgsdk.internal.storage.NgpStoreApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class UserAgentManager {
  /**
   * Pins are kept per profile guid: written after a successful switch, and read only for
   * pin-locked profiles.
   */
  private final ProfilePinStore pinStore;
  private final MslUserIdStore userIdStore;
  private final PlatformClientContext platformContext;
  private final com.netflix.mediaclient.service.AgentRepository serviceProvider;
  private final Context context;
  private User currentUser;
  private UserProfile currentProfile;
  private List<UserProfile> userProfiles;
  /**
   * Set to true by activateProfile for every source except login, and cleared only by onLogout.
   */
  private boolean profileActivated;
  /**
   * Read once at construction. This class only ever removes that key and never writes it, so the
   * value stays the one found at startup.
   */
  private final String currentProfileId;

  UserAgentManager(PlatformClientContext platformClientContext, Handler handler, com.netflix.mediaclient.service.AgentRepository serviceProvider) {
    platformContext = platformClientContext;
    context = platformClientContext.getApplicationContext();
    userIdStore = new MslUserIdStore(context, serviceProvider);
    this.serviceProvider = serviceProvider;
    currentProfileId = SdkPreferences.getString(context, "useragent_current_profile_id", null);
    pinStore = new ProfilePinStore(context);
  }

  // Restores the user, the profile list and the current profile from storage.
  final void restoreState() {
    // Missing JSON leaves userProfiles as it was, which is null on a fresh instance;
    // activateProfile then clears the current profile.
    String userProfilesJson = SdkPreferences.getString(context, "useragent_userprofiles_data", null);
    Log.AuthFailureError("nf_userAgent_manager", "User profiles JSON: %s", userProfilesJson);
    if (userProfilesJson != null) {
      userProfiles = ProfileUtils.parseProfiles(userProfilesJson);
    } else {
      Log.JSONException("nf_userAgent_manager", "User profiles JSON not found!");
    }

    String userJson = SdkPreferences.getString(context, "useragent_user_data", null);
    Log.AuthFailureError("nf_userAgent_manager", "User JSON: %s", userJson);
    // saveUser stores user.toString() under this key, so that text must be what the UserImpl
    // string constructor can read back. An empty string leaves the user null.
    if (userJson != null) {
      User user = null;

      if (Log.JSONException()) {
        Log.NetworkError("nf_service_user_agent", "populateUser with json ".concat(String.valueOf(userJson)));
      }

      if (!StringUtils.isEmpty(userJson)) {
        user = new com.netflix.mediaclient.service.webclient.model.leafs.UserImpl(userJson);

        if (Log.JSONException()) {
          Log.NetworkError("nf_service_user_agent", "has user ".concat(String.valueOf(user)));
        }
      }

      currentUser = user;
    } else {
      Log.JSONException("nf_userAgent_manager", "User JSON not found!");
    }


    String profileId = currentProfileId;
    Log.AuthFailureError("nf_userAgent_manager", "Current profile ID: %s, user is logged in.", profileId);
    // The startup profile is activated only when the MSL agent knows it. In that case the MSL user
    // ID store is pointed at it before activation, so later code that reads the store sees the
    // same profile.
    boolean activateProf = ((com.netflix.mediaclient.service.msl.MslAgent) serviceProvider.getAgentByName("msl")).isUserKnown(profileId);
    if (!activateProf) {
      Log.NetworkError("nf_userAgent_manager", "User is NOT know to MSL! Do NOT activate profile!");
    } else {
      Log.NetworkError("nf_userAgent_manager", "User is known to MSL, check restrictions....");
      userIdStore.setUserId(profileId);
      activateProfile(profileId, ProfileActivationSource.restoreProfile);
    }
  }

  // Replaces the profile with the same guid, or appends it, and persists the list.
  final void saveProfile(UserProfile profile) {
    // This lazily loads the stored list when none is in memory, and falls back to an empty list
    // when nothing usable is stored.
    if (userProfiles == null) {
      String userProfilesJson = SdkPreferences.getString(context, "useragent_userprofiles_data", null);
      if (StringUtils.isNotEmpty(userProfilesJson)) {
        userProfiles = ProfileUtils.parseProfiles(userProfilesJson);
      }
      if (userProfiles == null) {
        userProfiles = new ArrayList<UserProfile>();
      }
    }
    // found_idx counts the profiles passed before the first guid match. For example, with guids A,
    // B and C, a profile with guid B stops at index 1 and replaces that entry, while guid D ends
    // the scan unmatched and is appended as the fourth entry.
    int found_idx = 0;
    boolean found = false;
    for (UserProfile p : userProfiles) {
      if (StringUtils.safeEquals(p.getProfileGuid(), profile.getProfileGuid())) {
        found = true;
        break;
      }
      found_idx++;
    }

    if (found) {
      userProfiles.set(found_idx, profile);
    } else {
      userProfiles.add(profile);
    }
    ProfileUtils.saveProfiles(context, userProfiles);
  }

  // Makes the profile with the given guid the current one.
  public final void activateProfile(String profileGuid, ProfileActivationSource source) {
    // The activation flag is left unchanged here and at the not-found exit below; only the current
    // profile is cleared.
    if (userProfiles == null) {
      currentProfile = null;
      Log.NoConnectionError("nf_userAgent_manager", "mListOfUserProfiles is null");
      return;
    }
    for (UserProfile profile : userProfiles) {
      if (profile.getProfileGuid().equals(profileGuid)) {
        Log.AuthFailureError("nf_userAgent_manager", "profileActivated:: current user profile set to: %s", profileGuid);
        currentProfile = profile;

        // A login match sets the current profile but leaves profileActivated as it was, and no
        // logging session is started.
        if (source != ProfileActivationSource.login) {
          Log.AuthFailureError("nf_userAgent_manager", "ProfileActivatedSource is %s, mark current profile as activated", source);
          profileActivated = true;
          com.netflix.cl.Logger.INSTANCE.startSession(new ProfileGuid(profileGuid));
        } else {
          Log.AuthFailureError("nf_userAgent_manager", "Login, keep current profile as NOT activated. Current state: %b", profileActivated);
        }
        // The profile's language is applied on every match, including login.
        com.netflix.msl.client.j.MslHttpResponse.localeStore(context)
          .setLanguage(currentProfile.getPrimaryLanguage());
        if (source == ProfileActivationSource.restoreProfile) {
          Log.NetworkError("nf_userAgent_manager", "Re-init existing user on cold start, send check in.");

          if (currentProfile.isProfilePinLocked()) {
            Log.NetworkError("nf_userAgent_manager", "Re-init existing user on cold start, profile is locked.");
          } else {
            Log.NetworkError("nf_userAgent_manager", "Re-init existing user on cold start, profile is NOT locked.");
          }
        } else {
          Log.NetworkError("nf_userAgent_manager", "Login or switch profile, notify others...");
        }
        return;
      }
    }
    currentProfile = null;
    Log.NoConnectionError("nf_userAgent_manager", "Activated ProfileId not found in list of user profiles: ");
  }

  // Sets and persists the user.
  final void saveUser(User user) {
    // A null user is ignored, and the previous user stays current and stored.
    if (user != null) {
      currentUser = user;

      Context context = this.context;
      String userData = user.toString();

      if (Log.JSONException()) {
        Log.NetworkError("nf_service_user_agent", "persistUser ".concat(String.valueOf(userData)));
      }

      SdkPreferences.putString(context, "useragent_user_data", userData);
    } else {
      Log.NoConnectionError("nf_userAgent_manager", "new user data is null");
    }
  }

  // Sets and persists the profile list after a new login.
  final void saveLoginProfiles(List<UserProfile> profiles) {
    if (profiles == null) {
      Log.NoConnectionError("nf_userAgent_manager", "new userProfiles data is null");
    } else {
      // The list is replaced wholesale. Unlike updateProfiles, no gamer data is carried over and
      // the current profile is not touched.
      userProfiles = profiles;
      Log.AuthFailureError("nf_userAgent_manager", "UserId for current profile: %s", userIdStore.getUserId());
      Log.NetworkError("nf_userAgent_manager", "New login there is no need to transfer anything.");
      ProfileUtils.saveProfiles(context, userProfiles);
    }
  }

  // Applies an updated profile list, keeping the gamer data of the current profile.
  public final void updateProfiles(List<UserProfile> profiles, boolean isColdStart) {
    if (profiles == null) {
      Log.NoConnectionError("nf_userAgent_manager", "new userProfiles data is null");
    } else {
      userProfiles = profiles;
      Log.AuthFailureError("nf_userAgent_manager", "UserId for current profile: %s", userIdStore.getUserId());

      // The current profile is identified by the ID in the MSL user ID store, not by the
      // currentProfile field.
      Iterator<UserProfile> iter = profiles.iterator();
      boolean removed = true;
      while (iter.hasNext()) {
        UserProfile profile = iter.next();
        if (profile.getProfileGuid() != null && profile.getProfileGuid().equals(userIdStore.getUserId())) {
          removed = false;
          Log.AuthFailureError("nf_userAgent_manager", "Current profile found: %s", profile);
          String loggingId = null;
          String profileAccessToken = null;
          String gamerProfileId = null;
          // Gamer data from the previous current profile fills only the fields that the new copy
          // lacks. For example, if the new copy brings logging ID L2 but no access token, it keeps
          // L2 and takes the old token.
          if (currentProfile != null) {
            gamerProfileId = currentProfile.getGamerProfileId();
            loggingId = currentProfile.getLoggingId();
            profileAccessToken = currentProfile.getGamerAccessToken();
          }
          if (profile.getLoggingId() != null) {
            Log.AuthFailureError("nf_userAgent_manager", "New current profile logging ID: %s", profile.getLoggingId());
          } else {
            Log.AuthFailureError("nf_userAgent_manager", "Saving current profile logging ID: %s", loggingId);
            profile.setLoggingId(loggingId);
          }
          if (profile.getGamerProfileId() != null) {
            Log.AuthFailureError("nf_userAgent_manager", "New current profile game profile ID: %s", profile.getGamerProfileId());
          } else {
            Log.AuthFailureError("nf_userAgent_manager", "Saving current profile game profile ID: %s", gamerProfileId);
            profile.setGamerProfileId(gamerProfileId);
          }
          if (profile.getGamerAccessToken() != null) {
            Log.AuthFailureError("nf_userAgent_manager", "New current profile game access Token received");
          } else {
            Log.AuthFailureError("nf_userAgent_manager", "Saving current profile game access Token");
            profile.setGamerAccessToken(profileAccessToken);
          }
          currentProfile = profile;
          break;
        }
      }

      // removed stays true when no profile matches the stored user ID, including when the list is
      // empty. Without a user the login UI is shown. Otherwise the store is switched to the
      // account's user guid, that profile is activated (which marks it activated), and the profile
      // gate is shown.
      if (removed) {
        if (currentUser == null) {
          Log.JSONException("nf_userAgent_manager", "User not found.");
          platformContext.gameAppContext().showLoginPasswordUi();
        } else {
          Log.NoConnectionError("nf_userAgent_manager", "Current profile is deleted from account: %s", currentProfile);
          Log.AuthFailureError("nf_userAgent_manager", "Switch to primary profile as for login: %s", currentUser.getUserGuid());
          userIdStore.setUserId(currentUser.getUserGuid());
          Log.AuthFailureError("nf_userAgent_manager", "After:: MSLUserCredentialRegistry getUserId: %s ", userIdStore.getUserId());
          activateProfile(userIdStore.getUserId(), ProfileActivationSource.currentProfileDeleted);
          Log.NetworkError("nf_userAgent_manager", "Display profile gate, so user can select profile they want");
          platformContext.gameAppContext().showProfileGate(ProfileGateReason.currentProfileDeletedElsewhere);
        }
      }
      // The list is persisted on every non-null update, whether or not the current profile was
      // found.
      ProfileUtils.saveProfiles(context, userProfiles);

      // Only on cold start: show the profile gate if the current profile is pin locked.
      if (isColdStart && currentProfile != null && (currentProfile.isProfilePinLocked() || ProfileUtils.needsHandle(currentProfile))) {
        Log.NetworkError("nf_userAgent_manager", "Application cold start and current profile is pin locked, handle it by starting profile gate, so user can enter pin");
        platformContext.gameAppContext().showProfileGate(ProfileGateReason.currentProfilePinLocked);
      }
    }
  }

  /**
   * On cold start, shows the profile gate when the current profile is pin locked.
   */
  public final void showProfileGateIfLocked(boolean isColdStart) {
    // Shows the same gate as the cold-start check in updateProfiles, for callers that do not supply a
    // new list.
    if (isColdStart && (currentProfile.isProfilePinLocked() || ProfileUtils.needsHandle(currentProfile))) {
      Log.NetworkError("nf_userAgent_manager", "Application cold start and current profile is pin locked, handle it by starting profile gate, so user can enter pin");
      platformContext.gameAppContext().showProfileGate(ProfileGateReason.currentProfilePinLocked);
    }
  }

  // Store of the current MSL user ID.
  public final MslUserIdStore getUserIdStore() {
    return userIdStore;
  }

  final User getCurrentUser() {
    return currentUser;
  }

  final UserProfile getCurrentProfile() {
    return currentProfile;
  }

  // Whether MSL knows the current profile.
  final boolean isCurrentProfileKnownToMsl() {
    // Returns false without asking MSL when there is no current profile or it has no guid.
    if (currentProfile == null) {
      return false;
    } else if (currentProfile.getProfileGuid() == null) {
      return false;
    } else {
      return ((com.netflix.mediaclient.service.msl.MslAgent) serviceProvider.getAgentByName("msl")).isUserKnown(currentProfile.getProfileGuid());
    }
  }

  public final List<UserProfile> getProfiles() {
    return userProfiles;
  }

  /**
   * Returns the profile ID stored at startup, which can differ from the current profile after a
   * switch.
   */
  public final String getStartupProfileId() {
    return currentProfileId;
  }

  // Looks up a profile by its guid.
  final UserProfile findProfile(String profileId) {
    // Null entries are skipped, and the first profile with an equal guid is returned.
    if (userProfiles == null || StringUtils.isEmpty(profileId)) {
      return null;
    }
    for (UserProfile profile : userProfiles) {
      if (profile == null) {
        continue;
      }
      if (profileId.equals(profile.getProfileGuid())) {
        return profile;
      }
    }

    return null;
  }

  final UserAgent.UserState getUserState() {
    if (currentProfile == null) {
      return UserAgent.UserState.NotSignedIn;
    } else {
      // All three gamer fields must be present. If any is null, for example a missing access
      // token, the state is SignedInForceSelectProfile rather than SignedIn.
      boolean userGamerDataComplete = (currentProfile.getGamerProfileId() != null) && (currentProfile.getLoggingId() != null) && (currentProfile.getGamerAccessToken() != null);
      return userGamerDataComplete ? UserAgent.UserState.SignedIn : UserAgent.UserState.SignedInForceSelectProfile;
    }
  }

  // Stores a freshly fetched profile and makes it current.
  final void onProfileSwitched(String profileId, UserProfile profile) {
    // The store is updated first and the profile saved into the list. activateProfile can then
    // find that guid in the list, mark it activated, start a session and apply its language again.
    userIdStore.setUserId(profileId);
    Log.AuthFailureError("nf_userAgent_manager", "handleProfileDataFetched:: new profile %s, update...", profileId);
    saveProfile(profile);
    if (profile != null) {
      Log.AuthFailureError("nf_userAgent_manager", "handleProfileDataFetched:: set language to %s ", profile.getPrimaryLanguage());
      // update language after profile switch
      com.netflix.msl.client.j.MslHttpResponse.localeStore(context).setLanguage(profile.getPrimaryLanguage());
    }
    currentProfile = profile;
    Log.AuthFailureError("nf_userAgent_manager", "Set new profile %s", profile);
    activateProfile(profile.getProfileGuid(), ProfileActivationSource.switchProfile);
  }

  // Removes the stored user data.
  final void clearStoredUserData() {
    // Removes the three useragent keys and nf_user_status_loggedin. In-memory state is reset
    // separately by onLogout(LogoutReason).
    com.netflix.mediaclient.util.SdkPreferencesEditor editor = new com.netflix.mediaclient.util.SdkPreferencesEditor(context);
    editor.remove("useragent_userprofiles_data");
    editor.remove("useragent_user_data");
    editor.remove("useragent_current_profile_id");
    editor.remove("nf_user_status_loggedin");
    editor.apply();
  }

  // Clears the session state and, unless logged out by another app, records the shared logout time.
  final void onLogout(UserAgent.LogoutReason logoutReason) {
    Log.AuthFailureError("nf_userAgent_manager", "onLogout:: %s", logoutReason);
    // Only in-memory state is reset here; the stored useragent_* keys remain until
    // clearStoredUserData runs.
    userIdStore.clearUserId();
    currentProfile = null;
    userProfiles = null;
    currentUser = null;
    profileActivated = false;
    // A SharedLogout skips the write, so the shared store keeps the time written by the app that
    // logged out.
    if (logoutReason != UserAgent.LogoutReason.SharedLogout) {
      Log.NetworkError("nf_userAgent_manager", "onLogout:: updating shared logout time.");
      NgpStoreApi logoutApi = serviceProvider.getNgpStore();
      Context ctx = context;
      NgpStoreApi.LogoutStoreBlob blob = new NgpStoreApi.LogoutStoreBlob();
      // The creation time is set equal to the sign-out time, and the writer records this app's
      // package name.
      blob.sharedSignOutTime = System.currentTimeMillis();
      blob.creationTimeInMs = blob.sharedSignOutTime;
      blob.writer = ctx.getPackageName();
      logoutApi.writeLogoutStore(blob);
    } else {
      Log.NetworkError("nf_userAgent_manager", "onLogout:: not writing shared logout time");

    }
  }

  final String getPackageName() {
    return context.getPackageName();
  }

  final boolean isProfileActivated() {
    return profileActivated;
  }

  /**
   * ProfileSelectorImpl passes the profile ID and then the pin. getSavedPin reads by profile guid,
   * so the store is keyed by profile guid.
   */
  final void saveProfilePin(String userId, String pinLockedProfileId) {
    pinStore.savePin(userId, pinLockedProfileId);
  }

  final String getSavedPin(UserProfile activeProfile) {
    // Unlocked profiles return null without reading the pin store.
    if (activeProfile.isProfilePinLocked()) {
      return pinStore.getPin(activeProfile.getProfileGuid());
    }
    return null;
  }
}
