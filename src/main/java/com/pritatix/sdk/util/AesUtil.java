/*
 * Encrypts and decrypts strings with AES-GCM under a key hashed from a passphrase, putting the
 * random IV in front of the ciphertext and Base64-encoding the whole. The public pair uses the
 * class key, and the package-private pair takes any passphrase (DesUtil calls these). Both
 * directions derive the key through keyOf, so encryption and decryption must use the same
 * passphrase, or decryption yields null.
 */
package com.pritatix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地数据加密：AES-256-GCM，密钥为 SHA-256(key)，输出 Base64(12 字节随机 IV + 密文)。
 * 同一明文每次加密结果不同，比较时先解密。失败时返回 null，空串原样返回。
 */
public class AesUtil {
    /**
     * Passphrase behind the one-argument methods; changing it leaves already stored ciphertext
     * undecryptable.
     */
    private static final String KEY = "REPLACE_WITH_AES_KEY";
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * One shared generator supplies a fresh IV on every call, since GCM must not reuse an IV under
     * the same key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text) {
        return encrypt(text, KEY);
    }

    public static String decrypt(String text) {
        return decrypt(text, KEY);
    }

    static String encrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            // Cipher objects hold per-operation state, so each call builds its own.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV, then ciphertext with the 16-byte tag at its end: "abc" gives 12 + 3 +
            // 16 = 31 bytes, which is 44 Base64 characters.
            byte[] out = new byte[IV_LEN + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(enc, 0, out, IV_LEN, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "encrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    static String decrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] in = Base64.getDecoder().decode(text.trim());
            // Input no longer than the IV cannot hold any ciphertext.
            if (in.length <= IV_LEN) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LEN));
            // A wrong key, altered bytes or bad Base64 throws here or above, and the catch turns
            // each of these into null.
            byte[] dec = cipher.doFinal(in, IV_LEN, in.length - IV_LEN);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "decrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static SecretKeySpec keyOf(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so a passphrase of any length gives an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
