package com.netflix.mediaclient.ui.identity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.ui.SdkBaseActivity

/**
 * Hosts the game handle screen. It finishes with RESULT_OK once a handle is saved, and finishes at
 * once when the signed-in user's profiles cannot be read.
 */
class IdentityActivity : SdkBaseActivity() {
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.IdentityActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, IdentityFragment.newInstance(), IdentityFragment.TAG)
                .commit()
        }
        ViewModelProvider(this, IdentityViewModelFactory()).get(IdentityViewModel::class.java)
            .uiEvents.observe(this) { event ->
                if (event == IdentityViewModel.Event.Error || event == IdentityViewModel.Event.Finish) {
                    finish()
                }
            }
    }

    /** A connectivity change re-validates the typed handle, so a check that failed offline is retried. */
    override fun onNetworkChange() {
        (supportFragmentManager.findFragmentByTag(IdentityFragment.TAG) as? IdentityFragment)
            ?.takeIf { it.view != null }
            ?.let {
                it.needsRecheck = true
                it.onNetworkChange()
            }
    }

    companion object {
        const val REQUEST_CODE_HANDLE = 4201

        /** Opened for a result: the caller's onActivityResult gets RESULT_OK when a handle was saved. */
        fun startIdentityCreationActivity(activity: Activity) {
            activity.startActivityForResult(Intent(activity, IdentityActivity::class.java), REQUEST_CODE_HANDLE)
        }
    }
}
