package com.netflix.mediaclient.ui.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.ui.SdkBaseActivity
import com.netflix.mediaclient.ui.identity.IdentityActivity
import com.netflix.mediaclient.ui.profiles_gate.pin.ProfilePinDialogFragment

/**
 * Hosts the menu screen and hands it connectivity changes, back presses, a saved handle and a
 * profile switched through the PIN dialog.
 */
class MenuActivity : SdkBaseActivity(), ProfilePinDialogFragment.OnProfileUnlockedListener {
    override val netflixActivityName = NetflixActivityStateManager.NetflixActivityName.MenuActivity

    /** The menu fragment once its view exists; it reads its views in each hand-over. */
    private val menuFragment: MenuFragment?
        get() = (supportFragmentManager.findFragmentByTag(MenuFragment.TAG) as? MenuFragment)?.takeIf { it.view != null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MenuFragment.newInstance(), MenuFragment.TAG)
                .commit()
        }
    }

    override fun onProfileUnlocked(profile: UserProfile?) {
        ViewModelProvider(this, MenuSettingsViewModelFactory()).get(MenuSettingsViewModel::class.java)
            .onProfileSwitched(profile)
    }

    override fun onNetworkChange() {
        menuFragment?.onNetworkChange()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        menuFragment?.onActivityBackPressed()
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IdentityActivity.REQUEST_CODE_HANDLE && resultCode == Activity.RESULT_OK) {
            menuFragment?.onHandleUpdated()
        }
    }

    companion object {
        /** A context that is no activity starts the menu in a new task. */
        fun startMenuSettingsActivity(context: Context) {
            context.startActivity(Intent(context, MenuActivity::class.java).apply {
                if (context !is Activity) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            })
        }
    }
}
