/*
 * Keeps the realtime voice settings in a private preferences file: workspace, model and voice in
 * plain text, and the API key encrypted with an AES-GCM key held in the Android keystore.
 * saveConfig validates and normalizes its input, encrypts a new key through getOrCreateKey and
 * commits every field through one editor. loadConfig decrypts the key and returns all four values
 * in an AppHub. Both methods use the same additional authenticated data and are synchronized on
 * the instance, and other code that edits prefs directly locks this same object.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.ui.compat.ApiConfig;

public final class RealtimeConfig {
    /**
     * Passed to updateAAD on both encryption and decryption, so changing these bytes makes every
     * stored secret fail authentication, which loadConfig reports as an unreadable key.
     */
    public static final byte[] aadBytes = "qwen-beijing-realtime-v1".getBytes(StandardCharsets.UTF_8);

    public final SharedPreferences prefs;

    public RealtimeConfig(Context context) {
        prefs = context.getSharedPreferences("realtime_v1", Context.MODE_PRIVATE);
    }

    /**
     * Generates the AES key under its alias only on the first call, restricted to GCM with no
     * padding, and then always returns the key read back from the keystore.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before containsAlias or getKey can be called.
        keyStore.load(null);
        if (!keyStore.containsAlias("briveren-realtime-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("briveren-realtime-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("briveren-realtime-v1", null);
    }

    /**
     * Checks only that both stored strings are non-empty, not that the secret decrypts.
     */
    public final boolean hasCredentials() {
        return !prefs.getString("workspace", "").isEmpty() && !prefs.getString("secret", "").isEmpty();
    }

    public final synchronized void saveConfig(String workspace, String model, String secret, String voice)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String space = AppHub.normalizeSpaceId(workspace);
        String realtimeModel = ApiConfig.normalizeModel(model);
        // The check runs on the normalized name and accepts either version, either size and an
        // optional suffix made of digits and dashes; anything else stops the save before any field
        // is written.
        if (!realtimeModel.matches("qwen3\\.(?:8|5)-omni-(?:flash|plus)-realtime(?:-[0-9-]+)?")) {
            throw new IOException("请使用千问 Omni Realtime 实时语音模型");
        }
        String key = ApiConfig.normalizeApiKey(secret);
        // Models other than qwen3.8 take the first 16 voices plus Ethan
        String[] voices;
        if (realtimeModel.startsWith("qwen3.8-")) {
            voices = UiHelper.voiceNames.clone();
        } else {
            voices = Arrays.copyOf(UiHelper.voiceNames, 17);
            // The write into slot 16 only touches the copy, so UiHelper.voiceNames is never
            // modified.
            voices[16] = "Ethan";
        }
        // A null voice, or one missing from the list for this model, is rejected before the editor
        // is created.
        if (voice == null || Arrays.asList(voices).indexOf(voice) < 0) {
            throw new IOException("请选择当前实时模型支持的音色");
        }
        // All fields are staged in one editor and committed only at the end, so a failure during
        // encryption leaves the stored values unchanged.
        SharedPreferences.Editor editor = prefs.edit().putString("workspace", space)
                .putString("model", realtimeModel).putString("voice", voice);
        // An empty key keeps the secret already stored, which is allowed only if hasCredentials is
        // true; that check reads the stored workspace, not the one being saved.
        if (!key.isEmpty()) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Each encryption draws a new IV from the cipher; it is read back with getIV and
            // stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(aadBytes);
            // Stored as base64(iv):base64(ciphertext)
            editor.putString("secret", android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP)
                    + ":" + android.util.Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)),
                    android.util.Base64.NO_WRAP));
        } else if (!hasCredentials()) {
            throw new IOException("请填写用于实时对话的百炼 API Key");
        }
        // commit writes synchronously and returns false on failure, which becomes an IOException.
        if (!editor.commit()) throw new IOException("配置未保存，请重试");
    }

    /**
     * Any failure other than this method's own IOExceptions, such as a malformed stored string, a
     * keystore error or a failed tag check, becomes a single IOException asking the user to
     * configure again.
     */
    public final synchronized AppHub loadConfig() throws IOException {
        try {
            String secret = prefs.getString("secret", "");
            if (secret.isEmpty()) throw new IOException("请先配置实时对话 API Key");
            // Base64 output contains no colon, so the split is unambiguous; a value without a
            // colon gives one part, and reading parts[1] then throws, which the generic catch
            // turns into the reconfigure message.
            String[] parts = secret.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from the first part of the stored string, with a 128-bit tag length.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                    new GCMParameterSpec(128, android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP)));
            cipher.updateAAD(aadBytes);
            String workspace = prefs.getString("workspace", "");
            String model = prefs.getString("model", "qwen3.8-omni-flash-realtime");
            String key = new String(cipher.doFinal(android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            // Both the default voice and the fallback depend on the model: a qwen3.8 model gets
            // Tina, any other model Ethan, so a stored voice that the stored model does not
            // support is never returned.
            String voice = prefs.getString("voice", model != null && model.startsWith("qwen3.8-") ? "Tina" : "Ethan");
            String[] available;
            if (model != null && model.startsWith("qwen3.8-")) {
                available = UiHelper.voiceNames.clone();
            } else {
                available = Arrays.copyOf(UiHelper.voiceNames, 17);
                available[16] = "Ethan";
            }
            if (Arrays.asList(available).indexOf(voice) < 0) {
                voice = model != null && model.startsWith("qwen3.8-") ? "Tina" : "Ethan";
            }
            return new AppHub(workspace, model, key, voice);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("实时语音 Key 无法读取，请重新配置");
        }
    }
}
