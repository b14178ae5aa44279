package com.example.myapplication;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura concordata con il server presenze: Rijndael a blocco di 128 bit (AES) in CBC con
 * PKCS5, chiave di 256 bit dallo SHA-256 della password, IV casuale di 16 byte davanti al
 * cifrato, il tutto in Base64 senza a capo.
 */
public class RijndaelCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final String password;

    public RijndaelCrypt(String password) {
        this.password = password;
    }

    private SecretKeySpec chiave() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    public String encrypt(byte[] data, Context context) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, chiave(), new IvParameterSpec(iv));
            byte[] cifrato = cipher.doFinal(data);
            byte[] tutto = Arrays.copyOf(iv, iv.length + cifrato.length);
            System.arraycopy(cifrato, 0, tutto, iv.length, cifrato.length);
            return Base64.encodeToString(tutto, Base64.NO_WRAP);
        } catch (Exception ex) {
            Toast.makeText(context, "Errore in cifratura: " + ex.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Restituisce il testo in chiaro, o null se il testo non si decodifica o non si decifra.
     */
    public String decrypt(String text, Context context) {
        try {
            byte[] tutto = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, chiave(), new IvParameterSpec(tutto, 0, 16));
            return new String(cipher.doFinal(tutto, 16, tutto.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Toast.makeText(context, "Errore in decifratura: " + ex.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
    }
}
