/*
 * Builds a plain-text startup diagnostic report with a header giving the time, operating system,
 * Java version and installation paths, plus the redacted failure message. The redacted tail of
 * each listed log file that exists follows it. collect visits the files in a fixed order, reads
 * each with readTail and passes every log-derived string through redact. A log that cannot be read
 * adds a note instead of stopping the report.
 */
package com.alderia.community.dist.ui;

import com.alderia.community.dist.runtime.InstallationLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a bounded, redacted snapshot from the tails of local logs. Full logs
 * remain in the installation's log directory.
 */
final class DiagnosticLogCollector {

  /**
   * 96 KiB, so each log contributes at most 98,304 bytes.
   */
  private static final int MAXIMUM_BYTES_PER_LOG = 96 * 1024;
  /**
   * Tails appear in this order; names with no regular file in the log directory are skipped.
   */
  private static final List<String> LOG_FILE_NAMES = List.of(
      "postgresql-initdb.log",
      "postgresql-console.log",
      "r-preflight.log",
      "alderia-community.log",
      "postgresql-stop.log"
  );

  /**
   * Case-insensitive key, keeps the separator and replaces the value up to whitespace, comma or
   * semicolon: password=abc; becomes password=[REDACTED];.
   */
  private static final Pattern KEY_VALUE_SECRET = Pattern.compile(
      "(?i)(password|passwd|pwd|secret|token|authorization|api[_-]?key)(\\s*[:=]\\s*)([^\\s,;]+)"
  );
  /**
   * Applied before KEY_VALUE_SECRET, which alone would mask only the scheme word: Authorization:
   * Bearer xyz would become Authorization: [REDACTED] xyz instead of Authorization: [REDACTED].
   */
  private static final Pattern AUTHORIZATION_HEADER = Pattern.compile(
      "(?i)(authorization\\s*:\\s*)(basic|bearer)\\s+[^\\s]+"
  );
  /**
   * Masks a query-string password up to the next &, so ?user=a&password=x&ssl=true keeps ssl=true.
   */
  private static final Pattern JDBC_PASSWORD = Pattern.compile("(?i)([?&]password=)[^&\\s]+");

  private final InstallationLayout installationLayout;

  DiagnosticLogCollector(InstallationLayout installationLayout) {
    this.installationLayout = installationLayout;
  }

  String collect(String failureMessage) {
    StringBuilder diagnostics = new StringBuilder();
    diagnostics.append("AldeRia Community - startup diagnostics\n")
        .append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))
        .append('\n')
        .append("Operating system: ").append(System.getProperty("os.name", "unknown"))
        .append(' ').append(System.getProperty("os.version", "")).append('\n')
        .append("Java: ").append(System.getProperty("java.version", "unknown")).append('\n')
        .append("Installation: ").append(installationLayout.home()).append('\n')
        .append("Failure: ")
        .append(redact(valueOrFallback(failureMessage, "No additional error message was provided.")))
        .append("\n\n")
        .append("Sensitive credential-like values are masked below. Review the text before sharing it.\n")
        .append("Full logs remain in: ").append(installationLayout.logDirectory()).append('\n');

    boolean logFound = false;
    for (String logFileName : LOG_FILE_NAMES) {
      Path logFile = installationLayout.logDirectory().resolve(logFileName);
      if (!Files.isRegularFile(logFile)) {
        continue;
      }
      logFound = true;
      diagnostics.append("\n===== ").append(logFileName).append(" (tail) =====\n");
      try {
        // An IOException affects only this file; its message is redacted too, since it can contain
        // paths.
        diagnostics.append(redact(readTail(logFile)));
      } catch (IOException exception) {
        diagnostics.append("Could not read this log: ")
            .append(redact(exception.getMessage()))
            .append('\n');
      }
    }
    if (!logFound) {
      diagnostics.append("\nNo launcher log file has been created yet.\n");
    }
    return diagnostics.toString();
  }

  private static String readTail(Path logFile) throws IOException {
    long fileSize = Files.size(logFile);
    // For a 200,000-byte file the read starts at 101,696 and takes 98,304 bytes; smaller files are
    // read from 0. byteCount never exceeds the cap, so toIntExact cannot overflow.
    long startPosition = Math.max(0, fileSize - MAXIMUM_BYTES_PER_LOG);
    int byteCount = Math.toIntExact(fileSize - startPosition);
    ByteBuffer buffer = ByteBuffer.allocate(byteCount);
    try (SeekableByteChannel channel = Files.newByteChannel(logFile, StandardOpenOption.READ)) {
      channel.position(startPosition);
      while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
        // Keep reading through short reads until the buffer is full or the file ends.
      }
    }
    buffer.flip();
    String tail = StandardCharsets.UTF_8.decode(buffer).toString();
    // Starting mid-file can land inside a line or inside a multi-byte UTF-8 character; dropping
    // everything up to the first newline removes that partial line along with any characters
    // broken by decoding.
    if (startPosition > 0) {
      int firstLineBreak = tail.indexOf('\n');
      tail = firstLineBreak >= 0 ? tail.substring(firstLineBreak + 1) : tail;
      tail = "[Earlier log content omitted]\n" + tail;
    }
    // The trailing newline keeps the next file's header on its own line.
    return tail.endsWith("\n") ? tail : tail + '\n';
  }

  /**
   * The header pattern runs first for the reason noted on it. The home directory is then matched
   * literally and case-insensitively, so C:\Users\x\logs becomes %USERPROFILE%\logs.
   */
  static String redact(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    String redacted = AUTHORIZATION_HEADER.matcher(value).replaceAll("$1[REDACTED]");
    redacted = JDBC_PASSWORD.matcher(redacted).replaceAll("$1[REDACTED]");
    redacted = KEY_VALUE_SECRET.matcher(redacted).replaceAll("$1$2[REDACTED]");
    String userHome = System.getProperty("user.home", "");
    if (!userHome.isBlank()) {
      redacted = Pattern.compile(
          Pattern.quote(userHome),
          Pattern.CASE_INSENSITIVE
      ).matcher(redacted).replaceAll("%USERPROFILE%");
    }
    return redacted;
  }

  private static String valueOrFallback(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }
}
