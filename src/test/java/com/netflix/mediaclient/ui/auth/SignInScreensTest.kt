/*
 * Exercises the SDK sign-in screens through a GameBed harness: the welcome and login dialogs of
 * SdkAuthActivity, inline validation, error dialogs with their code line, throttling, ineligible
 * accounts, required updates, the country picker, the profiles gate with its PIN and handle
 * screens, screen restoring after backgrounding, reCAPTCHA, and the error activity. Robolectric
 * only records started intents, so each test reads from the shadow application which screen the
 * SDK asked for and then builds that activity itself. Every controller is added to controllers, so
 * tearDown can stop and destroy them in reverse order. Process-wide state in
 * NetflixActivityStateManager is reset by reflection before each test.
 */
package com.netflix.mediaclient.ui.auth

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.netflix.example.ExampleGameActivity
import com.netflix.example.GameBed
import com.netflix.mediaclient.StatusCode
import com.netflix.mediaclient.android.app.SdkStatuses
import com.netflix.mediaclient.ui.NetflixActivityStateManager
import com.netflix.mediaclient.ui.auth.login.LoginDialogFragment
import com.netflix.mediaclient.ui.auth.welcome.WelcomeDialogFragment
import com.netflix.mediaclient.ui.errors.SdkErrorActivity
import com.netflix.mediaclient.ui.identity.IdentityActivity
import com.netflix.mediaclient.ui.profiles_gate.ProfilesGateActivity
import com.netflix.mediaclient.ui.profiles_gate.pin.ProfilePinDialogFragment
import com.netflix.mediaclient.util.SystemUtils
import com.netflix.nfgsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import standin.backend.Store
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    private val bed = GameBed()
    private val store = bed.backend.store
    /**
     * JUnit makes a new instance per test, so each test gets its own bed, backend store and
     * signed-out account; the primary profile name set here is what the gate lists first.
     */
    private val account = store.addAccount(email = "ana@example.com", password = "secret1", primaryProfileName = "Ana")
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun freshProcess() {
        // The activity count and the host's launch mode live for the whole process; each test
        // starts as a new process would.
        val manager = NetflixActivityStateManager::class.java
        (manager.getDeclaredField("activeCount").apply { isAccessible = true }.get(null) as AtomicInteger).set(0)
        // Both fields are read by name through reflection, so renaming them in
        // NetflixActivityStateManager breaks this setup at run time.
        manager.getDeclaredField("launchModeChecked").apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun tearDown() {
        // Stops and destroys every screen, so the process-wide activity count starts from zero
        // in the next test.
        controllers.reversed().forEach { c ->
            val screen = c.get() as? FragmentActivity
            // Only screens that reached STARTED are paused and stopped, and only those not yet
            // destroyed are destroyed; reverse order takes later screens first.
            if (screen != null && screen.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) c.pause().stop()
            if (!c.get().isDestroyed) c.destroy()
        }
        // Lets the SDK UI report itself hidden, which it does after a delay.
        bed.idle(java.time.Duration.ofMillis(600))
        bed.close()
    }

    /**
     * setup runs the activity through create, start and resume, and the controller is recorded for
     * tearDown.
     */
    private fun <T : Activity> open(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type).setup().also { controllers += it }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one;
     * generateSequence { started() }.count() below drains the queue.
     */
    private fun started(): Intent? = shadowOf(bed.app).nextStartedActivity

    /**
     * Null while the dialog fragment is absent or has no view yet, which lets waitFor poll for it.
     */
    private fun FragmentActivity.dialogView(tag: String): View? =
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view

    /**
     * All shown AlertDialogs in the order they were shown; alert takes the latest.
     */
    private fun alerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    private fun alert(): AlertDialog = alerts().last()

    private fun AlertDialog.title() = findViewById<TextView>(R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)

    /** The game once the SDK is up and, the player being signed out, has asked for the sign-in screen. */
    private fun launchGame() {
        bed.launchGame().also { controllers += it }
        // The game asks for SdkAuthActivity itself because the player is signed out; the test
        // waits for that intent.
        bed.waitFor("sign-in screen") { started()?.component?.className == SdkAuthActivity::class.java.name }
    }

    /** The sign-in screen as the game opens it for a signed-out player, moved past welcome. */
    private fun loginScreen(): SdkAuthActivity {
        launchGame()
        // The SDK only requested the screen, so the test builds it; the welcome dialog must appear
        // before its button can be clicked.
        val auth = open(SdkAuthActivity::class.java).get()
        bed.waitFor("welcome") { auth.dialogView(WelcomeDialogFragment.TAG) != null }
        auth.dialogView(WelcomeDialogFragment.TAG)!!.findViewById<View>(R.id.welcome_cta).performClick()
        bed.waitFor("login dialog") { auth.dialogView(LoginDialogFragment.TAG) != null }
        return auth
    }

    /**
     * The view is looked up again on every call, so it stays current if the dialog is recreated.
     */
    private fun SdkAuthActivity.form() = dialogView(LoginDialogFragment.TAG)!!

    private fun SdkAuthActivity.signIn(id: String, password: String) {
        form().findViewById<EditText>(R.id.login_email_input).setText(id)
        form().findViewById<EditText>(R.id.login_password_input).setText(password)
        form().findViewById<View>(R.id.login_button).performClick()
    }

    private fun logins() = bed.backend.calls.count { it.operationName == "NgpLogin" }

    /** The code line of an error dialog, as a user reads it. */
    private fun codeLine(status: com.netflix.mediaclient.android.app.Status): String {
        // In debug builds the status code is shown as it is, otherwise its AuthFailureError()
        // value, so expected text matches whichever build runs the test.
        val code = status.NoConnectionError()
        return bed.app.getString(R.string.error_code, if (SystemUtils.isDebugBuild) code.toString() else code.AuthFailureError().toString())
    }

    @Test
    fun welcomeLeadsToLoginAndAKnownAccountSignsInToTheProfilesGate() {
        val auth = loginScreen()
        assertNull(auth.dialogView(WelcomeDialogFragment.TAG))
        auth.signIn("ana@example.com", "secret1")
        bed.waitFor("profiles gate") { auth.isFinishing }
        assertEquals(ProfilesGateActivity::class.java.name, started()!!.component!!.className)
        assertTrue(bed.userAgent.isUserLoggedIn)
        // Without Play services there is no reCAPTCHA token; the sign-in went out with the reason.
        val recaptcha = bed.backend.calls.single { it.operationName == "NgpLogin" }.variables["recaptcha"] as Map<*, *>
        assertNull(recaptcha["token"])
        // The error is the same AuthFailureError() string that codeLine uses for release builds.
        assertEquals(StatusCode.NGP_GPS_NOT_INSTALLED.AuthFailureError().toString(), recaptcha["error"])
    }

    @Test
    fun emptyEmailAndShortPasswordShowInlineErrorsAndSendNothing() {
        val auth = loginScreen()
        auth.signIn("", "abc")
        // The wait gives any queued work time to run before the test asserts that nothing was
        // sent.
        bed.idle(java.time.Duration.ofMillis(500))
        val form = auth.form()
        assertEquals(View.VISIBLE, text(form, R.id.login_email_error).visibility)
        assertEquals(auth.getString(R.string.invalid_email), text(form, R.id.login_email_error).text.toString())
        assertEquals(View.VISIBLE, text(form, R.id.login_password_error).visibility)
        assertEquals(auth.getString(R.string.label_password_inline_error), text(form, R.id.login_password_error).text.toString())
        // The form stays up (no spinner) and no sign-in reached the backend.
        assertEquals(View.GONE, form.findViewById<View>(R.id.login_submit_view).visibility)
        assertEquals(0, logins())
        // A long enough password clears its error as it is typed.
        form.findViewById<EditText>(R.id.login_password_input).setText("abcd")
        assertEquals(View.GONE, text(form, R.id.login_password_error).visibility)
    }

    @Test
    fun wrongPasswordShowsTheIncorrectPasswordDialogWithItsCode() {
        val auth = loginScreen()
        auth.signIn("ana@example.com", "wrong-password")
        // Waits for any showing alert, since the refusal arrives asynchronously from the backend.
        bed.waitFor("error dialog") { alerts().any { it.isShowing } }
        val dialog = alert()
        assertEquals(auth.getString(R.string.error_incorrect_password_title), dialog.title())
        assertTrue(dialog.message(), dialog.message().endsWith(codeLine(SdkStatuses.INCORRECT_PASSWORD)))
        // The positive button on an incorrect password offers a password reset.
        assertEquals(auth.getString(R.string.error_cta_reset_password), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The login form is back, its password marked, so the user can retry.
        val form = auth.form()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.login_form).visibility)
        assertEquals(auth.getString(R.string.error_incorrect_password_inline), text(form, R.id.login_password_error).text.toString())
        assertFalse(auth.isFinishing)
    }

    @Test
    fun throttledAndIneligibleAccountsGetTheirDialogsAndARequiredUpdateOpensTheStore() {
        // Makes the store's market intent resolve to an activity, so a required update can open
        // it.
        val storeUri = Uri.parse("market://details?id=${bed.app.packageName}")
        shadowOf(bed.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, storeUri),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.app"; name = "store.app.Main" } })
        // A second account that exists but may not play games, to draw the ineligibility dialog.
        store.addAccount(email = "bo@example.com", password = "secret2").mayPlayGames = false
        val auth = loginScreen()
        // Notes how many dialogs exist before signing in and waits for a newer one, so each call
        // returns the dialog from its own attempt, not an earlier one.
        fun refusal(id: String, password: String): AlertDialog {
            val shown = alerts().size
            auth.signIn(id, password)
            bed.waitFor("error dialog") { alerts().size > shown && alert().isShowing }
            return alert()
        }
        // Uses up the store's attempt limit with wrong passwords, dismissing each dialog with its
        // negative button.
        repeat(store.loginAttemptLimit) {
            val wrong = refusal("ana@example.com", "wrong-password")
            assertEquals(auth.getString(R.string.error_incorrect_password_title), wrong.title())
            wrong.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        // Past the limit even the right password is refused for a while.
        val throttled = refusal("ana@example.com", "secret1")
        assertEquals(auth.getString(R.string.error_login_throttling_title), throttled.title())
        assertTrue(throttled.message().endsWith(codeLine(SdkStatuses.LOGIN_THROTTLED)))
        // Dismisses the throttling dialog so the next attempt can show its own.
        throttled.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val ineligible = refusal("bo@example.com", "secret2")
        assertEquals(auth.getString(R.string.error_not_eligible_games_title), ineligible.title())
        assertTrue(ineligible.message().endsWith(codeLine(SdkStatuses.ACCOUNT_NOT_ELIGIBLE)))
        ineligible.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The ineligible account is refused with the user still signed out.
        assertFalse(bed.userAgent.isUserLoggedIn)

        store.appUpdateRequired = true
        // Drains earlier started intents, so the waits below see only the one caused by this
        // sign-in.
        generateSequence { started() }.count()
        val shown = alerts().size
        auth.signIn("bo@example.com", "secret2")
        bed.waitFor("store") { started()?.data == storeUri }
        // The required update opens the store without adding any dialog.
        assertEquals(shown, alerts().size)
    }

    @Test
    fun noNetworkShowsTheNoNetworkDialog() {
        val auth = loginScreen()
        // With the backend closed before the sign-in, the request cannot reach the server.
        bed.backend.close()
        auth.form().findViewById<EditText>(R.id.login_email_input).setText("ana@example.com")
        // The keyboard's done key in the password field signs in, like the button.
        auth.form().findViewById<EditText>(R.id.login_password_input).apply { setText("secret1") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        bed.waitFor("error dialog") { alerts().any { it.isShowing } }
        assertEquals(auth.getString(R.string.error_no_network_title), alert().title())
        // The message starts with the no-network text; the test checks no code line here.
        assertTrue(alert().message().startsWith(auth.getString(R.string.error_no_network_message)))
        assertFalse(auth.isFinishing)
    }

    @Test
    fun unknownEmailMarksTheEmailFieldWithoutADialog() {
        val auth = loginScreen()
        auth.signIn("nobody@example.com", "secret1")
        val form = auth.form()
        bed.waitFor("email error") { text(form, R.id.login_email_error).visibility == View.VISIBLE }
        // An unknown email gets an inline message and the error background on the email container.
        assertEquals(auth.getString(R.string.error_account_not_found_email_inline), text(form, R.id.login_email_error).text.toString())
        assertEquals(R.drawable.login_input_error_background,
            shadowOf(form.findViewById<View>(R.id.login_email_container).background).createdFromResId)
        // No dialog is shown for this refusal.
        assertEquals(emptyList<AlertDialog>(), alerts())
    }

    @Test
    fun countrySelectorSetsThePhoneCodeOfAPhoneSignIn() {
        // A phone-only account, signed in through the picker's country.
        store.addAccount(phoneNumber = "7700900123", countryCode = "+44", password = "phonepw", primaryProfileName = "Bo")
        val auth = loginScreen()
        val form = auth.form()
        form.findViewById<EditText>(R.id.login_email_input).setText("7700900123")
        val picker = form.findViewById<View>(R.id.login_country_picker)
        // Typing digits into the email field brings up the country picker.
        assertEquals(View.VISIBLE, picker.visibility)
        picker.performClick()
        bed.waitFor("country list") {
            // A dialog or list not yet present counts as zero rows, so the wait keeps polling.
            auth.dialogView("CountrySelectorTakeoverDialogFragment")?.findViewById<LinearLayout>(R.id.country_selector_list)?.childCount ?: 0 > 0
        }
        // Country rows are found by their ISO code tag.
        auth.dialogView("CountrySelectorTakeoverDialogFragment")!!.findViewWithTag<View>("GB").performClick()
        // The picker text starts with the chosen code once the choice is applied.
        bed.waitFor("flag") { text(form, R.id.login_country_picker).text.startsWith("GB") }
        form.findViewById<EditText>(R.id.login_password_input).setText("phonepw")
        form.findViewById<View>(R.id.login_button).performClick()
        bed.waitFor("profiles gate") { auth.isFinishing }
        assertEquals(ProfilesGateActivity::class.java.name, started()!!.component!!.className)
        // Switching back to an email clears the phone UI.
        form.findViewById<EditText>(R.id.login_email_input).setText("ana@example.com")
        assertEquals(View.GONE, picker.visibility)
    }

    @Test
    fun phoneInputShowsThePickerWhenTheListLacksTheLocaleRegion() {
        // US is removed from the configured countries, yet the test expects the picker to start at
        // US, the locale's region.
        store.loginConfig.countries.removeAll { it.isoCode == "US" }
        val auth = loginScreen()
        // The view model is fetched with the activity as owner, so it is the same instance the
        // screen uses, and the test can wait for its country list to load.
        val model = ViewModelProvider(auth, SdkAuthViewModelFactory()).get(SdkAuthViewModel::class.java)
        bed.waitFor("country list") { model.countries.value != null }
        val form = auth.form()
        form.findViewById<EditText>(R.id.login_email_input).setText("7700900123")
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.login_country_picker).visibility)
        assertTrue(text(form, R.id.login_country_picker).text.startsWith("US"))
    }

    /** The gate for the signed-in account, once it lists the profiles. */
    private fun gate(): ActivityController<ProfilesGateActivity> {
        // Signs in and selects the primary profile through the bed instead of the UI, then opens
        // the gate and waits until it lists rows.
        launchGame()
        assertTrue(bed.signIn("ana@example.com", "secret1").AuthFailureError())
        assertTrue(bed.selectProfile(account.primaryProfile.guid).AuthFailureError())
        val gate = open(ProfilesGateActivity::class.java)
        bed.waitFor("profiles") { gate.get().findViewById<LinearLayout>(R.id.profiles_gate_list).childCount > 0 }
        return gate
    }

    /**
     * Each child of the gate list is read as a TextView holding a profile label.
     */
    private fun ProfilesGateActivity.names() = findViewById<LinearLayout>(R.id.profiles_gate_list).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Rows carry their profile guid as tag, so a profile is chosen by clicking the row with that
     * tag.
     */
    private fun ProfilesGateActivity.choose(profile: Store.Profile) =
        findViewById<View>(R.id.profiles_gate_list).findViewWithTag<View>(profile.guid).performClick()

    @Test
    fun gateListsNonKidsProfilesAndChoosingOneSwitchesAndCloses() {
        val ben = store.addProfile(account, "Ben")
        store.addProfile(account, "Kiddo", isKids = true)
        val gate = gate().get()
        // The kids profile is left out of the gate; the two other profiles are listed in the order
        // they were added.
        assertEquals(listOf("Ana", "Ben"), gate.names())
        gate.choose(ben)
        bed.waitFor("switch") { gate.isFinishing }
        assertEquals(ben.guid, bed.userAgent.currentProfileGuid)
    }

    @Test
    fun pinLockedProfileAsksItsPinAndRefusesAWrongOne() {
        val locked = store.addProfile(account, "Cy", pin = "1234")
        val gate = gate().get()
        // A PIN-locked profile is labelled with the profiles_gate_locked_profile format around its
        // name.
        assertEquals(listOf("Ana", gate.getString(R.string.profiles_gate_locked_profile, "Cy")), gate.names())
        gate.choose(locked)
        bed.waitFor("PIN dialog") { gate.dialogView(ProfilePinDialogFragment.TAG) != null }
        val pin = gate.dialogView(ProfilePinDialogFragment.TAG)!!
        pin.findViewById<EditText>(R.id.profile_pin_input).setText("0000")
        pin.findViewById<View>(R.id.profile_pin_submit).performClick()
        // A wrong PIN shows the inline error, keeps the gate open and leaves the current profile
        // unchanged.
        bed.waitFor("refused") { text(pin, R.id.profile_pin_error).visibility == View.VISIBLE }
        assertEquals(gate.getString(R.string.profile_pin_error_incorrect), text(pin, R.id.profile_pin_error).text.toString())
        assertFalse(gate.isFinishing)
        assertFalse(bed.userAgent.currentProfileGuid == locked.guid)

        // The same dialog takes the right PIN, after which the switch completes and the gate
        // closes.
        pin.findViewById<EditText>(R.id.profile_pin_input).setText("1234")
        pin.findViewById<View>(R.id.profile_pin_submit).performClick()
        bed.waitFor("switch") { gate.isFinishing }
        assertEquals(locked.guid, bed.userAgent.currentProfileGuid)
    }

    @Test
    fun profileThatNeedsAHandleGoesOnToTheHandleScreen() {
        // A profile given handle rules goes on to IdentityActivity after the switch.
        val dee = store.addProfile(account, "Dee").apply { handleRules = Store.HandleRules(3, 16, "^[A-Za-z0-9_]+$", true) }
        val gate = gate().get()
        gate.choose(dee)
        bed.waitFor("handle screen") { gate.isFinishing }
        assertEquals(IdentityActivity::class.java.name, started()!!.component!!.className)
        // The switch to that profile completes before the handle screen opens.
        assertEquals(dee.guid, bed.userAgent.currentProfileGuid)
    }

    @Test
    fun appUpdateOpensTheStoreAndChecksAuthAgainOnRestart() {
        val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${bed.app.packageName}"))
        shadowOf(bed.app.packageManager).addResolveInfoForIntent(storeIntent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.app"; name = "store.app.Main" } })
        val gate = gate()
        // Drains earlier started intents so started() below returns the store intent.
        generateSequence { started() }.count()
        // The error is fed straight to the gate, whose update dialog opens the store from its
        // positive button.
        gate.get().handleErrors(SdkStatuses.APP_UPDATE_REQUIRED)
        assertEquals(gate.get().getString(R.string.error_game_update_title), alert().title())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bed.idle(java.time.Duration.ofMillis(100))
        assertEquals(Uri.parse("market://details?id=${bed.app.packageName}"), started()!!.data)
        // Opening the store does not finish the gate.
        assertFalse(gate.get().isFinishing)
        // Back from the store: the auth check runs again and, signed in, the screen closes.
        gate.pause().stop().restart().resume()
        bed.waitFor("auth checked") { gate.get().isFinishing }
    }

    @Test
    fun screenLeftInTheBackgroundIsStartedAgainByTheNextActivity() {
        // Restoring is on for a singleTask game activity, which clears the SDK screens above it.
        shadowOf(bed.app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = bed.app.packageName
            name = ExampleGameActivity::class.java.name
            launchMode = ActivityInfo.LAUNCH_SINGLE_TASK
        })
        // The game activity is declared singleTask before the gate opens, which turns screen
        // restoring on.
        val gate = gate()
        generateSequence { started() }.count()
        gate.pause().stop()
        // The first controller is the game, added by launchGame before the gate.
        val game = controllers.first()
        game.pause().stop().restart().resume()
        // Resuming the game starts the backgrounded gate again.
        assertEquals(ProfilesGateActivity::class.java.name, started()!!.component!!.className)
        // A screen that finished is not brought back.
        gate.restart().resume()
        // Once the gate is finished, the same resume of the game starts nothing.
        gate.get().finish()
        gate.pause().stop()
        game.pause().stop().restart().resume()
        assertNull(started())
    }

    /** Play services as a device with them installed and ready reports them. */
    @Implements(GoogleApiAvailability::class)
    class ReadyPlayServices {
        /**
         * With this shadow, GoogleApiAvailability reports Play services as ready for the one test
         * that uses it.
         */
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    @Test
    @Config(shadows = [ReadyPlayServices::class])
    fun signInCarriesTheRecaptchaTokenWhenPlayServicesCanRunIt() {
        // Play services are also installed as a package, alongside the shadowed availability
        // check.
        shadowOf(bed.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = 230000000
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
        val auth = loginScreen()
        // With Play services ready, the form shows the reCAPTCHA disclaimer.
        assertEquals(View.VISIBLE, auth.form().findViewById<View>(R.id.login_recaptcha_disclaimer).visibility)
        auth.signIn("ana@example.com", "wrong-password")
        bed.waitFor("first sign-in") { logins() == 1 }
        val first = bed.backend.calls.last { it.operationName == "NgpLogin" }.variables["recaptcha"] as Map<*, *>
        // The token carries the configured site key and the login action in its prefix, and no
        // error reason is sent with it.
        assertTrue("${first["token"]}", (first["token"] as String).startsWith("token-${store.loginConfig.recaptchaSiteKey}-login-"))
        assertNull(first["error"])
    }

    @Test
    fun errorScreenOpensWithTheCode() {
        launchGame()
        // Starts the error screen for NETWORK_ERROR through its static starter.
        SdkErrorActivity.startSdkErrorActivity(bed.app, com.netflix.mediaclient.android.app.NetflixStatus(com.netflix.mediaclient.StatusCode.NETWORK_ERROR))
        // Drains started intents until the one for SdkErrorActivity, so the activity is built with
        // its extras.
        val intent = generateSequence { started() }.first { it.component?.className == SdkErrorActivity::class.java.name }
        val error = Robolectric.buildActivity(SdkErrorActivity::class.java, intent).setup().also { controllers += it }.get()
        bed.idle(java.time.Duration.ofMillis(100))
        // A network error on this screen uses the unknown login failure title.
        assertEquals(error.getString(R.string.error_login_failure_unknown_title), alert().title())
        assertTrue(alert().message().endsWith(codeLine(com.netflix.mediaclient.android.app.NetflixStatus(com.netflix.mediaclient.StatusCode.NETWORK_ERROR))))
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bed.idle(java.time.Duration.ofMillis(100))
        // The dialog's positive button finishes the error screen.
        assertTrue(error.isFinishing)
    }
}
