/*
 * Stand-in for the framework's security utility: module keys for encryption at rest. A module's
 * key is SHA-256 of the master key (system property itom.ear.masterKey) and the module name;
 * there is no key without the master key. Text is encrypted with AES-GCM and given as Base64
 * of the random 12-byte IV followed by the cipher text.
 */
package com.adventnet.me.itom.framework;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {

    public static final String MASTER_KEY_PROPERTY = "itom.ear.masterKey";
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The module's key as Base64, or null when the master key is not set.
     */
    public String getModuleSpecificEARKey(String module) throws GeneralSecurityException {
        String masterKey = System.getProperty(MASTER_KEY_PROPERTY);
        if (masterKey == null || masterKey.isEmpty()) {
            return null;
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest((masterKey + ":" + module).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(key);
    }

    public String encryptWithKey(String key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Fails when the text was encrypted with another key or was changed.
     */
    public String decryptWithKey(String key, String text) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(text);
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
