package com.netflix.mediaclient.net

import com.netflix.android.volley.ServerError
import java.io.IOException

/** Lets a server failure travel where only IOExceptions may be thrown. */
class WrappedVolleyIOException(val serverError: ServerError) : IOException(serverError.message, serverError)
