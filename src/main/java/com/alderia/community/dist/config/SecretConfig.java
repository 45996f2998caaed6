/*
 * Carries the three passwords. validated() returns the record or throws IllegalArgumentException
 * naming the first field that is null, empty or whitespace-only; no other content rules apply.
 */
package com.alderia.community.dist.config;

/** Secrets persisted only in a protected local configuration file. */
public record SecretConfig(
        String databaseRootPassword,
        String databasePassword,
        String platformAdminPassword) {

    public SecretConfig validated() {
        validateSecret(databaseRootPassword, "PostgreSQL superuser password");
        validateSecret(databasePassword, "Database password");
        validateSecret(platformAdminPassword, "Platform administrator password");
        return this;
    }

    private static void validateSecret(String secret, String fieldName) {
        if (secret == null || secret.isBlank()) {
            throw new IllegalArgumentException(fieldName + " is required.");
        }
    }
}
