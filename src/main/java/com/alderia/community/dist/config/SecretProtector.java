package com.alderia.community.dist.config;

/** Protects local secrets so they are not written as plaintext configuration. */
public interface SecretProtector {

    /**
     * unprotect must exactly reverse protect, because ConfigStore parses its output as JSON.
     */
    byte[] protect(byte[] plainText);

    byte[] unprotect(byte[] protectedText);
}
