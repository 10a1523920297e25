package in.evvivia.nuvioive;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import h2.F_2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import n.h1_2;

public final class NuvioSession {

    public static final NuvioSession INSTANCE = new NuvioSession();

    public static volatile s0.b_2 store;

    /**
     * Builds the encrypted store over the "nuvio_session" preferences. It uses one AES-256 GCM
     * keystore key for both encrypt and decrypt (purposes 3), and that key wraps both keysets.
     * Names are encrypted with AES256_SIV, which is deterministic: the same name always gives the
     * same stored key, so lookups work. Values use AES256_GCM.
     */
    public static s0.b_2 create(Context context) throws IOException, GeneralSecurityException {
        context.getApplicationContext();
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3);
        builder.setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256);
        KeyGenParameterSpec keyGenParameterSpec = builder.build();
        if (keyGenParameterSpec == null) {
            throw new NullPointerException("KeyGenParameterSpec was null after build() check");
        }
        if (keyGenParameterSpec.getKeySize() != 256) {
            String message = "invalid key size, want 256 bits got " + keyGenParameterSpec.getKeySize() + " bits";
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keyGenParameterSpec.getBlockModes(), new String[]{"GCM"})) {
            String message = "invalid block mode, want GCM got " + Arrays.toString(keyGenParameterSpec.getBlockModes());
            throw new IllegalArgumentException(message);
        }
        if (keyGenParameterSpec.getPurposes() != 3) {
            String message = "invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keyGenParameterSpec.getPurposes();
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keyGenParameterSpec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
            String message = "invalid padding mode, want NoPadding got " + Arrays.toString(keyGenParameterSpec.getEncryptionPaddings());
            throw new IllegalArgumentException(message);
        }
        if (keyGenParameterSpec.isUserAuthenticationRequired() && keyGenParameterSpec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        // The alias check and key generation run under one lock, so concurrent callers cannot both
        // generate a key. An existing key is reused and never replaced.
        synchronized (s0.c_2.a) {
            String masterAlias = keyGenParameterSpec.getKeystoreAlias();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded, with a null parameter, before containsAlias can be
            // called.
            keyStore.load(null);
            if (!keyStore.containsAlias(masterAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(keyGenParameterSpec);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
        }
        String keystoreAlias = keyGenParameterSpec.getKeystoreAlias();
        // Reading the field loads and initializes its class.
        int configLoaded = a2.a_2.a;
        V1.n_2.g(a2.c_2.b);
        if (!Z1.a_2.a()) {
            W1.f[] keyFormats = {new W1.f(V1.c_2.class, 9)};
            V1.n_2.e(new W1.h_2(F_2.class, keyFormats, 8), true);
        }
        W1.a_2.a();
        Context applicationContext = context.getApplicationContext();
        h1_2 keyBuilder = new h1_2();
        keyBuilder.f = V1.b_2.a("AES256_SIV");
        if (applicationContext == null) {
            throw new IllegalArgumentException("need an Android context");
        }
        keyBuilder.a = applicationContext;
        keyBuilder.b = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
        keyBuilder.c = "nuvio_session";
        String keyUri = "android-keystore://".concat(keystoreAlias);
        if (!keyUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        keyBuilder.d = keyUri;
        b2.a_2 keyManager = keyBuilder.b();
        M0.m_2 keyHandle;
        synchronized (keyManager) {
            keyHandle = keyManager.a.c();
        }
        h1_2 valueBuilder = new h1_2();
        valueBuilder.f = V1.b_2.a("AES256_GCM");
        valueBuilder.a = applicationContext;
        valueBuilder.b = "__androidx_security_crypto_encrypted_prefs_value_keyset__";
        valueBuilder.c = "nuvio_session";
        String valueUri = "android-keystore://".concat(keystoreAlias);
        if (!valueUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        valueBuilder.d = valueUri;
        b2.a_2 valueManager = valueBuilder.b();
        M0.m_2 valueHandle;
        synchronized (valueManager) {
            valueHandle = valueManager.a.c();
        }
        V1.c_2 keyCipher = (V1.c_2) keyHandle.B(V1.c_2.class);
        V1.a_2 valueCipher = (V1.a_2) valueHandle.B(V1.a_2.class);
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("nuvio_session", 0);
        return new s0.b_2(sharedPreferences, valueCipher, keyCipher);
    }

    /**
     * Returns null unless origin, token and user are all stored. A missing timezone or role
     * becomes "".
     */
    public final NuvioAccount account(Context ctx) {
        SharedPreferences preferences = prefs(ctx);
        if (preferences != null) {
            s0.b_2 encrypted = (s0.b_2) preferences;
            String origin = encrypted.getString("origin", null);
            if (origin != null) {
                String token = encrypted.getString("token", null);
                if (token != null) {
                    String user = encrypted.getString("user", null);
                    if (user != null) {
                        String timezone = encrypted.getString("timezone", "");
                        if (timezone == null) {
                            timezone = "";
                        }
                        String role = encrypted.getString("role", "");
                        return new NuvioAccount(origin, token, user, timezone, role != null ? role : "");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Double-checked creation on the volatile store field. If the store cannot be opened, the
     * preferences file is deleted, which loses the stored session, and creation is tried once
     * more. If that also fails, null is returned. store stays null, so the next call tries again.
     */
    public final SharedPreferences prefs(Context context) {
        s0.b_2 current = store;
        if (current != null) {
            return current;
        }
        Context applicationContext = context.getApplicationContext();
        s0.b_2 existing;
        synchronized (this) {
            existing = store;
            if (existing == null) {
                s0.b_2 created;
                try {
                    created = create(applicationContext);
                } catch (Exception e) {
                    Log.w("NuvioNotify", "the session store could not be read, starting over (" + e.getClass().getSimpleName() + ")");
                    applicationContext.deleteSharedPreferences("nuvio_session");
                    created = null;
                    try {
                        created = create(applicationContext);
                    } catch (Exception retryError) {
                        // The store stays unavailable.
                    }
                }
                store = created;
                return created;
            }
        }
        return existing;
    }

    /**
     * Does nothing while the store is unavailable. commit writes synchronously before returning.
     */
    public final void save(Context context, NuvioAccount account) {
        String user = account.user;
        String origin = account.origin;
        SharedPreferences preferences = prefs(context);
        if (preferences == null) {
            return;
        }
        NuvioAccount previous = account(context);
        ((s0.b_2) preferences).edit().putString("origin", origin).putString("token", account.token).putString("user", user)
                .putString("timezone", account.timezone).putString("role", account.role).commit();
        if (previous != null && previous.user.equals(user)) {
            x2.h_2.a(previous.origin, origin);
        }
    }
}
