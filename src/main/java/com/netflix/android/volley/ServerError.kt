package com.netflix.android.volley

/** The server answered with HTTP status 400 or above. */
class ServerError(val networkResponse: com.netflix.msl.client.j.MslHttpResponse) :
    Exception("Server error, HTTP status ${networkResponse.statusCode}")
