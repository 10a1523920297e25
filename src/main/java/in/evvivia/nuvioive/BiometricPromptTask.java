package in.evvivia.nuvioive;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.Executor;

import kotlin.text.StringsKt;

/**
 * Shows a biometric prompt that also allows the device credential. The outcome goes to
 * UnlockResultCallback together with callbackId.
 */
public final class BiometricPromptTask implements Runnable {
    public final NuvioBridge bridge;
    public final String callbackId;
    public final String subtitle;
    public final String title;

    public BiometricPromptTask(NuvioBridge nuvioBridge, String title, String subtitle, String callbackId) {
        this.bridge = nuvioBridge;
        this.title = title;
        this.subtitle = subtitle;
        this.callbackId = callbackId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NuvioBridge nuvioBridge = this.bridge;
        MainActivity mainActivity = nuvioBridge.activity;
        UnlockResultCallback resultCallback = new UnlockResultCallback(nuvioBridge, this.callbackId);
        int sdkInt = Build.VERSION.SDK_INT;
        Executor executor;
        if (sdkInt >= 28) {
            executor = ContextCompat.getMainExecutor(mainActivity);
        } else {
            // Below API 28, callbacks are posted through a Handler on the activity's main looper.
            Handler handler = new Handler(mainActivity.getMainLooper());
            executor = handler::post;
        }
        MainActivity$unlock$prompt$1 promptCallback = new MainActivity$unlock$prompt$1(resultCallback);
        if (executor == null) {
            throw new IllegalArgumentException("Executor must not be null.");
        }
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // The prompt's view model carries the executor and the callback.
        // The view model is fetched under the default key for its class name. Repeated prompts
        // therefore reuse one instance from the activity's store, and each call overwrites its
        // executor and callback.
        BiometricPrompt prompt = new BiometricPrompt(mainActivity, executor, promptCallback);
        String promptTitle = StringsKt.take(this.title, 60);
        String promptSubtitle = StringsKt.take(this.subtitle, 80);
        // An empty title is answered as a failure before any UI is created.
        if (TextUtils.isEmpty(promptTitle)) {
            resultCallback.invoke(Boolean.FALSE, "Title must be set and non-empty.");
            return;
        }
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        boolean allowsDeviceCredential = (authenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0;
        // Negative button text is never supplied. These checks pass only when the authenticator
        // set allows the device credential.
        if (TextUtils.isEmpty(null) && !allowsDeviceCredential) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(null) && allowsDeviceCredential) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(promptTitle)
                .setSubtitle(promptSubtitle).setAllowedAuthenticators(authenticators).build();
        // In these two early-return paths, the failure is only logged and the bridge callback is
        // not called here.
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            return;
        }
        if (fragmentManager.isStateSaved()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().");
            return;
        }
        // The fragment is found by its tag and reused, so repeated prompts do not add a second
        // fragment.
        prompt.authenticate(promptInfo);
    }
}
