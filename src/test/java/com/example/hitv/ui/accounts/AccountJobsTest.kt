/*
 * An end-to-end test of the account flow through MainActivity, using the backend started by
 * StandIn.start(). The Screen extension helpers wait for a tag, for an enabled control once
 * account_loading is gone, or for account_error to be the node that shows a given string, and then
 * type and click by test tag. The single test registers a fresh e-mail, reads the code printed to
 * System.out, rejects a wrong code, verifies, and checks a duplicate registration and a wrong
 * password. It then signs in and restarts the activity to check that the session is restored and
 * that signing out clears it.
 */
package com.example.hitv.ui.accounts

import androidx.compose.ui.semantics.SemanticsProperties
import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.R
import com.example.hitv.Screen
import com.example.hitv.StandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account job through MainActivity (Settings → Account) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountJobsTest {
    /**
     * Replaced by each start(), so the helpers always work on the latest activity.
     */
    private lateinit var activity: MainActivity
    @get:Rule val launched = Launched()

    /**
     * Launches the activity and opens Settings through the bottom navigation tag.
     */
    private fun start(): Screen {
        activity = launched.start(MainActivity::class.java)
        val screen = Screen(activity)
        screen.clickTag("nav_settings")
        screen.waitForTag("settings_screen")
        return screen
    }

    /**
     * Robolectric's legacy graphics never draw, and Compose lays out a new lazy item from its draw
     * pass (it only calls invalidate()): ask for a layout while waiting.
     */
    private fun Screen.until(what: String, condition: Screen.() -> Boolean) = waitFor(what) {
        activity.window.decorView.requestLayout()
        condition()
    }

    private fun Screen.shows(tag: String) = until(tag) { tagged(tag) != null }

    /**
     * A missing node gives null, and null == false is false, so the wait goes on until the node
     * exists, is enabled and loading has ended.
     */
    private fun Screen.ready(tag: String) = until("$tag enabled") {
        tagged(tag)?.config?.contains(SemanticsProperties.Disabled) == false && tagged("account_loading") == null
    }

    private fun Screen.submit(email: String, password: String) {
        ready("account_email")
        type("account_email", email)
        type("account_password", password)
        ready("account_submit")
        clickTag("account_submit")
    }

    private fun Screen.verify(code: String) {
        ready("account_code")
        type("account_code", code)
        ready("account_verify")
        clickTag("account_verify")
    }

    private fun Screen.error(message: Int) =
        until("error ${activity.getString(message)}") {
            // The node ids are compared, so the error node itself must be the one showing this
            // text, not just any node on screen.
            tagged("account_error")?.let { it.id == withText(activity.getString(message))?.id } == true
        }

    @Test
    fun registerVerifySignInRestoreAndSignOut() {
        StandIn.start()
        // nanoTime makes the e-mail new on every run, so registration never meets an account left
        // by an earlier run.
        val email = "tsettings${System.nanoTime()}@example.com"
        val password = "correct horse battery staple"
        val screen = start()
        assertTrue(activity.getString(R.string.account_guest_hint) in screen.texts())
        screen.clickTag("settings_account")
        screen.waitForTag("account_screen")
        screen.ready("account_switch")
        screen.clickTag("account_switch")
        // The stand-in "e-mails" the code by printing it.
        val original = System.out
        // Captures standard output while the form is submitted; finally restores it even if a wait
        // fails.
        val out = ByteArrayOutputStream()
        System.setOut(PrintStream(out, true))
        try {
            screen.submit(email, password)
            screen.shows("account_code")
        } finally {
            System.setOut(original)
        }
        // Takes the 32 hex characters printed after this e-mail; !! fails the test if no code was
        // printed.
        val code = Regex("verification code for ${Regex.escape(email)}: ([a-f0-9]{32})").find(out.toString())!!.groupValues[1]
        // A wrong code first, which must show the code error before the real one is accepted.
        screen.verify("0".repeat(32))
        screen.error(R.string.account_code_error)
        screen.verify(code)
        screen.shows("account_verified")
        // A second registration of the same e-mail is refused.
        screen.clickTag("account_switch")
        screen.submit(email, password)
        screen.error(R.string.account_input_error)
        screen.clickTag("account_switch")
        screen.submit(email, "wrong horse battery staple")
        screen.error(R.string.account_credentials_error)
        // The same form, now with the right password, signs in and shows the profile.
        screen.submit(email, password)
        screen.shows("account_profile_email")
        assertTrue(email in screen.texts())
        assertFalse("account_error" in screen.tags())

        // The next start restores the session from storage.
        val next = start()
        next.until("restored e-mail") { email in texts() }
        next.clickTag("settings_account")
        next.shows("account_profile_email")
        assertTrue(email in next.texts())
        next.ready("account_logout")
        next.clickTag("account_logout")
        next.ready("account_email")
        assertFalse(email in next.texts())
        // Signing out deletes the stored session file in noBackupFilesDir.
        assertFalse(File(activity.noBackupFilesDir, "account-session-v1.json").exists())
        // Continuing as a guest leads back to Settings with the guest hint.
        next.clickTag("account_guest")
        next.until("settings") { activity.getString(R.string.account_guest_hint) in texts() }
    }
}
