/*
 * Starts the README example in a separate JVM with the built agent jar and checks its combined
 * console output. The helper compiles the example twice into a per-test directory, once unchanged
 * into classes and once with the greeting text replaced into java/working/config. The child
 * process uses that directory as its working directory, so the relative config path resolves
 * inside it. Output goes to out.txt, which each test reads only after the process has ended.
 */
package com.renbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Starts the README's example application with the built agent jar and types at its console. */
class ConsoleIT {

    /** Compiles the example into dir/classes, an edited Greeter into dir/java/working/config, and starts it there. */
    private static Process startExample(Path dir) throws Exception {
        String source = Files.readString(Path.of(System.getProperty("example.source")));
        AgentIT.compile("Main", source, dir.resolve("classes").toString());
        // The edited copy gives the config directory a Greeter class whose message differs, ready
        // to be reloaded.
        AgentIT.compile("Main", source.replace("Hello from the first Greeter", "Hello after a reload"),
                dir.resolve("java/working/config").toString());
        // Using java.home starts the child on the same JDK as the tests.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agent.jar"), "-cp", "classes", "Main")
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    @Test
    void consoleAnswersEachCommand() throws Exception {
        Path dir = Path.of("console").toAbsolutePath();
        Process app = startExample(dir);
        try (Writer input = new OutputStreamWriter(app.getOutputStream())) {
            // The writer closes at the end of the try block, so the child sees end of input after
            // exit.
            input.write("status Greeter\nlist Greet\nreload\nwatch off\nwatch on\nhelp\nGreeter\nexit\n");
        }
        assertTrue(app.waitFor(30, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("out.txt"));
        // Passing out as the message prints the whole console output if the exit code is wrong.
        assertEquals(0, app.exitValue(), out);
        for (String expected : new String[] {"- message()", "Modifiable:     true", "Greeter [MODIFIABLE]",
                "Total: 1 classes", "Usage: reload <ClassName>", "File watcher disabled", "AGENT HELP",
                "SUCCESS", "Shutting down..."}) {
            assertTrue(out.contains(expected), expected + " missing in:\n" + out);
        }
    }

    @Test
    void endOfInputEndsTheListener() throws Exception {
        Path dir = Path.of("eof").toAbsolutePath();
        Process app = startExample(dir);
        // Closing stdin right away gives the console listener end of input. The three second pause
        // gives it time to react.
        app.getOutputStream().close();
        Thread.sleep(3000);
        app.destroy();
        app.waitFor();
        String out = Files.readString(dir.resolve("out.txt"));
        // That text is what Scanner reports when it reads past end of input.
        assertFalse(out.contains("No line found"), "listener kept reading after end of input");
        // The greeting shows that the main loop kept running after input ended, which is why the
        // process has to be destroyed.
        assertTrue(out.contains("Hello from the first Greeter"), out);
    }
}
