/*
 * Stand-in for JNA's Crypt32Util (Windows DPAPI), for running the launcher off Windows.
 * Only the two methods the launcher calls, with the real signatures. Data is protected with
 * AES-GCM under a key derived from a machine-local secret and the caller's entropy, so wrong
 * entropy or altered bytes fail. The secret is created on first use in
 * ~/.dpapi-stand-in/machine.key. It comes before jna-platform on the class path.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Crypt32Util {
    private static final int NONCE_BYTES = 12;

    public static byte[] cryptProtectData(byte[] data, byte[] entropy, int flags, String description,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, entropy, nonce, data);
        byte[] blob = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, blob, NONCE_BYTES, sealed.length);
        return blob;
    }

    public static byte[] cryptUnprotectData(byte[] data, byte[] entropy, int flags,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT prompt) {
        if (data.length <= NONCE_BYTES) {
            throw new IllegalStateException("The protected data is not a valid blob.");
        }
        return crypt(Cipher.DECRYPT_MODE, entropy, Arrays.copyOf(data, NONCE_BYTES),
                Arrays.copyOfRange(data, NONCE_BYTES, data.length));
    }

    private static byte[] crypt(int mode, byte[] entropy, byte[] nonce, byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(machineSecret());
            digest.update(entropy == null ? new byte[0] : entropy);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(digest.digest(), "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("The data could not be protected or unprotected.", exception);
        }
    }

    private static synchronized byte[] machineSecret() {
        Path secretFile = Path.of(System.getProperty("user.home"), ".dpapi-stand-in", "machine.key");
        try {
            if (!Files.isRegularFile(secretFile)) {
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                Files.createDirectories(secretFile.getParent());
                Files.write(secretFile, secret, StandardOpenOption.CREATE_NEW);
                Files.setPosixFilePermissions(secretFile, PosixFilePermissions.fromString("rw-------"));
            }
            return Files.readAllBytes(secretFile);
        } catch (IOException exception) {
            throw new IllegalStateException("The machine-local secret could not be read.", exception);
        }
    }
}
