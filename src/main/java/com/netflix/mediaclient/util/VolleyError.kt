package com.netflix.mediaclient.util

import com.google.gson.Gson

object VolleyError {
    @JvmStatic
    fun JSONException(): Gson = GsonUtil.getGson()
}
