/*
 * Tests the handle-editing screen under Robolectric against an in-memory account. The account's
 * primary profile gets length and character rules, one taken handle and one blocked word. Most
 * tests enter text through the type helper, which moves the main looper past the 300 ms pause and
 * waits for the answer only when the screen says it is checking. The status text, the save
 * button's state and the backend's recorded calls then show whether a server check ran. The save
 * tests go on to check the activity result, the stored handle or the dialog shown.
 */
package com.netflix.mediaclient.ui.identity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.netflix.cl.Logger
import com.netflix.cl.model.event.session.ValidateInputRejected
import com.netflix.mediaclient.ui.menu.SignedInGame
import com.netflix.mediaclient.ui.menu.SignedInGame.Companion.await
import com.netflix.nfgsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.HttpError
import standin.backend.OperationHandler
import standin.backend.Store
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HandleScreenTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own store and
     * account.
     */
    private val store = Store()
    private val account = store.addAccount(email = "player@example.com", password = "secret", primaryProfileName = "Alex")
    private lateinit var signedIn: SignedInGame
    private lateinit var screen: IdentityActivity

    @Before
    fun setUp() {
        // The tests' messages match the first two arguments, a 4-character minimum and a
        // 10-character maximum; the pattern admits only lowercase letters and digits, so "ab-cd"
        // fails locally.
        account.primaryProfile.handleRules = Store.HandleRules(4, 10, "^[a-z0-9]+$", false)
        store.takeHandle("taken1")
        store.blockWord("rude")
        signedIn = SignedInGame(store)
        // The activity is built after SignedInGame so that the platform and the signed-in profile
        // already exist when it starts.
        screen = Robolectric.buildActivity(IdentityActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = signedIn.close()

    /**
     * These getters look the view up on each access, so they still find the live views after the
     * fragment's view is rebuilt.
     */
    private val input get() = screen.findViewById<EditText>(R.id.handle_input)!!
    private val status get() = screen.findViewById<TextView>(R.id.status_text)!!.text.toString()
    private val save get() = screen.findViewById<Button>(R.id.save_button)!!

    /** Types [handle] and, when it passes the local rules, waits out the pause and the server's answer. */
    private fun type(handle: String) {
        input.setText(handle)
        // Text that fails the local rules never shows the checking status, so the helper then
        // returns at once without moving the clock.
        if (status == screen.getString(R.string.handle_checking_text)) {
            // Moving the clock by the full 300 ms fires the pending check; the await then lets the
            // backend's threads answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            await { status != screen.getString(R.string.handle_checking_text) }
        }
    }

    private fun dialogMessage() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun profileRulesGiveLocalErrorsWithoutAsking() {
        type("abc")
        assertEquals("Use at least 4 characters.", status)
        type("abcdefghijk")
        assertEquals("Use 10 characters or fewer.", status)
        type("ab-cd")
        assertEquals(screen.getString(R.string.handle_error_invalid_character), status)
        assertFalse(save.isEnabled)
        // All three failures were settled on the device, so no availability call may appear in the
        // log.
        assertTrue(signedIn.backend.calls.none { it.operationName == "CheckHandleAvailability" })
    }

    @Test
    fun emptyUnfocusedInputHasTighterPadding() {
        val container = screen.findViewById<View>(R.id.handle_container)!!
        // The focus listener is called directly, with the input still empty, to compare padding
        // for focused and unfocused states.
        input.onFocusChangeListener.onFocusChange(input, true)
        val focused = listOf(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingBottom)
        input.onFocusChangeListener.onFocusChange(input, false)
        val empty = listOf(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingBottom)
        // Every side must be no larger when unfocused and at least one side must be smaller.
        assertTrue("$empty vs $focused", empty.zip(focused).all { (e, f) -> e <= f } && empty != focused)
    }

    @Test
    fun availabilityIsCheckedAfterThePause() {
        input.setText("taken1")
        assertEquals(screen.getString(R.string.handle_checking_text), status)
        // At 299 ms no request has gone out; one more millisecond reaches the 300 ms mark and the
        // check is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertTrue(signedIn.backend.calls.none { it.operationName == "CheckHandleAvailability" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        await { status != screen.getString(R.string.handle_checking_text) }
        assertEquals("Another player already uses this handle.", status)
        assertFalse(save.isEnabled)

        // "rudeness" contains the blocked word "rude", and the server's answer marks it as not
        // allowed.
        type("rudeness")
        assertEquals("This handle is not allowed.", status)
        assertFalse(save.isEnabled)

        type("free1")
        assertEquals(screen.getString(R.string.handle_available_text), status)
        assertTrue(save.isEnabled)
        // Exactly one check for "free1" shows that a single edit leads to one request, not
        // several.
        assertEquals(1, signedIn.backend.calls.count { it.operationName == "CheckHandleAvailability" && it.variables["handle"] == "free1" })
    }

    @Test
    fun saveStoresHandleAndFinishesOk() {
        type("free1")
        save.performClick()
        // Finishing with RESULT_OK, the stored handle and the user agent's profile are each
        // awaited or checked, so the save must reach both the store and the client.
        await { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("free1", account.primaryProfile.handle)
        await { signedIn.userAgent.currentProfile?.fullHandle == "free1" }
    }

    @Test
    fun refusedSaveShowsServerDialogWithCode() {
        type("free1")
        // The handle is taken after the check said it was free, so only the save itself can refuse
        // it; the test expects this refusal even though the taken form differs only in case.
        store.takeHandle("FREE1")
        save.performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogMessage(), dialogMessage().startsWith("Another player already uses this handle."))
        // The dialog must carry the server's error code as well as its message.
        assertTrue(dialogMessage(), dialogMessage().contains("1203"))
        assertFalse(screen.isFinishing)
        assertTrue(save.isEnabled)
    }

    @Test
    fun unavailableServerShowsGenericDialog() {
        type("free1")
        // Only the save operation is made to fail with an HTTP 503, so the earlier availability
        // check still succeeds.
        signedIn.backend.handle("SetHandle", OperationHandler { throw HttpError(503, "down") })
        save.performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(screen.getString(R.string.error_login_failure_unknown_message), dialogMessage())
        // A failed save leaves the profile without a handle.
        assertEquals(null, account.primaryProfile.handle)
    }

    @Test
    fun recreatedViewHandlesEachEditAndEachResultOnce() {
        var emissions = 0
        // Counting emissions of the shared view model's profile shows when the rebuilt view has
        // fetched the profile again: once at start, then once after the reattach.
        ViewModelProvider(screen, IdentityViewModelFactory()).get(IdentityViewModel::class.java).profile.observeForever { emissions++ }
        // The view is made again while the fragment stays, and the new view fetches the profile again.
        screen.supportFragmentManager.run {
            val fragment = findFragmentByTag(IdentityFragment.TAG)!!
            beginTransaction().detach(fragment).commitNow()
            beginTransaction().attach(fragment).commitNow()
        }
        await { emissions == 2 }
        val logged = Logger.loggedEvents().size
        type("abc")
        // Only events logged after the rebuild are counted; one rejection per rejected edit shows
        // no observer from the old view is still attached.
        assertEquals(1, Logger.loggedEvents().drop(logged).count { it is ValidateInputRejected })

        type("free1")
        store.takeHandle("FREE1")
        val shown = ShadowDialog.getShownDialogs().size
        save.performClick()
        await { ShadowDialog.getShownDialogs().size > shown }
        // Draining the looper once more gives a second, duplicate dialog the chance to appear
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size - shown)
    }
}
