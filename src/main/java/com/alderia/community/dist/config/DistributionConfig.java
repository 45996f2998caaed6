/*
 * Immutable host settings for the packaged install. defaults() gives a starting set, and
 * validated() returns the same record or throws IllegalArgumentException at the first broken rule:
 * fixed database user, identifier-safe database name, three distinct ports from 1024 up, and a
 * non-blank administrator user.
 */
package com.alderia.community.dist.config;

/** Local-host configuration of the packaged distribution. */
public record DistributionConfig(
        String databaseName,
        String databaseUser,
        int databasePort,
        int backendPort,
        int frontendPort,
        String platformAdminUser) {

    /** The packaged distribution uses a fixed database role name. */
    public static final String FIXED_DATABASE_USER = "alderia";

    public static DistributionConfig defaults() {
        // Database "alderia", ports 5433/8081/8095 and admin user "admin". These defaults pass
        // validated().
        return new DistributionConfig("alderia", FIXED_DATABASE_USER, 5433, 8081, 8095, "admin");
    }

    public DistributionConfig validated() {
        if (!FIXED_DATABASE_USER.equals(databaseUser)) {
            throw new IllegalArgumentException(
                    "The packaged Community database user is fixed as alderia.");
        }
        validateIdentifier(databaseName, "Database name");
        validatePort(databasePort, "Database port");
        validatePort(backendPort, "Backend port");
        validatePort(frontendPort, "Frontend port");
        // Example: backend 8081 and frontend 8081 pass the range check but fail here; the defaults
        // 5433, 8081 and 8095 are all distinct.
        if (backendPort == frontendPort || backendPort == databasePort || frontendPort == databasePort) {
            throw new IllegalArgumentException("Database, backend and frontend ports must be different.");
        }
        if (platformAdminUser == null || platformAdminUser.isBlank()) {
            throw new IllegalArgumentException("Platform administrator user is required.");
        }
        return this;
    }

    private static void validateIdentifier(String identifier, String fieldName) {
        // matches() tests the whole string, so "my-db" fails on the hyphen, and an empty name
        // fails because + needs at least one character.
        if (identifier == null || !identifier.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException(fieldName + " accepts only letters, numbers and underscore.");
        }
    }

    private static void validatePort(int port, String fieldName) {
        // Port 80 fails; 1024 and 65535 are both accepted.
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException(fieldName + " must be between 1024 and 65535.");
        }
    }
}
