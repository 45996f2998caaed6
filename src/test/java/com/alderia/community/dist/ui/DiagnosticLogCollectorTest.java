/*
 * Checks DiagnosticLogCollector on an empty temporary home: the fallback texts for a null failure
 * and for no logs, redaction of the failure message, and cutting one large log to its tail.
 */
package com.alderia.community.dist.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.runtime.InstallationLayout;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J10's rules: each log is cut to its last 96 KiB at a line start, and a missing log folder is said. */
class DiagnosticLogCollectorTest {

    @Test
    void eachLogIsCutToItsTailAtALineStart() throws Exception {
        var layout = new InstallationLayout(Files.createTempDirectory("alderia-home-"));
        var collector = new DiagnosticLogCollector(layout);
        assertTrue(collector.collect(null).contains("Failure: No additional error message was provided."));
        // The log folder is created only below, so this call finds no logs.
        assertTrue(collector.collect("x").contains("No launcher log file has been created yet."));

        Files.createDirectories(layout.logDirectory());
        var line = "0123456789".repeat(9) + "\n";
        Files.writeString(layout.logDirectory().resolve("r-preflight.log"), "first line\n" + line.repeat(2_000) + "last");
        var diagnostics = collector.collect("token=abc failed");
        assertTrue(diagnostics.contains("Failure: token=[REDACTED] failed"));
        // 35 is the length of the section header, so tail is everything after it.
        var tail = diagnostics.substring(diagnostics.indexOf("===== r-preflight.log (tail) =====\n") + 35);
        assertTrue(tail.startsWith("[Earlier log content omitted]\n" + line));
        assertFalse(tail.contains("first line"));
        // Each line is 91 characters. 96 KiB is 98304, which fits 1080 whole lines (98280) plus
        // "last". The partial line before them is dropped, giving 30 + 98280 + 5.
        assertEquals("[Earlier log content omitted]\n".length() + (96 * 1024 / 91) * 91 + "last\n".length(), tail.length());
    }
}
