/*
 * Keeps the packaged installation's state as files in one configuration directory: plain JSON
 * settings, secrets serialized to JSON and passed through a SecretProtector before writing, a
 * marker, the control window position and a UI language file. Setup is expected to call save() and
 * then markConfigured(). isConfigured() needs all three setup files, so a run that stopped before
 * the marker was written still counts as unconfigured. Loaders return empty when their file is
 * absent and throw IllegalStateException when it cannot be read. Every write goes through
 * replaceAtomically, so readers see either the old or the new content.
 */
package com.alderia.community.dist.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/** Persists the packaged runtime configuration and the protected secrets. */
public final class ConfigStore {

    private final Path configDirectory;
    private final Path runtimeConfigFile;
    private final Path secretConfigFile;
    private final Path initializedMarkerFile;
    private final Path controlWindowFile;
    private final Path userInterfaceLanguageFile;
    private final ObjectMapper objectMapper;
    /**
     * The only path for secret bytes to and from disk: save() protects them after serializing, and
     * loadSecretConfig() unprotects them before parsing.
     */
    private final SecretProtector secretProtector;

    public ConfigStore(Path configDirectory, SecretProtector secretProtector) {
        this.configDirectory = configDirectory;
        this.runtimeConfigFile = configDirectory.resolve("runtime.json");
        this.secretConfigFile = configDirectory.resolve("secrets.dpapi");
        this.initializedMarkerFile = configDirectory.resolve("initialized.marker");
        this.controlWindowFile = configDirectory.resolve("control-window.json");
        this.userInterfaceLanguageFile = configDirectory.resolve("ui-language.txt");
        this.secretProtector = secretProtector;
        this.objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Checks existence only, not content, so an empty runtime.json still counts as configured
     * until a loader throws.
     */
    public boolean isConfigured() {
        return Files.isRegularFile(runtimeConfigFile)
                && Files.isRegularFile(secretConfigFile)
                && Files.isRegularFile(initializedMarkerFile);
    }

    /** Returns whether the selected local-interface language is Portuguese. */
    public boolean isPortugueseUserInterface() {
        try {
            if (!Files.isRegularFile(userInterfaceLanguageFile)) {
                return false;
            }
            // Removes any U+FEFF character (readString keeps a byte order mark as that character),
            // trims whitespace and turns underscores into hyphens, so "pt_BR\n" becomes "pt-BR"
            // and matches, while "pt-PT" or "en" do not.
            String selectedLanguage = Files.readString(userInterfaceLanguageFile)
                    .replace("\uFEFF", "")
                    .trim()
                    .replace('_', '-');
            return selectedLanguage.equalsIgnoreCase("pt")
                    || selectedLanguage.equalsIgnoreCase("pt-BR");
        } catch (IOException exception) {
            // Any read failure, including bytes that are not valid UTF-8, falls back to the
            // non-Portuguese interface instead of throwing.
            return false;
        }
    }

    public Optional<DistributionConfig> loadDistributionConfig() {
        if (!Files.isRegularFile(runtimeConfigFile)) {
            return Optional.empty();
        }
        try {
            // Parse errors arrive as IOException and are wrapped below; values that parse but fail
            // validated() escape as IllegalArgumentException, unwrapped.
            return Optional.of(objectMapper.readValue(runtimeConfigFile.toFile(),
                    DistributionConfig.class).validated());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read packaged Community runtime configuration.",
                    exception);
        }
    }

    public Optional<SecretConfig> loadSecretConfig() {
        if (!Files.isRegularFile(secretConfigFile)) {
            return Optional.empty();
        }
        try {
            // Decryption comes before JSON parsing because the file holds only protected bytes;
            // the decrypted array is parsed straight from memory.
            byte[] decrypted = secretProtector.unprotect(Files.readAllBytes(secretConfigFile));
            return Optional.of(objectMapper.readValue(decrypted, SecretConfig.class).validated());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read packaged Community encrypted secrets.",
                    exception);
        }
    }

    public void save(DistributionConfig distributionConfig, SecretConfig secretConfig) {
        // Both records are validated before anything is written, so invalid input leaves existing
        // files untouched.
        distributionConfig.validated();
        secretConfig.validated();
        try {
            Files.createDirectories(configDirectory);
            // Serialization and protection both finish before either file is replaced, so a
            // failure there also changes nothing on disk.
            byte[] runtimeBytes = objectMapper.writeValueAsBytes(distributionConfig);
            byte[] protectedSecretBytes = secretProtector.protect(
                    objectMapper.writeValueAsBytes(secretConfig));
            replaceAtomically(runtimeConfigFile, runtimeBytes);
            // The two replacements are independent: if this second one fails, the new runtime.json
            // sits beside the previous secrets file. The marker is not written here.
            replaceAtomically(secretConfigFile, protectedSecretBytes);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist packaged Community configuration.",
                    exception);
        }
    }

    public void markConfigured() {
        if (!Files.isRegularFile(runtimeConfigFile) || !Files.isRegularFile(secretConfigFile)) {
            throw new IllegalStateException("Cannot mark an installation configured before saving its settings.");
        }
        try {
            // Only the marker's existence matters to isConfigured(); its text is never read back.
            replaceAtomically(initializedMarkerFile, "configured\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not mark packaged Community installation as configured.",
                    exception);
        }
    }

    /** Returns the last persisted local-control window location, when one has been written. */
    public Optional<ControlWindowPosition> loadControlWindowPosition() {
        if (!Files.isRegularFile(controlWindowFile)) {
            return Optional.empty();
        }
        try {
            // A stored position outside the validated range throws IllegalArgumentException
            // instead of returning empty.
            return Optional.of(objectMapper.readValue(controlWindowFile.toFile(),
                    ControlWindowPosition.class).validated());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the local control window position.",
                    exception);
        }
    }

    /** Persists the current local-control window location. */
    public void saveControlWindowPosition(ControlWindowPosition controlWindowPosition) {
        try {
            Files.createDirectories(configDirectory);
            replaceAtomically(controlWindowFile, objectMapper.writeValueAsBytes(controlWindowPosition.validated()));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist the local control window position.",
                    exception);
        }
    }

    private static void replaceAtomically(Path targetFile, byte[] content) throws IOException {
        // The temporary file sits in the target's directory, for example runtime.json.tmp beside
        // runtime.json, so the move is a rename within one file system. Files.write truncates any
        // temp file left over from an earlier failed write.
        Path temporaryFile = targetFile.resolveSibling(targetFile.getFileName() + ".tmp");
        Files.write(temporaryFile, content);
        try {
            Files.move(temporaryFile, targetFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException atomicMoveException) {
            // Reached when the atomic move is unsupported or fails. This plain replace still
            // overwrites the target; if it also fails, the .tmp file stays behind and the
            // exception propagates.
            Files.move(temporaryFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
