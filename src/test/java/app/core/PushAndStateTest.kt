/*
 * Tests MultiHandler in several roles, each picked by its constructor arguments: writing a push
 * alias status as JSON, keeping a registration token, passing on a failed biometric attempt,
 * resetting fingerprint help text, tracking checked items and building a map snapshot. Where
 * MultiHandler posts work to the main looper, the test idles that looper through Robolectric's
 * shadow before it checks the effects.
 */
package app.core

import android.app.Activity
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.widget.TextView
import biometric.AuthFragment
import biometric.StatusDialog
import collection.CollectionSupport
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import push.PushState
import selection.SelectionTracker
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushAndStateTest {
    /**
     * setup() runs the activity through its lifecycle, so it can host fragments and create views.
     * JUnit makes a new test instance for each method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun serializeWritesStatusAndAlias() {
        val status = SubAliasStatus().apply { code = "200"; message = "ok"; pushId = "p1"; alias = "a1" }
        val handler = MultiHandler(status, 0)
        val json = JSONObject(handler.serialize()!!)
        assertEquals(listOf("200", "ok", "p1", "a1"), listOf("code", "message", "push_id", "alias").map(json::getString))
        assertSame(status, handler.getStatus())
        assertEquals("sub_alias_status", handler.getStatusKey())
        // An empty push id drops the push_id key from the next serialization.
        status.pushId = ""
        assertFalse(JSONObject(handler.serialize()!!).has("push_id"))
    }

    @Test
    fun registrationStoresTokenOnSuccessOnly() {
        // getInstance returns a shared handler, and the token is kept in the static PushState. A
        // failure that follows a success must leave the stored token unchanged.
        MultiHandler.getInstance().onSuccess("tok")
        MultiHandler.getInstance().onFailure("1", "refused")
        assertEquals("tok", PushState.deviceToken)
    }

    @Test
    fun failedAttemptReachesAwaitingClient() {
        val fragment = AuthFragment()
        activity.fragmentManager.beginTransaction().add(fragment, "auth").commitNow()
        val help = TextView(activity)
        fragment.fingerprintDialog = StatusDialog(help, "Touch the sensor")
        var failures = 0
        fragment.viewModel.clientCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationFailed() { failures++ }
        }
        val observer = MultiHandler(fragment, 18)
        observer.onChanged(false)
        assertEquals("", help.text.toString())
        // While a result is awaited, true shows the failure text and calls the client once.
        // failurePending is reset to false once the posted work has run.
        fragment.viewModel.awaitingResult = true
        observer.onChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Not recognized", help.text.toString())
        assertEquals(1, failures)
        assertEquals(false, fragment.viewModel.failurePending!!.value)
        // When no result is awaited, the same true value no longer reaches the client, so the
        // count stays at 1.
        fragment.viewModel.awaitingResult = false
        observer.onChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, failures)
    }

    @Test
    fun helpTextResetsTwoSecondsAfterLastMessage() {
        val help = TextView(activity)
        val observer = MultiHandler(StatusDialog(help, "Touch the sensor"), 0)
        observer.onChanged("Move a little")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        observer.onChanged("Hold still")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("Hold still", help.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Touch the sensor", help.text.toString())
    }

    @Test
    fun selectionAndSnapshot() {
        // Unchecking item 4, which was never checked, leaves only 3 in the checked ids.
        val selection = MultiHandler(8)
        selection.setItemChecked(3, true)
        selection.setItemChecked(4, false)
        assertEquals(setOf(3), (selection.target as SelectionTracker).checkedIds)
        // The snapshot keeps the given entries. An empty map makes buildResult throw
        // IllegalArgumentException.
        val snapshot = MultiHandler(CollectionSupport(mapOf("a" to 1)), 0).buildResult()
        assertEquals(mapOf("a" to 1), snapshot.map)
        assertThrows(IllegalArgumentException::class.java) { MultiHandler(CollectionSupport(emptyMap()), 0).buildResult() }
    }
}
