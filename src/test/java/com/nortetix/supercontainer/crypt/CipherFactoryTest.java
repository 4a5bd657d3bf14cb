/*
 * Round-trips 4300 bytes of text (43 characters repeated 100 times) through ciphers from
 * CipherFactory under the same root. The test checks that the stored bytes differ from the plain
 * text and that decryption restores the text exactly.
 */
package com.nortetix.supercontainer.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherFactoryTest {
    @TempDir
    Path scRoot;

    @Test
    void whatIsEncryptedOnUploadDecryptsOnDownload() throws Exception {
        byte[] plain = "The quick brown fox jumps over the lazy dog".repeat(100).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // true asks for an encrypting cipher; closing the stream flushes the final block.
        try (OutputStream out = new CipherOutputStream(stored, CipherFactory.createCipher(scRoot.toFile(), null, true))) {
            out.write(plain);
        }
        // Only the first plain.length bytes are compared, because padding can make the ciphertext
        // longer.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(stored.toByteArray(), plain.length)));

        // A fresh cipher is built with false for decryption, from the same root as the encrypting
        // one.
        byte[] decrypted = new CipherInputStream(new ByteArrayInputStream(stored.toByteArray()),
                CipherFactory.createCipher(scRoot.toFile(), null, false)).readAllBytes();
        assertArrayEquals(plain, decrypted);
    }
}
