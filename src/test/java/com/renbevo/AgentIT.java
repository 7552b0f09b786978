/*
 * Integration tests that run inside a JVM already carrying the agent and check the reload path on
 * the class Sample. Each reload test creates a Sample first and then compiles a new Sample version
 * into java/working/config, relative to the working directory. It then triggers a reload directly,
 * in a batch, or through a trigger file, and asserts that the old instance now returns the new
 * text. Every test writes its own version before reloading, so the tests do not rely on their run
 * order even though they share one redefined class.
 */
package com.renbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

/** Runs in a JVM started with -javaagent:target/hotreload-agent.jar, in target/it-work. */
class AgentIT {

    /** Compiles the source of the public class name into the directory out. */
    static void compile(String name, String source, String out) throws Exception {
        // A fresh temporary directory per call keeps the file name equal to the public class name,
        // as javac requires, without clashes between calls.
        Path file = Files.createTempDirectory("source").resolve(name + ".java");
        Files.writeString(file, source);
        // With null streams javac uses the standard streams, and exit code 0 means success, so a
        // compile error fails the calling test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out, file.toString()));
    }

    /** Compiles a Sample whose value() returns value, with extra members, into java/working/config. */
    private static void writeSample(String value, String extra) throws Exception {
        // The value is placed in a string literal without escaping, so it must not contain quotes
        // or backslashes.
        compile("Sample", "package com.renbevo; public class Sample { public String value() { return \""
                + value + "\"; } " + extra + " }", "java/working/config");
    }

    @Test
    void agentStartsWithRedefinition() {
        assertTrue(HotReloadAgent.isAgentActive());
        assertTrue(HotReloadAgent.getInstrumentation().isRedefineClassesSupported());
    }

    @Test
    void reloadRunsNewBodyInExistingInstance() throws Exception {
        // The instance exists before the reload, so the assertion proves that the already loaded
        // class changed.
        Sample sample = new Sample();
        writeSample("reloaded", "");
        assertTrue(HotReloadAgent.triggerReload("com.renbevo.Sample"));
        assertEquals("reloaded", sample.value());
    }

    @Test
    void batchGoesOnAfterAFailure() throws Exception {
        Sample sample = new Sample();
        writeSample("batch", "");
        // The missing class comes first, so the Sample result shows that one failure does not stop
        // the rest of the batch.
        HotReloadAgent.triggerReloadBatch("com.renbevo.Missing", "com.renbevo.Sample");
        assertEquals("batch", sample.value());
    }

    @Test
    void triggerFileReloadsClass() throws Exception {
        Sample sample = new Sample();
        writeSample("file", "");
        Files.writeString(Path.of("reload.trigger"), "com.renbevo.Sample\n");
        // The trigger file is handled asynchronously, so the test polls every 100 ms for up to 5
        // seconds before the final check.
        long deadline = System.currentTimeMillis() + 5000;
        while (!sample.value().equals("file") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("file", sample.value());
    }

    @Test
    void reloadClassFailsOnEachErrorPath() throws Exception {
        assertFalse(ClassReloader.reloadClass("com.renbevo.Missing"), "not on the class path");
        assertFalse(ClassReloader.reloadClass("com.renbevo.AgentIT"), "no class file");
        writeSample("schema", "public int added() { return 1; }");
        // Adding a method changes the class schema, which JVM class redefinition rejects.
        assertFalse(ClassReloader.reloadClass("com.renbevo.Sample"), "schema change");
        assertFalse(ClassReloader.reloadClass("[Ljava.lang.String;"), "array class");
    }
}
