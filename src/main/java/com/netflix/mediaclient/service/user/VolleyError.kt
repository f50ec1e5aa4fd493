package com.netflix.mediaclient.service.user

/** What made a profile current. */
enum class VolleyError {
    restoreProfile,
    login,
    switchProfile,
    currentProfileDeleted,
}
