/*
 * An activity that plays a game. onCreate gets the SDK from NetflixSdkProvider and registers an
 * event handler. Every onResume asks the SDK to check user auth and opens the games menu when
 * statusCode.NetworkError() is false. Each callback appends a line to steps, which tests read to
 * follow what happened and in what order.
 */
package com.netflix.example

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import com.netflix.android.api.events.NetflixSdkEventHandler
import com.netflix.android.api.netflixsdk.NetflixSdk
import com.netflix.android.api.netflixsdk.NetflixSdkProvider
import com.netflix.android.api.netflixsdk.NetflixSdkState
import com.netflix.mediaclient.StatusCode
import com.netflix.nfgsdk.internal.NoConnectionError

/** A game: gets the SDK, checks user auth each time it comes back, and shows the games menu once signed in. */
class ExampleGameActivity : Activity() {
    /**
     * Set in onCreate, so reading it before onCreate has run throws.
     */
    lateinit var sdk: NetflixSdk
    /**
     * Entries are kept in arrival order and never cleared, so they cover every resume.
     */
    val steps = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        sdk = NetflixSdkProvider.createNetflixSdkComponentProvider(this).getNetflixSdk()
        steps += "got the SDK"
        sdk.registerEventHandler(object : NetflixSdkEventHandler {
            override fun onUserStateChange(state: NetflixSdkState) { steps += "user state: $state" }
            override fun onNetflixUiVisible() { steps += "SDK screens visible" }
            override fun onNetflixUiHidden() { steps += "SDK screens hidden" }
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from the SDK's screens triggers a new check with
        // the current user state.
        sdk.checkUserAuth(object : NoConnectionError.JSONException {
            override fun onCheckUserAuth(statusCode: StatusCode, logReason: String?) {
                steps += "onCheckUserAuth $statusCode ($logReason)"
                if (!statusCode.NetworkError()) {
                    // TOP or END combines the two gravity flags to anchor the menu in the top end
                    // corner.
                    sdk.showNetflixMenu(this@ExampleGameActivity, Gravity.TOP or Gravity.END)
                    steps += "games menu shown"
                }
            }
        })
    }
}
