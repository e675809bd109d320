/*
 * AuthFragment holds its AuthViewModel and an optional StatusDialog, and a non-null dialog means
 * the fingerprint dialog is in use. Error text goes to MultiHandler together with that dialog.
 * ClientCallbackTask forwards a failed attempt to the client's callback. StatusDialog's resetTask
 * puts the default help text back and can be posted on its main-looper handler.
 */
package biometric

import android.app.Fragment
import android.hardware.biometrics.BiometricPrompt
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.core.MultiHandler
import java.util.concurrent.Executor

/**
 * Runs an authentication; with a fingerprint dialog its messages show there.
 */
class AuthFragment : Fragment() {
    val viewModel = AuthViewModel()
    var fingerprintDialog: StatusDialog? = null

    fun isUsingFingerprintDialog() = fingerprintDialog != null

    fun showErrorText(text: CharSequence) {
        MultiHandler(fingerprintDialog, 0).onChanged(text)
    }
}

/**
 * The state of an authentication and the client it reports to.
 */
class AuthViewModel {
    var awaitingResult = false
    var clientExecutor: Executor? = null
    var clientCallback: BiometricPrompt.AuthenticationCallback? = null
    var failurePending: MutableLiveData<Boolean>? = null

    companion object {
        fun <T> updateValue(liveData: MutableLiveData<T>?, value: T) {
            // LiveData's setValue may only run on the main thread, so other threads post the value
            // instead, and a read right after the post can still see the old value.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // A null liveData throws NullPointerException on either branch.
                liveData!!.value = value
            } else {
                liveData!!.postValue(value)
            }
        }
    }
}

/**
 * Tells the fragment's client of a result; type 0 is a failed attempt.
 */
class ClientCallbackTask(private val fragment: AuthFragment, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            // Other types do nothing, and a null client callback is skipped.
            0 -> fragment.viewModel.clientCallback?.onAuthenticationFailed()
        }
    }
}

/**
 * The fingerprint dialog's help text, put back to the default by [resetTask].
 */
class StatusDialog(val helpText: TextView?, defaultHelp: CharSequence) {
    val messageHandler = Handler(Looper.getMainLooper())
    /**
     * Captures defaultHelp at construction; when helpText is null, the reset does nothing.
     */
    val resetTask = Runnable { helpText?.text = defaultHelp }
}
