package com.netflix.mediaclient.service.webclient

/** The API endpoint registry. */
interface NoConnectionError {
    /** The API URL. */
    fun AuthFailureError(): String
}
