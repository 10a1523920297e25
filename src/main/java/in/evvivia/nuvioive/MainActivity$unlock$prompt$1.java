package in.evvivia.nuvioive;

import androidx.biometric.BiometricPrompt;

import kotlin.jvm.functions.Function2;

public final class MainActivity$unlock$prompt$1 extends BiometricPrompt.AuthenticationCallback {
    /**
     * This must be a NuvioBridge$unlock$1$1; any other type makes both overrides throw
     * ClassCastException.
     */
    public final Function2 callback;

    public MainActivity$unlock$prompt$1(Function2 callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        ((NuvioBridge$unlock$1$1) this.callback).invoke(Boolean.FALSE, message.toString());
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        ((NuvioBridge$unlock$1$1) this.callback).invoke(Boolean.TRUE, "");
    }
}
