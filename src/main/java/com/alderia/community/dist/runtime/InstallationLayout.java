/*
 * Derives every path of a packaged installation from one home directory, which discover takes from
 * a system property or from where the running code was loaded. Each accessor builds its path from
 * home or from another accessor, so moving home moves all of them, and no accessor checks that its
 * path exists.
 */
package com.alderia.community.dist.runtime;

import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * Immutable paths used by the packaged Community distribution.
 *
 * @param home packaged installation root
 */
public record InstallationLayout(Path home) {

    /**
     * A non-blank alderia.home system property takes precedence. Otherwise home is two levels
     * above the code source, so home/launcher/alderia-community-launcher.jar gives home.
     */
    public static InstallationLayout discover() {
        String configuredHome = System.getProperty("alderia.home");
        if (configuredHome != null && !configuredHome.isBlank()) {
            // The configured value is made absolute against the current working directory and
            // normalized, so a relative setting depends on where the process started.
            return new InstallationLayout(Path.of(configuredHome).toAbsolutePath().normalize());
        }
        try {
            // When packaged, the code source location is the launcher jar. The two getParent calls
            // below step from the jar to its directory and then to home.
            Path launcherJar = Path.of(InstallationLayout.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            Path launcherDirectory = launcherJar.toAbsolutePath().normalize().getParent();
            return new InstallationLayout(launcherDirectory.getParent());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(
                    "Could not resolve AldeRia Community installation directory.",
                    exception
            );
        }
    }

    public Path appDirectory() {
        return home.resolve("app");
    }

    public Path backendJar() {
        // The backend jar sits in app, beside the frontend directory that FrontendServer serves.
        return appDirectory().resolve("alderia-community-exec.jar");
    }

    public Path launcherJar() {
        // Matches the layout discover assumes when it walks up from the jar.
        return home.resolve("launcher").resolve("alderia-community-launcher.jar");
    }

    public Path frontendDirectory() {
        return appDirectory().resolve("frontend");
    }

    public Path runtimeDirectory() {
        return home.resolve("runtime");
    }

    public Path javaExecutable() {
        // Bundled runtime executables are named with .exe under runtime/<name>/bin, and the
        // database and R accessors follow the same pattern.
        return runtimeDirectory().resolve("java").resolve("bin").resolve("java.exe");
    }

    public Path mariaDbDirectory() {
        return runtimeDirectory().resolve("mariadb");
    }

    public Path mariaDbExecutable() {
        return mariaDbDirectory().resolve("bin").resolve("mariadbd.exe");
    }

    public Path mariaDbInstallDbExecutable() {
        return mariaDbDirectory().resolve("bin").resolve("mariadb-install-db.exe");
    }

    public Path postgreSqlDirectory() {
        return runtimeDirectory().resolve("postgresql");
    }

    public Path postgreSqlExecutable() {
        return postgreSqlDirectory().resolve("bin").resolve("postgres.exe");
    }

    public Path postgreSqlInitDbExecutable() {
        return postgreSqlDirectory().resolve("bin").resolve("initdb.exe");
    }

    public Path postgreSqlControlExecutable() {
        return postgreSqlDirectory().resolve("bin").resolve("pg_ctl.exe");
    }

    public Path rDirectory() {
        return runtimeDirectory().resolve("r");
    }

    public Path rScriptExecutable() {
        return rDirectory().resolve("bin").resolve("Rscript.exe");
    }

    public Path rExecutable() {
        return rDirectory().resolve("bin").resolve("R.exe");
    }

    public Path stateDirectory() {
        // Config, database and log paths all hang off state, separate from the app and runtime
        // trees.
        return home.resolve("state");
    }

    public Path configDirectory() {
        return stateDirectory().resolve("config");
    }

    public Path reuseValidationMarker() {
        // Both config files live together in state/config.
        return configDirectory().resolve("require-database-password.marker");
    }

    public Path rRuntimeAliasFile() {
        return configDirectory().resolve("r-runtime-alias.txt");
    }

    public Path databaseDirectory() {
        return stateDirectory().resolve("db");
    }

    public Path databaseDataDirectory() {
        // The data directory sits inside db, next to the option, configuration and password files.
        return databaseDirectory().resolve("data");
    }

    public Path databaseOptionFile() {
        return databaseDirectory().resolve("my.ini");
    }

    public Path postgreSqlConfigurationFile() {
        return databaseDirectory().resolve("postgresql.alderia.conf");
    }

    public Path postgreSqlInitializationPasswordFile() {
        return databaseDirectory().resolve("postgresql-initdb-password.txt");
    }

    public Path logDirectory() {
        return stateDirectory().resolve("logs");
    }
}
