/*
 * Shows an AndroidX BiometricPrompt that accepts strong biometrics or the device credential, and
 * reports the result through onResult. authenticate resets the counter and calls showPrompt, which
 * builds a fresh prompt on the main executor each time it runs. Failed matches and errors other
 * than a user cancel raise attemptCount and show the prompt again until the count passes
 * maxAttempts.
 */
package info.altezo.gac.mobile

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Every outcome, success included, is reported through onResult with SUCCESS, ERROR, MAX_ATTEMPTS
 * or a BiometricPrompt error code.
 */
open class BiometricAuthenticator {
    /**
     * Counts failures since the last authenticate. The prompt is shown again while the count is at
     * most maxAttempts, so with maxAttempts 3 the fourth failure reports MAX_ATTEMPTS.
     */
    var attemptCount: Int = 0
    val maxAttempts: Int
    private var context: FragmentActivity? = null
    /**
     * Holds the most recently built prompt, so cancelAuthentication reaches the prompt now on
     * screen.
     */
    var prompt: BiometricPrompt? = null
        private set

    constructor(maxAttempts: Int, context: FragmentActivity?) {
        this.maxAttempts = maxAttempts
        this.context = context
    }

    fun authenticate() {
        attemptCount = 0
        if (context == null) {
            onResult(ERROR)
            return
        }
        showPrompt()
    }

    private fun showPrompt() {
        val c = context ?: return
        val info: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login")
                .setSubtitle("Log in using your biometric credential")
                .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
        val executor: Executor = ContextCompat.getMainExecutor(c)
        BiometricPrompt(c, executor, object: BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // A user cancel is passed through with its own error code, is not counted, and
                // does not show the prompt again.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    onResult(errorCode)
                    return
                }
                attemptCount++
                if (attemptCount > maxAttempts) {
                    onResult(MAX_ATTEMPTS)
                    prompt?.cancelAuthentication()
                    return
                }
                showPrompt()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                attemptCount++
                if (attemptCount > maxAttempts) {
                    onResult(MAX_ATTEMPTS)
                    prompt?.cancelAuthentication()
                    return
                }
                showPrompt()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onResult(SUCCESS)
            }
        }).also { prompt = it }.authenticate(info)
    }

    /**
     * The base version throws, so a caller has to subclass and override this to receive any
     * result.
     */
    open fun onResult(code: Int) {
        // Override and catch stuff
        throw NullPointerException();
    }

    companion object {
        /**
         * These are negative so they stay apart from the BiometricPrompt error code passed through
         * on cancel.
         */
        const val SUCCESS = -3000
        const val ERROR = -1000
        const val MAX_ATTEMPTS = -2000
    }
}
