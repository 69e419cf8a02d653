/*
 * Persists the realtime workspace, model, voice and API key in private SharedPreferences. The key
 * is sealed with AES-GCM under an Android Keystore key that secret creates on first use. save
 * validates everything before writing and encrypts a new key, snapshot decrypts it back into a
 * RealtimeProfile, and clear drops only the sealed key. save, clear and snapshot are synchronized
 * on the instance, so their calls do not interleave.
 */
package com.briveren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the Beijing realtime profile; the API key is encrypted with an Android Keystore key. */
final class RealtimeSettings {
    private static final String ALIAS = "briveren-realtime-v1";
    /**
     * Fixed associated data bound into every seal; decryption fails unless the same bytes are
     * supplied.
     */
    private static final byte[] AAD = "qwen-beijing-realtime-v1".getBytes(StandardCharsets.UTF_8);

    private final SharedPreferences prefs;

    RealtimeSettings(Context context) {
        prefs = context.getSharedPreferences("realtime_v1", Context.MODE_PRIVATE);
    }

    String workspace() {
        return prefs.getString("workspace", "");
    }

    String model() {
        return prefs.getString("model", RealtimeProfile.DEFAULT_MODEL);
    }

    String voice() {
        // The stored voice is passed through RealtimeVoices.compatible for the current model
        // rather than returned raw.
        return RealtimeVoices.compatible(model(), prefs.getString("voice", RealtimeVoices.defaultVoice(model())));
    }

    boolean configured() {
        return !workspace().isEmpty() && !prefs.getString("secret", "").isEmpty();
    }

    synchronized void save(String workspace, String model, String newKey) throws Exception {
        // Reuses the stored voice, run through compatible for the new model.
        save(workspace, model, newKey, RealtimeVoices.compatible(model, voice()));
    }

    synchronized void save(String workspace, String model, String newKey, String voice) throws Exception {
        String validWorkspace = RealtimeProfile.validateWorkspace(workspace);
        String validModel = RealtimeProfile.validateModel(model);
        String key = AiProfile.validateKey(newKey);
        String validVoice = RealtimeVoices.validate(validModel, voice);
        // All validation has already passed at this point, so an invalid field throws before any
        // preference is touched.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("workspace", validWorkspace)
                .putString("model", validModel)
                .putString("voice", validVoice);
        if (!key.isEmpty()) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            cipher.updateAAD(AAD);
            byte[] sealed = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
            // Stored as the Base64 IV, a colon, then the Base64 ciphertext with the GCM tag. The
            // IV is read from the cipher, which chooses it in encrypt mode.
            editor.putString("secret",
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                            + Base64.encodeToString(sealed, Base64.NO_WRAP));
        } else if (!configured()) {
            throw new IOException("请填写用于实时对话的百炼 API Key");
        }
        // commit writes synchronously and returns false on failure, so the caller gets an
        // exception instead of a silently lost save.
        if (!editor.commit()) throw new IOException("配置未保存，请重试");
    }

    synchronized void clear() throws IOException {
        // Workspace, model and voice stay, but configured() turns false because the secret is
        // gone.
        if (!prefs.edit().remove("secret").commit()) throw new IOException("Key 未能移除，请重试");
    }

    synchronized RealtimeProfile snapshot() throws IOException {
        try {
            String encoded = prefs.getString("secret", "");
            if (encoded.isEmpty()) throw new IOException("请先配置实时对话 API Key");
            // A missing colon, bad Base64, a deleted Keystore key or a failed tag check all land
            // in the generic catch below as one IOException. IOExceptions from profile validation
            // pass through unchanged.
            String[] parts = encoded.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(AAD);
            String key = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            return new RealtimeProfile(workspace(), model(), key, voice());
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("实时语音 Key 无法读取，请重新配置");
        }
    }

    private SecretKey secret() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with null before its aliases can be queried.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
}
