/*
 * Checks ConfigStore on fresh temporary directories with a DpapiSecretProtector. A save writes
 * exactly secrets.dpapi and runtime.json, loading returns what was saved, and being configured is
 * a separate flag set by markConfigured. A single changed byte in the protected file makes loading
 * the secrets fail. The other tests check that each invalid value shown is refused with a fixed
 * IllegalArgumentException message and leaves the files untouched, and that
 * isPortugueseUserInterface follows ui-language.txt.
 */
package com.alderia.community.dist.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** J14: protected settings, and the validation rules every save rests on. */
class ConfigStoreTest {
    private static final SecretConfig SECRETS = new SecretConfig("rootsecret-value", "database-secret", "admin-secret");

    @Test
    void passwordsAreSavedProtectedAndNeverInPlainText() throws Exception {
        var directory = Files.createTempDirectory("alderia-config-");
        var store = new ConfigStore(directory, new DpapiSecretProtector());
        store.save(DistributionConfig.defaults(), SECRETS);
        // ISO-8859-1 maps each byte to one char, so any bytes decode and a password stored as
        // plain text would show up as a substring.
        var protectedBytes = new String(Files.readAllBytes(directory.resolve("secrets.dpapi")), StandardCharsets.ISO_8859_1);
        var runtime = Files.readString(directory.resolve("runtime.json"));
        for (var secret : new String[] {"rootsecret-value", "database-secret", "admin-secret"}) {
            assertFalse(protectedBytes.contains(secret) || runtime.contains(secret), secret);
        }
        try (var files = Files.list(directory)) {
            // Counted before markConfigured, so the folder holds only the settings file and the
            // protected secrets file.
            assertEquals(2, files.count());
        }
        assertEquals(DistributionConfig.defaults(), store.loadDistributionConfig().orElseThrow());
        assertEquals(SECRETS, store.loadSecretConfig().orElseThrow());
        // Saving alone does not mark the installation configured.
        assertFalse(store.isConfigured());
        store.markConfigured();
        assertTrue(store.isConfigured());

        var tampered = Files.readAllBytes(directory.resolve("secrets.dpapi"));
        // Flipping the lowest bit of the last byte must make the protected data unreadable,
        // reported as IllegalStateException rather than returned as wrong passwords.
        tampered[tampered.length - 1] ^= 1;
        Files.write(directory.resolve("secrets.dpapi"), tampered);
        assertThrows(IllegalStateException.class, store::loadSecretConfig);
    }

    @Test
    void invalidValuesAreRefusedBeforeAnyWrite() throws Exception {
        var directory = Files.createTempDirectory("alderia-config-");
        var store = new ConfigStore(directory, new DpapiSecretProtector());
        // markConfigured is refused while nothing has been saved yet.
        assertThrows(IllegalStateException.class, store::markConfigured);
        store.save(DistributionConfig.defaults(), SECRETS);
        var before = Files.readAllBytes(directory.resolve("runtime.json"));
        // Each refused call is paired with its exact message; 1023 and 65536 probe both port
        // bounds, and 8095 given twice triggers the distinct-ports rule.
        var refused = Map.<Executable, String>of(
                () -> store.save(config("alderia", "root", 5433, 8081, 8095, "admin"), SECRETS),
                "The packaged Community database user is fixed as alderia.",
                () -> store.save(config("my-db", "alderia", 5433, 8081, 8095, "admin"), SECRETS),
                "Database name accepts only letters, numbers and underscore.",
                () -> store.save(config("alderia", "alderia", 1023, 8081, 8095, "admin"), SECRETS),
                "Database port must be between 1024 and 65535.",
                () -> store.save(config("alderia", "alderia", 5433, 8081, 65536, "admin"), SECRETS),
                "Frontend port must be between 1024 and 65535.",
                () -> store.save(config("alderia", "alderia", 5433, 8095, 8095, "admin"), SECRETS),
                "Database, backend and frontend ports must be different.",
                () -> store.save(config("alderia", "alderia", 5433, 8081, 8095, " "), SECRETS),
                "Platform administrator user is required.",
                () -> store.save(DistributionConfig.defaults(), new SecretConfig("root", " ", "admin")),
                "Database password is required.",
                () -> store.saveControlWindowPosition(new ControlWindowPosition(100_001, 0)),
                "Local control window position is outside the supported desktop range.");
        refused.forEach((save, message) -> assertEquals(message, assertThrows(IllegalArgumentException.class, save).getMessage()));
        // After every refusal runtime.json is byte-identical, no window position file was created,
        // and the secrets still load as first saved.
        assertArrayEquals(before, Files.readAllBytes(directory.resolve("runtime.json")));
        assertFalse(Files.exists(directory.resolve("control-window.json")));
        assertEquals(SECRETS, store.loadSecretConfig().orElseThrow());
    }

    @Test
    void thePortugueseInterfaceFollowsTheLanguageFile() throws Exception {
        var directory = Files.createTempDirectory("alderia-config-");
        var store = new ConfigStore(directory, new DpapiSecretProtector());
        assertFalse(store.isPortugueseUserInterface());
        // A byte order mark, surrounding spaces and a CRLF ending around pt_BR still count as
        // Portuguese, while en-US switches it off again; with no file the answer is false.
        Files.writeString(directory.resolve("ui-language.txt"), "\uFEFF pt_BR \r\n");
        assertTrue(store.isPortugueseUserInterface());
        Files.writeString(directory.resolve("ui-language.txt"), "en-US");
        assertFalse(store.isPortugueseUserInterface());
    }

    private static DistributionConfig config(String name, String user, int database, int backend, int frontend,
            String admin) {
        return new DistributionConfig(name, user, database, backend, frontend, admin);
    }
}
