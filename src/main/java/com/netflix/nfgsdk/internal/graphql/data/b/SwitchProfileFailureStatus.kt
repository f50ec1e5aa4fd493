package com.netflix.nfgsdk.internal.graphql.data.b

/** Why the server refused a profile switch. */
enum class SwitchProfileFailureStatus {
    AUTHENTICATION_ERROR,
    PROFILE_NOT_FOUND,
    PIN_REQUIRED,
    INCORRECT_PIN,
    NOT_MATURE_ENOUGH,
    UNKNOWN__,
}
