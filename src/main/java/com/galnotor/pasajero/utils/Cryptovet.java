/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding using a static key, which setKey must
 * set first. encrypt returns unwrapped Base64 of a fresh random 16-byte IV followed by the
 * ciphertext, and decrypt splits that same layout.
 */
package com.galnotor.pasajero.utils;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptovet {

    private static SecretKeySpec secretKey;
    private static byte[] key;

    public static void setKey(String myKey)
    {
        // AES needs the key bytes to be 16, 24 or 32 long; any other length makes cipher.init
        // throw on encrypt or decrypt.
        secretKey = new SecretKeySpec(myKey.getBytes(), "AES");
    }

    public static String encrypt(String message) throws Exception
    {   
        // Genera un IV random de 16 bytes.
        SecureRandom r = new SecureRandom();
        byte[] iv = new byte[16];
        r.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        byte[] encriptado = transform(ivSpec, Cipher.ENCRYPT_MODE, message.getBytes("UTF-8"));
        // Example: "hello" is 5 UTF-8 bytes padded to one 16-byte block; with the 16-byte IV that
        // gives 32 bytes, which Base64 turns into 44 characters.
        byte[] ivData = new byte[iv.length + encriptado.length];
        System.arraycopy(iv, 0, ivData, 0, iv.length); //IV is written to the first 16 bytes.
        System.arraycopy(encriptado, 0, ivData, iv.length, encriptado.length);

        return Base64.encodeToString(ivData, Base64.NO_WRAP);
    }

    public static String decrypt(String message) throws Exception
    {
        byte[] cipherTextWithIv = Base64.decode(message,Base64.NO_WRAP);

        int numBytesIV = cipherTextWithIv.length - 16;
        // The first 16 bytes are the IV and the rest is ciphertext; input shorter than 16 bytes
        // makes copyOfRange throw.
        byte[] encriptado = Arrays.copyOfRange(cipherTextWithIv, 16, cipherTextWithIv.length);
        byte[] iv = Arrays.copyOfRange(cipherTextWithIv, 0, 16);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        byte[] decriptado = transform(ivSpec, Cipher.DECRYPT_MODE, encriptado);
        return new String(decriptado);
    }

    private static byte[] transform(IvParameterSpec ivSpec, int mode, byte[] messageBytes) throws Exception {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey, ivSpec);

        return cipher.doFinal(messageBytes);
    }
}
