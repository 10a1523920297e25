package in.evvivia.nuvioive;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.W_2;
import androidx.lifecycle.Y_2;

import d0.G_2;
import d0.r_2;

import java.util.concurrent.Executor;

import q.t_2;

/**
 * Shows a biometric prompt that also allows the device credential. The outcome goes to
 * NuvioBridge$unlock$1$1 together with callbackId.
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
        NuvioBridge$unlock$1$1 nuvioBridge$unlock$1$1 = new NuvioBridge$unlock$1$1(nuvioBridge, this.callbackId);
        int sdkInt = Build.VERSION.SDK_INT;
        Executor executor;
        if (sdkInt >= 28) {
            executor = E.d_2.a(mainActivity);
        } else {
            // Below API 28, callbacks are posted through a Handler on the activity's main looper.
            Handler handler = new Handler(mainActivity.getMainLooper());
            executor = new M.e_2(0, handler);
        }
        MainActivity$unlock$prompt$1 promptCallback = new MainActivity$unlock$prompt$1(nuvioBridge$unlock$1$1);
        if (executor == null) {
            throw new IllegalArgumentException("Executor must not be null.");
        }
        G_2 fragmentManager = ((r_2) mainActivity.D_3.k).m;
        // The prompt's view model carries the executor and the callback.
        Y_2 store = mainActivity.d();
        W_2 factory = mainActivity.i();
        h0.c_2 defaultCreationExtras = mainActivity.c();
        x2.h_2.e("factory", factory);
        M0.i_2 provider = new M0.i_2(store, factory, defaultCreationExtras);
        x2.d_2 modelClass = x2.l_2.a(t_2.class);
        String canonicalName = modelClass.b();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The view model is fetched under the default key for its class name. Repeated prompts
        // therefore reuse one instance from the activity's store, and each call overwrites its
        // executor and callback.
        t_2 viewModel = (t_2) provider.n(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName));
        viewModel.b = executor;
        viewModel.c = promptCallback;
        String promptTitle = E2.e_2.g0(60, this.title);
        String promptSubtitle = E2.e_2.g0(80, this.subtitle);
        // An empty title throws before any UI is created.
        if (TextUtils.isEmpty(promptTitle)) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // 33023: BIOMETRIC_WEAK | DEVICE_CREDENTIAL
        if (!a.a_2.l(33023)) {
            throw new IllegalArgumentException(D0.n_2.n(sdkInt, "Authenticator combination is unsupported on API ", ": BIOMETRIC_WEAK | DEVICE_CREDENTIAL"));
        }
        boolean allowsDeviceCredential = a.a_2.i(33023);
        // Negative button text is never supplied. These checks pass only when the authenticator
        // set allows the device credential.
        if (TextUtils.isEmpty(null) && !allowsDeviceCredential) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(null) && allowsDeviceCredential) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }
        M0.c_2 promptInfo = new M0.c_2(promptTitle, promptSubtitle);
        // In this early-return path and the next two, the failure is only logged and the bridge
        // callback is not called here.
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            return;
        }
        if (fragmentManager.M()) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().");
            return;
        }
        q.m_2 biometricFragment = (q.m_2) fragmentManager.B("androidx.biometric.BiometricFragment");
        // The fragment is found by its tag and reused, so repeated prompts do not add a second
        // fragment.
        if (biometricFragment == null) {
            biometricFragment = new q.m_2();
            d0.a_2 transaction = new d0.a_2(fragmentManager);
            transaction.e(0, biometricFragment, "androidx.biometric.BiometricFragment", 1);
            transaction.d(true);
            fragmentManager.y(true);
            fragmentManager.C();
        }
        i.i_2 hostActivity = biometricFragment.g();
        if (hostActivity == null) {
            Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
            return;
        }
        t_2 fragmentViewModel = biometricFragment.d0;
        fragmentViewModel.d = promptInfo;
        fragmentViewModel.e = null;
        if (biometricFragment.N()) {
            biometricFragment.d0.i = biometricFragment.l(2131820591);
        } else {
            biometricFragment.d0.i = null;
        }
        if (biometricFragment.N() && new M0.m_2(new C0.f(hostActivity, 3)).p(255) != 0) {
            biometricFragment.d0.l = true;
            biometricFragment.P();
            return;
        }
        if (biometricFragment.d0.n) {
            // When d0.n is set, the start is delayed by 600 ms instead of happening now.
            biometricFragment.c0.postDelayed(new q.l_2(biometricFragment), 600L);
            return;
        }
        biometricFragment.U();
    }
}
