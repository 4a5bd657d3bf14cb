package com.nortetix.supercontainer.crypt;

import com.nortetix.supercontainer.config.ResourceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the AES ciphers for folders whose configuration turns encryption on. The 128-bit key and
 * the IV are kept in the key file .supercontainer.key in the SC root, made on first use, so what
 * was encrypted on upload decrypts on download.
 */
public class CipherFactory {
    public static final String KEY_FILE_NAME = ".supercontainer.key";
    private static final int KEY_LENGTH = 16;

    /**
     * @param scRoot  the parent of the files root, where the key file lives
     * @param encrypt true for a cipher that encrypts, false for one that decrypts
     */
    public static Cipher createCipher(File scRoot, ResourceConfig resourceConfig, boolean encrypt) throws GeneralSecurityException {
        byte[] keyAndIv = readOrCreateKey(new File(scRoot, KEY_FILE_NAME));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(keyAndIv, KEY_LENGTH), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(keyAndIv, KEY_LENGTH, 2 * KEY_LENGTH)));
        return cipher;
    }

    /** Writes the source through the folder's cipher to the target, replacing what the target held. */
    public static void copy(File scRoot, ResourceConfig resourceConfig, boolean encrypt, File source, File target) throws IOException {
        Cipher cipher;
        try {
            cipher = createCipher(scRoot, resourceConfig, encrypt);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not initialize the cipher for " + source, e);
        }
        try (InputStream in = new CipherInputStream(new FileInputStream(source), cipher)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static synchronized byte[] readOrCreateKey(File keyFile) throws GeneralSecurityException {
        try {
            if (keyFile.isFile()) {
                byte[] keyAndIv = Files.readAllBytes(keyFile.toPath());
                if (keyAndIv.length != 2 * KEY_LENGTH) {
                    throw new GeneralSecurityException("The key file " + keyFile + " is damaged");
                }
                return keyAndIv;
            }
            byte[] keyAndIv = new byte[2 * KEY_LENGTH];
            new SecureRandom().nextBytes(keyAndIv);
            com.nortetix.io.IOUtils.mkdirs(keyFile.getAbsoluteFile().getParentFile());
            Files.write(keyFile.toPath(), keyAndIv);
            return keyAndIv;
        } catch (IOException e) {
            throw new GeneralSecurityException("Could not read or write the key file " + keyFile, e);
        }
    }
}
