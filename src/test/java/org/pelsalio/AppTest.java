/*
 * Runs the application as a child JVM and checks only its exit code and combined output. A
 * test-mode run must exit 0, print the success message and leave .p7s, .der and .pem files named
 * after the given hash in /tmp. Bad arguments must exit 1, either with an IllegalArgumentException
 * trace or with output that starts with "Parse error: ".
 */
package org.pelsalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppTest {

    record Run(int exit, String output) {
    }

    /** Runs App in its own JVM, on the class path that the jar's manifest gives it. */
    static Run run(final String home, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("java", "-Duser.home=" + home, "-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", "org.pelsalio.App"));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so the assertions on the stack trace see both streams. The
        // output is read to the end before waitFor, so a child that writes a lot cannot block on a
        // full pipe.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    static String uniqueHash() {
        // Joins nanoTime and the pid, both in hex, so file names under /tmp differ between runs in
        // one JVM and between test JVMs running at once.
        return Long.toHexString(System.nanoTime()) + Long.toHexString(ProcessHandle.current().pid());
    }

    @Test
    void testModeWritesPlaceholderFiles() throws Exception {
        final String hash = uniqueHash();
        final Run run = run(System.getProperty("user.home"), "-m", "test", "-h", hash);
        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("Assinado com sucesso em modo teste"), run.output());
        for (String extension : new String[] { ".p7s", ".der", ".pem" }) {
            assertTrue(Files.exists(Path.of("/tmp/" + hash + extension)), extension);
        }
    }

    @Test
    void usageErrorsExitWithTheExceptionReport() throws Exception {
        final String home = System.getProperty("user.home");
        // There are three cases: no arguments, an unknown mode, and a sign run with a password but
        // no certificate. Each is expected to fail validation with exit 1.
        for (String[] args : new String[][] { {}, { "-m", "unknown" }, { "-m", "sign", "-h", "ab12", "-p", "x" } }) {
            final Run run = run(home, args);
            assertEquals(1, run.exit(), run.output());
            assertTrue(run.output().contains("StackTrace: java.lang.IllegalArgumentException"), run.output());
        }
        // An option the parser does not know fails before validation, so the output begins with
        // the parse message instead of a stack trace.
        final Run unknownOption = run(home, "-m", "test", "-x", "1");
        assertEquals(1, unknownOption.exit(), unknownOption.output());
        assertTrue(unknownOption.output().startsWith("Parse error: "), unknownOption.output());
    }
}
