/*
 * Ensures one launcher per state directory by holding an exclusive lock on a lock file for the
 * object's lifetime. The lock holder can open a loopback socket on a free port and write that port
 * and a random token to a JSON file beside the lock. Later launches read the file with
 * sendCommand, send the token and one command as two lines, and receive OK or DENIED. Each
 * accepted connection runs on its own virtual thread, and close removes the file, releases the
 * lock and stops the threads.
 */
package com.alderia.community.dist.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Guarantees that only one launcher owns the installation and lets later launches send it commands
 * over a token-protected loopback connection.
 */
public final class SingleInstanceController implements AutoCloseable {
    private final Path stateDirectory;
    private final Path controlFile;
    /**
     * Kept open for the object's lifetime because closing the channel releases the lock.
     */
    private final FileChannel lockChannel;
    private final FileLock fileLock;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ExecutorService controlExecutor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Null until startControlServer binds it; the accept loop and close check for null.
     */
    private ServerSocket serverSocket;

    public SingleInstanceController(Path stateDirectory) {
        this.stateDirectory = stateDirectory;
        this.controlFile = stateDirectory.resolve("launcher-control.json");
        try {
            Files.createDirectories(stateDirectory);
            Path lockFile = stateDirectory.resolve("launcher.lock");
            this.lockChannel = FileChannel.open(
                    lockFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            );
            FileLock acquiredLock;
            try {
                // tryLock returns null when another process holds the lock, and
                // OverlappingFileLockException means this JVM already holds it; both make this
                // instance non-primary rather than failing.
                acquiredLock = lockChannel.tryLock();
            } catch (OverlappingFileLockException exception) {
                acquiredLock = null;
            }
            this.fileLock = acquiredLock;
        } catch (IOException exception) {
            // Only I/O failures while creating the directory or opening the file throw; losing the
            // race for the lock does not.
            throw new IllegalStateException(
                    "Could not create AldeRia Community single-instance lock.",
                    exception
            );
        }
    }

    public boolean isPrimary() {
        return fileLock != null;
    }

    public void startControlServer(Consumer<String> commandHandler) {
        if (!isPrimary()) {
            throw new IllegalStateException("Only the primary launcher can start the control server.");
        }
        try {
            // A fresh token is generated on every start, so a stale control file cannot
            // authenticate against the new socket.
            String token = generateToken();
            serverSocket = new ServerSocket();
            // Port 0 lets the operating system pick a free loopback port; the file is written
            // after binding so it names the real port, and before the accept loop starts.
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            objectMapper.writeValue(
                    controlFile.toFile(),
                    new ControlEndpoint(serverSocket.getLocalPort(), token)
            );
            controlExecutor.execute(() -> acceptLoop(token, commandHandler));
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not start AldeRia Community local control server.",
                    exception
            );
        }
    }

    public static boolean sendCommand(Path stateDirectory, String command) {
        Path controlFile = stateDirectory.resolve("launcher-control.json");
        // Returns false when no control file exists, when the connection fails within three
        // seconds, or when the reply is anything but OK, including DENIED or a connection closed
        // without a reply.
        if (!Files.isRegularFile(controlFile)) {
            return false;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ControlEndpoint endpoint = objectMapper.readValue(
                    controlFile.toFile(),
                    ControlEndpoint.class
            );
            try (Socket socket = new Socket()) {
                socket.connect(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.port()),
                        3_000
                );
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream(),
                        StandardCharsets.UTF_8
                ));
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(),
                        StandardCharsets.UTF_8
                ));
                // Two UTF-8 lines, token then command, matching what handleControlConnection
                // reads.
                writer.write(endpoint.token());
                writer.newLine();
                writer.write(command);
                writer.newLine();
                writer.flush();
                return "OK".equals(reader.readLine());
            }
        } catch (IOException exception) {
            return false;
        }
    }

    /** Waits for an existing launcher to shut down and release its exclusive installation lock. */
    public static boolean waitForPrimaryShutdown(Path stateDirectory, Duration timeout) {
        Path lockFile = stateDirectory.resolve("launcher.lock");
        // The deadline uses nanoTime so wall-clock changes do not stretch or cut the wait.
        long deadlineNanos = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadlineNanos) {
            // Each attempt opens a fresh channel; a null lock is allowed as a try-with-resources
            // resource, and a lock that is obtained is released again at once, since the caller
            // only needs to know it became free.
            try (FileChannel candidateChannel = FileChannel.open(
                    lockFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            ); FileLock candidateLock = candidateChannel.tryLock()) {
                if (candidateLock != null) {
                    return true;
                }
            } catch (OverlappingFileLockException | IOException ignored) {
                // The lock is still held or unavailable; retry after a short pause.
            }
            try {
                // Polls every 200 ms; an interrupt ends the wait with false and restores the
                // interrupt flag.
                Thread.sleep(200);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private void acceptLoop(String token, Consumer<String> commandHandler) {
        // Runs on one virtual thread until the socket is closed; an accept failure on an open
        // socket ends the loop by throwing, while the failure caused by close() exits quietly.
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                controlExecutor.execute(() -> handleControlConnection(socket, token, commandHandler));
            } catch (IOException exception) {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    throw new IllegalStateException("AldeRia Community control server failed.", exception);
                }
            }
        }
    }

    private void handleControlConnection(
            Socket socket,
            String expectedToken,
            Consumer<String> commandHandler
    ) {
        try (socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     socket.getInputStream(),
                     StandardCharsets.UTF_8
             ));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                     socket.getOutputStream(),
                     StandardCharsets.UTF_8
             ))) {
            String receivedToken = reader.readLine();
            String command = reader.readLine();
            // A wrong token or a missing or blank command gets DENIED and the handler is never
            // called.
            if (!expectedToken.equals(receivedToken) || command == null || command.isBlank()) {
                writer.write("DENIED");
                writer.newLine();
                writer.flush();
                return;
            }
            // The handler runs before OK is written, so an OK reply means it returned normally; if
            // it throws, the socket closes without a reply and the sender sees false.
            commandHandler.accept(command);
            writer.write("OK");
            writer.newLine();
            writer.flush();
        } catch (IOException ignored) {
            // A failed connection is dropped without affecting the control server.
        }
    }

    private static String generateToken() {
        // 32 random bytes encoded as unpadded URL-safe Base64 give a 43-character token with no
        // line breaks, safe to send as one line.
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            // Only the primary deletes the control file, so a secondary closing cannot remove the
            // primary's endpoint; the file is deleted before the lock is released.
            if (fileLock != null) {
                Files.deleteIfExists(controlFile);
                fileLock.release();
            }
            // An IOException skips whatever cleanup steps remain, but the executor is still shut
            // down.
            lockChannel.close();
        } catch (IOException ignored) {
            // Shutdown should still complete even if the operating system denies cleanup.
        } finally {
            controlExecutor.shutdownNow();
        }
    }

    /**
     * Read and written by Jackson as the port and token fields of the control file.
     */
    private record ControlEndpoint(int port, String token) {
    }
}
