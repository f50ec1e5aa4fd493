/*
 * Describes one profile of the account: read access to its identity, flags and game details, with
 * setters only for the logging id, gamer access token, handle, gamer id, ucid and handle
 * configuration.
 */
package com.netflix.mediaclient.servicemgr.interface_.user;

public interface UserProfile {
    String getProfileName();

    String getProfileGuid();

    boolean isKidsProfile();

    boolean isProfilePinLocked();

    String getLoggingId();

    void setLoggingId(String loggingId);

    String getGamerAccessToken();

    void setGamerAccessToken(String gamerAccessToken);

    boolean isPrimaryProfile();

    String getPrimaryLanguage();

    String getAvatarUrl();

    String getFullHandle();

    void setFullHandle(String handle);

    String getGamerProfileId();

    void setGamerProfileId(String gamerProfileId);

    String getUcid();

    void setUcid(String ucid);

    HandleConfiguration getHandleConfiguration();

    void setHandleConfiguration(HandleConfiguration handleConfiguration);
}
