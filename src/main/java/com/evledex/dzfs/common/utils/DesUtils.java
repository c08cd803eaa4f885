/*
 * Encrypts files with DES through one lazily created, shared cipher. getInstance builds the cipher
 * on first use, and encryptFile streams a file through it.
 */
package com.evledex.dzfs.common.utils;

import com.evledex.dzfs.common.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 文件加密, keyed by the document password Constant.PDF_PWD (its first 8 bytes).
 */
public class DesUtils {
    private static DesUtils instance = null;

    /**
     * One cipher serves every call, which is why encryptFile is synchronized; a Cipher cannot run
     * two encryptions at once.
     */
    private final Cipher encryptCipher;

    private DesUtils() throws Exception {
        // DESKeySpec uses the first 8 bytes and throws when fewer are given, and getInstance then
        // fails.
        DESKeySpec keySpec = new DESKeySpec(Constant.PDF_PWD.getBytes("UTF-8"));
        // PKCS5 padding makes the output a multiple of 8 bytes. 20 input bytes give 24, and 16
        // give 24 because a full pad block is added.
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
    }

    public static synchronized DesUtils getInstance() throws Exception {
        if (instance == null) {
            instance = new DesUtils();
        }
        return instance;
    }

    /**
     * Writes in, DES encrypted, to out.
     */
    public synchronized void encryptFile(File in, File out) throws Exception {
        InputStream is = new FileInputStream(in);
        OutputStream os = new CipherOutputStream(new FileOutputStream(out), encryptCipher);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } finally {
            is.close();
            // Closing the cipher stream writes the final padded block; without it the end of the
            // output would be missing.
            os.close();
        }
    }
}
