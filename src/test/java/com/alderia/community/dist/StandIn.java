/*
 * Shared helpers for the tests: building installations through stubs/install.sh, starting the
 * launcher through stubs/start.sh with ALDERIA_HOME set, choosing free ports, sending HTTP
 * requests, polling for conditions, and finding and pressing Swing components on the event
 * dispatch thread. Script paths resolve against REPOSITORY, the absolute working directory, so the
 * tests must run from the repository root. await is the common wait loop that status, awaitLabel
 * and window build on. status maps any failed request to -1, so a caller can poll a server that is
 * not up yet.
 */
package com.alderia.community.dist;

import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.DpapiSecretProtector;
import com.alderia.community.dist.config.SecretConfig;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.ServerCoordinator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Test helpers: stand-in installations laid out by stubs/install.sh, ports, HTTP and Swing lookups. */
public final class StandIn {
    public static final Path REPOSITORY = Path.of("").toAbsolutePath();
    /**
     * Passwords that configured saves when it initializes an installation; tests compare loaded
     * secrets and logins against them.
     */
    public static final SecretConfig SECRETS = new SecretConfig("rootpassword123", "dbpassword123", "adminpassword1");

    private StandIn() {
    }

    /** Lays out a fresh installation in a new temporary folder. */
    public static InstallationLayout install() throws Exception {
        Path home = Files.createTempDirectory("alderia-home-");
        // run throws when the script exits non-zero, so a half-built layout never reaches a test.
        run(REPOSITORY.resolve("stubs/install.sh").toString(), home.toString());
        return new InstallationLayout(home);
    }

    public static ConfigStore store(InstallationLayout layout) {
        return new ConfigStore(layout.configDirectory(), new DpapiSecretProtector());
    }

    public static DistributionConfig config() throws IOException {
        // Each call draws three separate free ports, which the constructor takes as database,
        // backend and frontend port in that order.
        return new DistributionConfig("alderia", "alderia", freePort(), freePort(), freePort(), "admin");
    }

    /** A configured installation whose platform was initialized and is running. */
    public static ServerCoordinator configured(InstallationLayout layout) throws Exception {
        var coordinator = new ServerCoordinator(layout, store(layout));
        // Waits up to three minutes; a failed initialization surfaces as ExecutionException and a
        // slow one as TimeoutException.
        coordinator.initializeNewInstallation(config(), SECRETS).get(3, TimeUnit.MINUTES);
        return coordinator;
    }

    /** Starts the launcher as its users do, through stubs/start.sh, on the given installation. */
    public static Process launch(InstallationLayout layout, String... arguments) throws IOException {
        var command = new ArrayList<>(List.of(REPOSITORY.resolve("stubs/start.sh").toString()));
        command.addAll(Arrays.asList(arguments));
        // Errors are merged into the output and appended to launcher.out in the installation home,
        // so every launch in one installation adds to the same log.
        var builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(layout.home().resolve("launcher.out").toFile()));
        builder.environment().put("ALDERIA_HOME", layout.home().toString());
        return builder.start();
    }

    public static int exitCode(Process process) throws InterruptedException {
        // A launcher still running after 90 seconds is killed so it cannot outlive the test, and
        // the test then fails.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The launcher did not end within 90 seconds.");
        }
        return process.exitValue();
    }

    public static void run(String... command) throws IOException, InterruptedException {
        // inheritIO sends the command's output straight to the test log.
        var process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed on return, so the caller
        // can bind that port itself.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A new client each time, so no pooled connection to a server that has since been restarted is reused. */
    public static HttpResponse<String> http(String method, String url, String authorization, String body) {
        var request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // A connection attempt gives up after 2 seconds and the whole request after 10, so pollers
        // are never stuck on a dead server.
        try (var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException exception) {
            // Connection failures and interruptions both come back as null, which status turns
            // into -1.
            return null;
        }
    }

    public static String appUrl(DistributionConfig config) {
        return "http://127.0.0.1:" + config.frontendPort() + "/app/";
    }

    public static int status(String url) {
        var response = http("GET", url, null, null);
        return response == null ? -1 : response.statusCode();
    }

    public static String basic(String user, String password) {
        // The user and password are joined by a colon and Base64-encoded; for example user a with
        // password b gives Basic YTpi.
        return "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    public static void await(String what, Duration timeout, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first on every pass, so one already true returns at once; the
        // deadline is only checked after a failed test, and passes are 100 ms apart.
        var deadline = Instant.now().plus(timeout);
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Runs on the event dispatch thread and returns its result. */
    public static <T> T onEdt(java.util.concurrent.Callable<T> action) throws Exception {
        // One-element arrays carry the result and any exception out of the lambda, which cannot
        // assign the caller's local variables.
        var result = new Object[1];
        var failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Exception exception) {
                failure[0] = exception;
            }
        });
        // Any Exception from the action, checked or not, is rethrown here unchanged on the calling
        // thread.
        if (failure[0] != null) {
            throw failure[0];
        }
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        @SuppressWarnings("unchecked") T typed = (T) result[0];
        return typed;
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> filter) {
        var found = new ArrayList<T>();
        // Depth-first in component order, with a match added before the matches inside it; callers
        // that pick fields by index depend on this order.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            // Any child that is a Container is searched as well, whether or not it matched.
            if (child instanceof Container container) {
                found.addAll(all(container, type, filter));
            }
        }
        return found;
    }

    public static AbstractButton button(Container root, String text) {
        // getFirst throws NoSuchElementException when no button has exactly this text.
        return all(root, AbstractButton.class, button -> text.equals(button.getText())).getFirst();
    }

    public static void press(Container root, String text) throws Exception {
        onEdt(() -> {
            // doClick runs the button's listeners synchronously, here on the event dispatch
            // thread.
            button(root, text).doClick();
            return null;
        });
    }

    /** Whether a label showing in the window says the given text; call it on the event dispatch thread. */
    public static boolean hasLabel(Container root, String text) {
        // isShowing leaves out labels that are hidden or sit in a hidden parent, so an earlier
        // message no longer shown does not count.
        return !all(root, JLabel.class, label -> label.isShowing() && text.equals(label.getText())).isEmpty();
    }

    /** Waits until a label showing in the window says the given text. */
    public static void awaitLabel(Container root, String text) throws InterruptedException {
        await(text, Duration.ofMinutes(1), () -> {
            try {
                // Each poll reads the labels on the event dispatch thread; an exception there ends
                // the wait as an IllegalStateException.
                return onEdt(() -> hasLabel(root, text));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        // Waits up to 20 seconds for a showing window of the type, then returns the first one in
        // Window.getWindows order.
        await(type.getSimpleName() + " shown", Duration.ofSeconds(20),
                () -> Arrays.stream(Window.getWindows()).anyMatch(window -> type.isInstance(window) && window.isShowing()));
        return Arrays.stream(Window.getWindows()).filter(window -> type.isInstance(window) && window.isShowing())
                .map(type::cast).findFirst().orElseThrow();
    }
}
