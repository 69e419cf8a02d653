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

/**
 * Stores the selected AI provider and, per provider, its model and API key. Keys are encrypted with
 * an Android Keystore key of their own, apart from the realtime one. The Qwen key also serves
 * speech recognition and Qwen TTS.
 */
public final class SecureAiSettings {
    private static final String ALIAS = "briveren-ai-v1";
    /** Binds each ciphertext to this purpose, as RealtimeSettings does for its own key. */
    private static final byte[] AAD = "briveren-ai-translation-v1".getBytes(StandardCharsets.UTF_8);

    private final SharedPreferences prefs;

    SecureAiSettings(Context context) {
        prefs = context.getSharedPreferences("ai_translation_v1", Context.MODE_PRIVATE);
    }

    AiProvider selected() {
        return AiProvider.fromId(prefs.getString("provider", AiProvider.QWEN.id));
    }

    String model(AiProvider p) {
        return prefs.getString(p.id + ".model", p.defaultModel);
    }

    boolean hasKey(AiProvider p) {
        // Only checks that a ciphertext is stored; it is not decrypted here.
        return !prefs.getString(p.id + ".secret", "").isEmpty();
    }

    /** Saves p's model and key and selects p. A blank key keeps the stored one, if any. */
    synchronized void save(AiProvider p, String model, String key) throws Exception {
        write(p, model, key, true);
    }

    /** Saves the Qwen key for speech and TTS, keeping Qwen's model and the selected provider. */
    synchronized void saveSpeechKey(String key) throws Exception {
        if (AiProfile.validateKey(key).isEmpty() && !hasKey(AiProvider.QWEN)) throw new IOException("请填写千问语音 API Key");
        write(AiProvider.QWEN, model(AiProvider.QWEN), key, false);
    }

    synchronized void clear(AiProvider p) throws IOException {
        if (!prefs.edit().remove(p.id + ".secret").commit()) throw new IOException("Key 未能移除，请重试");
    }

    AiProfile snapshot() throws Exception {
        return snapshot(selected());
    }

    synchronized AiProfile snapshot(AiProvider p) throws IOException {
        String encoded = prefs.getString(p.id + ".secret", "");
        if (encoded.isEmpty()) return new AiProfile(p, model(p), "");
        try {
            String[] parts = encoded.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(AAD);
            String key = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            return new AiProfile(p, model(p), key);
        } catch (Exception error) {
            throw new IOException(p.label + " 的 Key 无法读取，请重新保存配置");
        }
    }

    String summary() {
        AiProvider p = selected();
        return hasKey(p) ? "当前使用 " + p.label + " · " + model(p) : "未配置 Key · 使用 MyMemory 免费翻译";
    }

    private void write(AiProvider p, String model, String newKey, boolean select) throws Exception {
        String validModel = AiProfile.validateModel(model);
        String key = AiProfile.validateKey(newKey);
        SharedPreferences.Editor editor = prefs.edit().putString(p.id + ".model", validModel);
        if (select) editor.putString("provider", p.id);
        if (!key.isEmpty()) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            cipher.updateAAD(AAD);
            byte[] sealed = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
            editor.putString(p.id + ".secret", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(sealed, Base64.NO_WRAP));
        }
        if (!editor.commit()) throw new IOException("配置未保存，请重试");
    }

    private SecretKey secret() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
}
