/*
 * Encrypts text with an RSA public key on one background thread and hands back Base64 through a
 * callback. The UTF-8 bytes are cut into chunks that each fit one PKCS#1 v1.5 block. Each chunk is
 * encrypted on its own, and the cipher blocks are joined before Base64 encoding. Both callbacks
 * run on the worker thread, not the caller's.
 */
package com.velvabex.gametools.uitls;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding encryption with a Base64 X.509 public key, off the calling thread. Text
 * longer than one block is encrypted block by block; the result is Base64.
 */
public final class RSAEncryptor {

    public interface EncryptionCallback {
        void onError(Exception e);

        void onSuccess(String encrypted);
    }

    /**
     * PKCS#1 v1.5 padding takes 11 bytes of every block.
     */
    private static final int PADDING_SIZE = 11;

    /**
     * A single thread, so encryptions run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private RSAEncryptor() {
    }

    public static void encryptWithExecutor(String plain, String publicKeyBase64, EncryptionCallback callback) {
        EXECUTOR.execute(() -> {
            String encrypted;
            try {
                encrypted = encrypt(plain, publicKeyBase64);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            // Called outside the try, so an exception thrown by onSuccess is not passed to
            // onError.
            callback.onSuccess(encrypted);
        });
    }

    private static String encrypt(String plain, String publicKeyBase64) throws Exception {
        byte[] keyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Modulus bytes minus padding: a 2048-bit key gives 256 - 11 = 245 plain bytes per block,
        // so 500 bytes take 3 blocks and produce 768 cipher bytes.
        int blockSize = (key.getModulus().bitLength() + 7) / 8 - PADDING_SIZE;
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty text runs no block and yields an empty result.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
