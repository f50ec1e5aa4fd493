/*
 * Watches for networks that offer internet over Wi-Fi or cellular and turns every available,
 * capabilities-changed or lost event into one debounced call of the overridable onNetworkChange
 * hook. onCreate registers the callback after super.onCreate. onDestroy unregisters it and removes
 * any queued runnable before super.onDestroy. The callback object and the runnable are the state
 * shared between these steps, and Handlers.main carries the delayed check.
 */
package com.netflix.mediaclient.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.service.ContextUtils
import com.netflix.mediaclient.util.Handlers

/**
 * Base activity that gets notified about network changes.
 */
abstract class SdkBaseActivity : NetflixActivity() {
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Runs 1000 ms after the last network event; onNetworkChange is skipped while
     * ContextUtils.isActivityFinishing(this) returns true.
     */
    private val networkChangeRunnable = Runnable {
        if (!ContextUtils.isActivityFinishing(this)) {
            onNetworkChange()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates, or after recreation retrieves, the VisibilityCounterViewModel scoped to this
        // activity; the returned reference is not stored.
        ViewModelProvider(this).get(VisibilityCounterViewModel::class.java)
        setupNetworkListener()
    }

    open fun onNetworkChange() {}

    override fun onDestroy() {
        // Unregistering first stops new events from queuing the runnable, and the removal then
        // drops one already waiting, so onNetworkChange is not left posted after destruction.
        val connMgr = getSystemService(ConnectivityManager::class.java)
        connMgr?.unregisterNetworkCallback(networkCallback)
        Handlers.main.removeCallbacks(networkChangeRunnable)
        super.onDestroy()
    }

    private fun setupNetworkListener() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handleNetworkChanged()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                handleNetworkChanged()
            }

            override fun onLost(network: Network) {
                handleNetworkChanged()
            }
        }

        // Transport types are alternatives, so any network with internet on either Wi-Fi or
        // cellular matches.
        val request: NetworkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val connMgr = getSystemService(ConnectivityManager::class.java)
        connMgr?.registerNetworkCallback(request, networkCallback)
    }

    // Restarts the delayed check so that bursts of network events are handled once
    private fun handleNetworkChanged() {
        // Example: events at 0, 300 and 700 ms give a single onNetworkChange at about 1700 ms.
        Handlers.main.removeCallbacks(networkChangeRunnable)
        Handlers.main.postDelayed(networkChangeRunnable, 1000)
    }

    companion object {
        const val TAG = "SdkBaseActivity"
    }
}
