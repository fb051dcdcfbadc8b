/*
 * Provides static AES encryption with a caller-supplied Base64 key and SHA-1 hashing, and both
 * return Base64 text without line breaks. One digest and one encryption cipher are created when
 * the class loads, and every call shares them. encryptAes re-initialises the shared cipher with
 * the given key on each call.
 */
package com.elnerio.android.lib.cardsupport;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class offers basic symmetric encryption and hashing.
 *
 */
public final class CryptoUtils
{
    /** AES key generator. */
    private static KeyGenerator keyGenerator;
    
    /** SHA-1 message digest. */
    private static MessageDigest digest;
    
    /** Encryption cipher engine. */
    private static Cipher encryptCipher;
    
    /** Decryption cipher engine. */
    private static Cipher decryptCipher;

    static
    {
        try
        {
            keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);

            digest = MessageDigest.getInstance("SHA-1");

            encryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
            decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            // If an algorithm is missing, class initialisation fails, so no method of this class
            // can be used on that platform.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypt a string and return the base64 encoded bytes.
     * @param message The message to encrypt.
     * @param key The key to encrypt with.
     * @return The encrypted message.
     */
    public static String encryptAes(String message, String key) throws PaymentException
    {
        try
        {
            byte[] rawMessage = message.getBytes("UTF-8");
            final int outputSize = 16;
            // The cipher adds no padding, so the UTF-8 bytes are zero-padded up to the next
            // multiple of 16, the AES block size. A length already on a boundary still gains a
            // full block: 5 bytes become 16, and 16 bytes become 32.
            byte[] input = new byte[rawMessage.length + (outputSize - (rawMessage.length % outputSize))];
            Arrays.fill(input, (byte) 0);
            System.arraycopy(rawMessage, 0, input, 0, rawMessage.length);

            // The key arrives as Base64 text. A decoded length that AES does not accept raises an
            // exception, which surfaces as a PaymentException.
            byte[] cipherKey = Base64.decode(key, Base64.NO_WRAP);
            SecretKeySpec keySpec = new SecretKeySpec(cipherKey, "AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encryptedBytes = encryptCipher.doFinal(input);
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        } catch (GeneralSecurityException | RuntimeException e)
        {
            // a key that is missing (none stored yet) or not Base64 fails as a bad key does
            throw new PaymentException(e.getMessage());
        }
    }

    /**
     * Take the SHA1 hash of a string and return the base64 encoded bytes.
     * @param message The message to hash.
     * @return The SHA1 hash of the message.
     */
    public static String hashSha1(String message)
    {
        // Null or empty input gives null rather than a hash.
        if ((message == null) || (message.length() == 0))
        {
            return null;
        }
        try
        {
            // digest() finishes and resets the shared digest, so the next call starts fresh.
            byte[] digestedBytes = digest.digest(message.getBytes("UTF-8"));
            return Base64.encodeToString(digestedBytes, Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
