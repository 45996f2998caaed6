/*
 * Implements SecretProtector with Windows DPAPI through JNA's Crypt32Util, binding every blob to
 * this machine and to a fixed entropy value that protect and unprotect must share.
 */
package com.alderia.community.dist.config;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;

/** Uses Windows DPAPI with machine scope to protect local secrets. */
public final class DpapiSecretProtector implements SecretProtector {

    /**
     * Changing these bytes makes every existing secrets file impossible to decrypt.
     */
    private static final byte[] OPTIONAL_ENTROPY =
            "AldeRia Community Distribution".getBytes(StandardCharsets.UTF_8);

    @Override
    public byte[] protect(byte[] plainText) {
        // 4 = CRYPTPROTECT_LOCAL_MACHINE
        return Crypt32Util.cryptProtectData(plainText, OPTIONAL_ENTROPY,
                4,
                "AldeRia Community local runtime secrets",
                null);
    }

    @Override
    public byte[] unprotect(byte[] protectedText) {
        return Crypt32Util.cryptUnprotectData(protectedText, OPTIONAL_ENTROPY,
                0, null);
    }
}
