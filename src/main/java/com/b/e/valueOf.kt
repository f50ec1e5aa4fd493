package com.b.e

/** Shared state of the string tables CloudSaveException reads: its lock and working fields. */
object valueOf {
    val Request = Any()
    var JSONException: Int = 0
    var NetworkError: Byte = 0
    var ParseError: Char = '\u0000'
    var AuthFailureError: Char = '\u0000'
    var NoConnectionError: Int = 0
}
