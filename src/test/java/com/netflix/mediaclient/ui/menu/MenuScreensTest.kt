/*
 * Tests the in-game menu popup and the menu activity against a signed-in account with three
 * profiles: the primary one, "Sam" and a kids profile. openMenu starts the menu and waits until
 * the profile selector has children, because the profiles arrive through the backend. The tests
 * tap selector entries, which are found by their profile guid tag, and the menu's links and
 * settings. They then check what the shadows report: started activities, dialogs, the clipboard,
 * the user agent's current profile and the backend's recorded calls. Profile-switch responses are
 * changed per test by registering a handler for the switch operation.
 */
package com.netflix.mediaclient.ui.menu

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.netflix.mediaclient.service.deviceauth.DeviceAuthAgent
import com.netflix.mediaclient.ui.game.GamesMenuPopupWindow
import com.netflix.mediaclient.ui.identity.IdentityActivity
import com.netflix.mediaclient.ui.menu.SignedInGame.Companion.await
import com.netflix.mediaclient.ui.web_view.ExternalLinkActivity
import com.netflix.nfgsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.backend.OperationHandler
import standin.backend.Store

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {
    private val store = Store()
    private val account = store.addAccount(email = "player@example.com", password = "secret", primaryProfileName = "Alex")
    /**
     * Sam is created with the test instance so its guid is available to every test.
     */
    private val sam = store.addProfile(account, "Sam")
    private lateinit var signedIn: SignedInGame

    @Before
    fun setUp() {
        // The kids profile exists only to show that the menu leaves it out.
        store.addProfile(account, "Kid", isKids = true)
        signedIn = SignedInGame(store)
    }

    @After
    fun tearDown() = signedIn.close()

    /** The menu screen once it shows the profiles. */
    private fun openMenu(): MenuActivity {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // The selector fills only after the profiles load, so each test waits for its first child
        // before tapping anything.
        await { selector(menu).childCount > 0 }
        return menu
    }

    private fun selector(menu: MenuActivity) = menu.findViewById<ProfileSelectorView>(R.id.profile_selector)!!

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun gamesMenuShowsAvatarAndWelcomeAgainAfterRecreateAndOpensMenu() {
        // The popup state is reset first so the test does not depend on what earlier tests left
        // behind.
        GamesMenuPopupWindow.reset()
        signedIn.sdk.showNetflixMenu(signedIn.game.get(), 2)
        val popup = shadowOf(signedIn.app).latestPopupWindow
        val header = popup.contentView.findViewById<TextView>(R.id.message_header)!!
        await { popup.isShowing && popup.contentView.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, header.visibility)
        assertEquals("Welcome, Alex", header.text.toString())
        assertEquals(View.VISIBLE, popup.contentView.findViewById<ImageView>(R.id.profile_icon_image_view)!!.visibility)

        signedIn.game.recreate()
        // After the activity is recreated, the popup must still be showing and its content view
        // must take the new activity as its context.
        await { popup.isShowing && popup.contentView.context === signedIn.game.get() }
        assertSame(signedIn.game.get(), popup.contentView.context)

        popup.contentView.performClick()
        assertEquals(MenuActivity::class.java.name, shadowOf(signedIn.app).nextStartedActivity.component?.className)

        // Once the game finishes for good, the application no longer holds the popup.
        signedIn.game.get().finish()
        signedIn.game.pause().stop().destroy()
        // The framework's private list of lifecycle callbacks is read by reflection; a name prefix
        // match also covers nested and anonymous classes of the popup.
        val callbacks = ReflectionHelpers.getField<List<Any>>(signedIn.app, "mActivityLifecycleCallbacks")
        assertTrue(callbacks.none { it.javaClass.name.startsWith(GamesMenuPopupWindow::class.java.name) })
    }

    @Test
    fun menuListsProfilesWithoutKidsAndSwitches() {
        val menu = openMenu()
        val selector = selector(menu)
        // Child tags are profile guids in display order: the primary profile, then Sam, with no
        // kids profile.
        assertEquals(listOf(account.primaryProfile.guid, sam.guid), (0 until selector.childCount).map { selector.getChildAt(it).tag })

        selector.findViewWithTag<View>(sam.guid).performClick()
        await { menu.isFinishing }
        assertEquals(sam.guid, signedIn.userAgent.currentProfileGuid)
    }

    @Test
    fun maturityRefusalKeepsMenuOpenWithDialog() {
        // The switch reply is replaced by a failure with status NOT_MATURE_ENOUGH, so the tap
        // reaches the server but is refused.
        signedIn.backend.handle("NgpSwitchProfile", OperationHandler {
            mapOf("ngpSwitchProfile" to mapOf("__typename" to "NGPSwitchProfileFailure", "status" to "NOT_MATURE_ENOUGH", "message" to "no"))
        })
        val menu = openMenu()
        selector(menu).findViewWithTag<View>(sam.guid).performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith(menu.getString(R.string.error_maturity_rating_message)))
        assertTrue(selector(menu).findViewWithTag<View>(account.primaryProfile.guid).isSelected)
        // Alpha 1 means the content is fully opaque again once the refusal is shown.
        assertEquals(1f, menu.findViewById<View>(R.id.content_container)!!.alpha)
        assertFalse(menu.isFinishing)
    }

    @Test
    fun offlineProfileTapShowsOfflineDialogAndKeepsProfile() {
        val menu = openMenu()
        // Clearing the active network makes the device look offline before the tap.
        shadowOf(menu.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        selector(menu).findViewWithTag<View>(sam.guid).performClick()

        // No await comes before this check, so the offline dialog must already be showing when the
        // click returns.
        assertEquals(menu.getString(R.string.error_offline_switch_profile_message),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(selector(menu).findViewWithTag<View>(account.primaryProfile.guid).isSelected)
        assertEquals(account.primaryProfile.guid, signedIn.userAgent.currentProfileGuid)
        assertFalse(menu.isFinishing)
    }

    @Test
    fun handleButtonOpensHandleScreen() {
        val menu = openMenu()
        menu.findViewById<View>(R.id.handle_button)!!.performClick()
        // The handle screen is started for a result, which lets the menu learn the outcome of the
        // edit.
        assertEquals(IdentityActivity::class.java.name, shadowOf(menu).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun linksOpenExternalLinkActivity() {
        val menu = openMenu()
        // Clicks a link, checks that it starts ExternalLinkActivity, then builds that activity
        // from the started intent and returns the URL its WebView loaded, which is taken as the
        // first child of the content view.
        fun opened(link: Int): String {
            menu.findViewById<View>(link)!!.performClick()
            val started = shadowOf(menu).nextStartedActivity
            assertEquals(ExternalLinkActivity::class.java.name, started.component?.className)
            val page = Robolectric.buildActivity(ExternalLinkActivity::class.java, started).setup().get()
            val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            return shadowOf(webView).lastLoadedUrl
        }
        assertTrue(opened(R.id.community_guidelines_link).startsWith("https://help.example/legal/gamescommunityguidelines"))
        assertTrue(opened(R.id.help_link).startsWith("https://help.example/help?headless=true"))
    }

    @Test
    fun copyPutsEsnOnClipboardAndVersionsShow() {
        val menu = openMenu()
        // The ESN comes from the device-auth agent in the same registry the menu uses, so the
        // copied text can be compared directly.
        val esn = signedIn.registry.getAgent(DeviceAuthAgent::class.java)!!.getEsn()
        menu.findViewById<View>(R.id.copy_esn)!!.performClick()
        val clipboard = menu.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(esn, clipboard.primaryClip!!.getItemAt(0).text.toString())

        val sdkVersion = menu.findViewById<TextView>(R.id.sdk_version_text)!!
        assertEquals("SDK version: " + MenuSettingsViewModel.SDK_VERSION, sdkVersion.text.toString())
        val esnText = menu.findViewById<TextView>(R.id.esn_text)!!
        assertEquals(View.GONE, esnText.visibility)
        // The ESN line stays hidden until the version text is long-pressed.
        sdkVersion.performLongClick()
        assertEquals(View.VISIBLE, esnText.visibility)
        assertEquals("ESN: $esn", esnText.text.toString())
        assertTrue(menu.findViewById<TextView>(R.id.game_app_version_text)!!.text.startsWith("Game version: "))
    }

    @Test
    fun signOutConfirmsThenSignsOutAndCloses() {
        val menu = openMenu()
        menu.findViewById<View>(R.id.sign_out_setting)!!.performClick()
        // The first tap only asks for confirmation, so the user is still logged in here.
        assertTrue(signedIn.userAgent.isUserLoggedIn)

        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { menu.isFinishing }
        assertFalse(signedIn.userAgent.isUserLoggedIn)
        // The session token sent with the last logout call must no longer be known to the store.
        val logout = signedIn.backend.calls.last { it.operationName == "NgpLogout" }
        assertNull(store.session(logout.session!!.token))
    }
}
