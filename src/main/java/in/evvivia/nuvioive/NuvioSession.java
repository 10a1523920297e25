/*
 * Holds the signed-in account in an encrypted SharedPreferences file, "nuvio_session", created
 * lazily and cached in the volatile store field. create makes sure an Android Keystore AES key
 * exists under a fixed alias, then opens the encrypted file with it. getPrefs builds the store
 * once, with a double check under a lock. If opening fails it deletes the file and tries once
 * more, leaving store null on a second failure so a later call retries. getAccount and save read
 * and write the five account fields through that store.
 */
package in.evvivia.nuvioive;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import androidx.security.crypto.EncryptedSharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class NuvioSession {

    public static final NuvioSession INSTANCE = new NuvioSession();

    public static volatile SharedPreferences store;

    /** Guards the master key check; the library keeps its own lock private. */
    private static final Object KEY_LOCK = new Object();

    /**
     * Builds the encrypted store over the "nuvio_session" preferences. It uses one AES-256 GCM
     * keystore key for both encrypt and decrypt, and that key wraps both keysets.
     * Names are encrypted with AES256_SIV, which is deterministic: the same name always gives the
     * same stored key, so lookups work. Values use AES256_GCM.
     */
    public static SharedPreferences create(Context context) throws IOException, GeneralSecurityException {
        context.getApplicationContext();
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("_androidx_security_master_key_",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256);
        KeyGenParameterSpec keyGenParameterSpec = builder.build();
        // The following checks require a 256-bit, GCM, NoPadding, encrypt-plus-decrypt spec. Each
        // one throws IllegalArgumentException naming the wanted and the found value.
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
        if (keyGenParameterSpec.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) {
            String message = "invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keyGenParameterSpec.getPurposes();
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keyGenParameterSpec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
            String message = "invalid padding mode, want NoPadding got " + Arrays.toString(keyGenParameterSpec.getEncryptionPaddings());
            throw new IllegalArgumentException(message);
        }
        // Keys that need user authentication on every single use are refused. This spec does not
        // request user authentication, so the check passes.
        if (keyGenParameterSpec.isUserAuthenticationRequired() && keyGenParameterSpec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        // The alias check and key generation run under KEY_LOCK so that two threads do not both
        // generate a key for the same alias.
        synchronized (KEY_LOCK) {
            String masterAlias = keyGenParameterSpec.getKeystoreAlias();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before containsAlias can be called, and
            // it takes a null parameter.
            keyStore.load(null);
            if (!keyStore.containsAlias(masterAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(keyGenParameterSpec);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    // ProviderException is unchecked, so wrapping it lets callers see it as the
                    // GeneralSecurityException that create declares.
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
        }
        String keystoreAlias = keyGenParameterSpec.getKeystoreAlias();
        Context applicationContext = context.getApplicationContext();
        return EncryptedSharedPreferences.create("nuvio_session", keystoreAlias, applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Returns null unless origin, token and user are all stored. A missing timezone or role
     * becomes "".
     */
    public static NuvioAccount getAccount(Context ctx) {
        SharedPreferences preferences = getPrefs(ctx);
        if (preferences != null) {
            SharedPreferences encrypted = preferences;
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

    public static SharedPreferences getPrefs(Context context) {
        // The fast path reads the volatile field without locking. The second read under the lock
        // stops two threads from both building the store.
        SharedPreferences current = store;
        if (current != null) {
            return current;
        }
        Context applicationContext = context.getApplicationContext();
        SharedPreferences existing;
        synchronized (INSTANCE) {
            existing = store;
            if (existing == null) {
                SharedPreferences created;
                try {
                    created = create(applicationContext);
                } catch (Exception e) {
                    Log.w("NuvioNotify", "the session store could not be read, starting over (" + e.getClass().getSimpleName() + ")");
                    // A file that cannot be opened is deleted before the retry, so the saved
                    // session in it is lost.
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

    public final void save(Context context, NuvioAccount account) {
        String user = account.userId;
        String origin = account.origin;
        SharedPreferences preferences = getPrefs(context);
        if (preferences == null) {
            return;
        }
        NuvioAccount previous = getAccount(context);
        // commit writes synchronously, so a getAccount right after save sees the new values.
        preferences.edit().putString("origin", origin).putString("token", account.token).putString("user", user)
                .putString("timezone", account.timezone).putString("role", account.role).commit();
        if (previous != null && previous.userId.equals(user)) {
            Intrinsics.areEqual(previous.origin, origin);
        }
    }
}
