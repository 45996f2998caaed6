/*
 * Turns a file path containing spaces into an equivalent path without spaces for managed processes
 * on Windows. A path with no spaces comes back as its absolute normalized form; otherwise a
 * caller-supplied alias is used if it is an existing space-free regular file that is the same
 * file, and failing that the Windows short name from GetShortPathName through JNA. When neither
 * gives a space-free path an IllegalStateException is thrown.
 */
package com.alderia.community.dist.runtime;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Windows-specific path helpers shared by the managed runtime processes. */
final class WindowsPathSupport {
    /**
     * Matches the 32,768-character limit of extended-length Windows paths, so the buffer holds any
     * result the call can return.
     */
    private static final int WINDOWS_EXTENDED_PATH_CAPACITY = 32_768;

    private WindowsPathSupport() {
    }

    /**
     * Returns a path without spaces for the given existing file. A caller-supplied alias that refers
     * to the same file is preferred; otherwise Windows' generated short name is used.
     */
    static String spaceFreeExistingPath(Path path) {
        return spaceFreeExistingPath(path, null);
    }

    static String spaceFreeExistingPath(Path path, Path compatibleAlias) {
        String absolutePath = path.toAbsolutePath().normalize().toString();
        if (!absolutePath.contains(" ")) {
            return absolutePath;
        }
        String validatedAlias = validatedAlias(path, compatibleAlias);
        if (validatedAlias != null) {
            return validatedAlias;
        }
        char[] shortPathBuffer = new char[WINDOWS_EXTENDED_PATH_CAPACITY];
        int shortPathLength = Kernel32.INSTANCE.GetShortPathName(
                absolutePath,
                shortPathBuffer,
                shortPathBuffer.length
        );
        // Zero means the call failed and a length at least the buffer size means the name did not
        // fit; both report the Windows last-error code.
        if (shortPathLength == 0 || shortPathLength >= shortPathBuffer.length) {
            throw unsupportedSpacePath(absolutePath, Native.getLastError());
        }
        // Native.toString stops at the first NUL character, dropping the unused part of the
        // buffer.
        String shortPath = Native.toString(shortPathBuffer);
        // Reported with error code 0 because the call itself succeeded but still returned a name
        // with spaces.
        if (shortPath.contains(" ")) {
            throw unsupportedSpacePath(absolutePath, 0);
        }
        return shortPath;
    }

    private static String validatedAlias(Path path, Path compatibleAlias) {
        // Any failure to confirm the alias, including an I/O error, yields null so the short-name
        // lookup is tried instead of failing.
        if (compatibleAlias == null) {
            return null;
        }
        Path normalizedAlias = compatibleAlias.toAbsolutePath().normalize();
        if (normalizedAlias.toString().contains(" ") || !Files.isRegularFile(normalizedAlias)) {
            return null;
        }
        try {
            return Files.isSameFile(path.toAbsolutePath().normalize(), normalizedAlias)
                    ? normalizedAlias.toString()
                    : null;
        } catch (IOException exception) {
            return null;
        }
    }

    private static IllegalStateException unsupportedSpacePath(String path, int windowsError) {
        return new IllegalStateException("The packaged R runtime is installed in a path with spaces "
                + "and Windows could not provide its compatible runtime alias. Repair the AldeRia "
                + "Community installation. Path=" + path + "; WindowsError=" + windowsError);
    }
}
