/*
 * Biometric prompt callback that turns the prompt's two final outcomes into one (Boolean, String)
 * call on the stored callback: an error gives false with the prompt's message text, and success
 * gives true with an empty string. Failed attempts that leave the prompt open fall to the base
 * class.
 */
package in.evvivia.nuvioive;

import androidx.biometric.BiometricPrompt;

import kotlin.jvm.functions.Function2;

public final class MainActivity$unlock$prompt$1 extends BiometricPrompt.AuthenticationCallback {
    /**
     * This must be an UnlockResultCallback; any other type makes both overrides throw
     * ClassCastException.
     */
    public final Function2 callback;

    public MainActivity$unlock$prompt$1(Function2 callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        ((UnlockResultCallback) this.callback).invoke(Boolean.FALSE, message.toString());
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        ((UnlockResultCallback) this.callback).invoke(Boolean.TRUE, "");
    }
}
