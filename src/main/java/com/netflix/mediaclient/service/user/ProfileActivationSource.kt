package com.netflix.mediaclient.service.user

/** What made a profile current. */
enum class ProfileActivationSource {
    restoreProfile,
    login,
    switchProfile,
    currentProfileDeleted,
}
