/*
 * Acts as a Java agent that captures the JVM's Instrumentation at startup and offers three ways to
 * request class reloads, each handed to ClassReloader.reloadClass. The three are a console command
 * loop, a polling watcher on a trigger file, and static methods the application can call. premain
 * stores the instrumentation before starting both background threads, so those threads and
 * ClassReloader see it through getInstrumentation. The watcher's running state is one shared
 * static flag that the console's watch command can clear or set again. Both threads are daemons.
 */
package com.renbevo;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.Scanner;

public class HotReloadAgent {
    
    /**
     * Set by premain and read by ClassReloader through getInstrumentation; it stays null when the
     * JVM was started without this agent.
     */
    private static Instrumentation instrumentation;
    /**
     * Loop condition for the watcher thread. startFileWatcher sets it, the console's watch off
     * clears it, and the watcher stops at its next check.
     */
    private static boolean fileWatcherEnabled = false;
    
    /**
     * Called when JVM starts with -javaagent flag
     */
    public static void premain(String args, Instrumentation inst) {
        // Assigned before either thread starts, so Thread.start makes the value visible to both
        // threads. The JVM calls premain before the application's main when the agent is given
        // with -javaagent, and args holds any option text after the jar name.
        instrumentation = inst;
        
        System.out.println("\n==============================================================");
        System.out.println("          HOT RELOAD AGENT - STARTED                       ");
        System.out.println("==============================================================");
        System.out.println("Agent: ACTIVE");
        System.out.println("JVM Capabilities:");
        System.out.println("  - Redefine Classes: " + inst.isRedefineClassesSupported());
        System.out.println("  - Retransform Classes: " + inst.isRetransformClassesSupported());
        System.out.println("\nReload Methods:");
        System.out.println("  1. File-based: echo ClassName > reload.trigger");
        System.out.println("  2. Programmatic: HotReloadAgent.triggerReload(className)");
        System.out.println("  3. Batch reload: HotReloadAgent.triggerReloadBatch(...)");
        System.out.println("\nFile Watcher: ENABLED (monitoring reload.trigger)");
        System.out.println("==============================================================\n");
        
        // Start file watcher
        startFileWatcher();
        startCommandListener();
    }
    
    /**
     * Interactive command listener - allows user to trigger reloads via console
     */
    private static void startCommandListener() {
        // Reads commands from standard input, one line at a time, until input ends or the thread
        // is interrupted.
        Thread commandThread = new Thread(() -> {
            Scanner scanner = new Scanner(System.in);
            
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    System.out.print("Agent> ");
                    // At end of input (no console, or standard input closed) the listener ends.
                    if (!scanner.hasNextLine()) break;
                    String input = scanner.nextLine().trim();
                    
                    if (input.isEmpty()) continue;
                    
                    // Splitting with limit 2 keeps everything after the first whitespace run as
                    // one argument: "list com.renbevo" gives command list and argument
                    // com.renbevo. Only the command word is lowercased, so class names keep their
                    // case.
                    String[] parts = input.split("\\s+", 2);
                    String command = parts[0].toLowerCase();
                    String argument = parts.length > 1 ? parts[1] : "";
                    
                    switch (command) {
                        case "reload":
                            if (argument.isEmpty()) {
                                System.out.println("Usage: reload <ClassName>");
                            } else {
                                ClassReloader.reloadClass(argument);
                            }
                            break;
                            
                        case "status":
                            if (argument.isEmpty()) {
                                System.out.println("Usage: status <ClassName>");
                            } else {
                                ClassReloader.checkClassStatus(argument);
                            }
                            break;
                            
                        case "list":
                            ClassReloader.listLoadedClasses(argument.isEmpty() ? null : argument);
                            break;
                            
                        // on and off are matched case-sensitively. Turning the watcher on starts a
                        // new thread whose remembered timestamp begins at 0, so an existing
                        // non-empty trigger file is reloaded once more.
                        case "watch":
                            if (argument.equals("on")) {
                                if (!fileWatcherEnabled) {
                                    startFileWatcher();
                                } else {
                                    System.out.println("File watcher already running");
                                }
                            } else if (argument.equals("off")) {
                                // Clearing the flag does not interrupt the watcher thread; it
                                // notices on its next loop check after its one-second sleep and
                                // then prints that it stopped.
                                fileWatcherEnabled = false;
                                System.out.println("File watcher disabled");
                            } else {
                                System.out.println("Usage: watch on|off");
                            }
                            break;
                            
                        case "help":
                            showHelp();
                            break;
                            
                        case "exit":
                        case "quit":
                            System.out.println("Shutting down...");
                            System.exit(0);
                            break;
                            
                        // Any first word that is not a command makes the whole trimmed line a
                        // class name, so typing com.example.Foo alone reloads it; a misspelt
                        // command becomes a failed class lookup.
                        default:
                            // Treat unknown command as class name to reload
                            ClassReloader.reloadClass(input);
                    }
                    
                } catch (Exception e) {
                    // Catching here keeps the loop alive after a failing command, so the next
                    // prompt still appears.
                    System.out.println("Command error: " + e.getMessage());
                }
            }
        });
        
        // As a daemon, the listener does not keep the JVM running once the application's own
        // non-daemon threads have ended.
        commandThread.setDaemon(true);
        commandThread.setName("HotReload-CLI");
        commandThread.start();
    }
    
    /**
     * File watcher - monitors reload.trigger file
     */
    private static void startFileWatcher() {
        // The flag is set before the thread starts, so the new loop sees it true on its first
        // check.
        fileWatcherEnabled = true;
        System.out.println("\n[File Watcher] ENABLED");
        System.out.println("[File Watcher] Monitoring: reload.trigger");
        System.out.println("[File Watcher] Usage: echo ClassName > reload.trigger\n");
        
        Thread watcherThread = new Thread(() -> {
            // The trigger file is resolved against the JVM's working directory. lastModified
            // starts at 0, so a file that is already present with content triggers one reload on
            // the first pass.
            File triggerFile = new File("reload.trigger");
            long lastModified = 0;
            
            while (fileWatcherEnabled) {
                try {
                    if (triggerFile.exists()) {
                        long modified = triggerFile.lastModified();
                        
                        // Only a strictly newer timestamp counts, so a rewrite that leaves the
                        // modification time unchanged is not seen. The timestamp is stored before
                        // the read, so a version that fails to read or holds only whitespace is
                        // skipped, not retried.
                        if (modified > lastModified) {
                            lastModified = modified;
                            
                            // Read class name from file
                            String className = new String(
                                Files.readAllBytes(triggerFile.toPath())
                            ).trim();
                            
                            // The bytes are decoded with the platform default charset, and
                            // trimming removes surrounding whitespace such as the newline that
                            // echo adds.
                            if (!className.isEmpty()) {
                                System.out.println("\n[File Watcher] Trigger detected!");
                                ClassReloader.reloadClass(className);
                            }
                        }
                    }
                    
                    // The one-second poll bounds both how soon a trigger is noticed and how long a
                    // stop request takes to take effect.
                    Thread.sleep(1000); // Check every second
                    
                } catch (InterruptedException e) {
                    // An interrupt ends the loop at once instead of waiting for the flag to be
                    // cleared.
                    break;
                } catch (Exception e) {
                    // Other failures, such as the file vanishing between the exists check and the
                    // read, are printed and polling continues.
                    System.out.println("[File Watcher] Error: " + e.getMessage());
                }
            }
            
            System.out.println("[File Watcher] Stopped");
        });
        
        watcherThread.setDaemon(true);
        watcherThread.setName("HotReload-FileWatcher");
        watcherThread.start();
    }
    
    /**
     * Manually trigger a reload (can be called from your application)
     */
    public static boolean triggerReload(String className) {
        // The reload runs on the calling thread, and the call returns reloadClass's result, which
        // is true only when redefineClasses completed.
        System.out.println("\n[API] Reload triggered programmatically for: " + className);
        return ClassReloader.reloadClass(className);
    }
    
    /**
     * Reload multiple classes at once
     */
    public static void triggerReloadBatch(String... classNames) {
        // Each name is redefined in its own call, in argument order. A failure does not stop the
        // remaining names, and the individual results are discarded. With no arguments, only a
        // count of 0 is printed.
        System.out.println("\n[API] Batch reload triggered for " + classNames.length + " classes");
        for (String className : classNames) {
            ClassReloader.reloadClass(className);
        }
    }
    
    /**
     * Get the Instrumentation instance
     */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }
    
    /**
     * Check if agent is loaded
     */
    public static boolean isAgentActive() {
        // Becomes true once premain has stored the instrumentation; the shown code never clears it
        // afterwards.
        return instrumentation != null;
    }
    
    /**
     * Prints fixed text only and reads no state.
     */
    private static void showHelp() {
        System.out.println("\n==============================================================");
        System.out.println("                    AGENT HELP                             ");
        System.out.println("==============================================================");
        System.out.println("\n1. CLI COMMANDS:");
        System.out.println("   reload <ClassName>     - Reload class (e.g., reload TestClass)");
        System.out.println("   status <ClassName>     - Show class information");
        System.out.println("   list [filter]          - List loaded classes");
        System.out.println("   watch on|off           - Toggle file watcher");
        System.out.println("   help                   - Show this help");
        System.out.println("   exit                   - Exit application");
        
        System.out.println("\n2. FILE-BASED TRIGGER:");
        System.out.println("   PowerShell: echo TestClass > reload.trigger");
        System.out.println("   Bash:       echo TestClass > reload.trigger");
        
        System.out.println("\n3. PROGRAMMATIC API (from your Java code):");
        System.out.println("   HotReloadAgent.triggerReload(\"com.example.MyClass\");");
        System.out.println("   HotReloadAgent.triggerReloadBatch(\"Class1\", \"Class2\");");
        
        System.out.println("\n4. WHAT YOU CAN RELOAD:");
        System.out.println("   ✓ Method body changes (code inside methods)");
        System.out.println("   ✓ Static initializer changes");
        System.out.println("   ✗ Adding/removing methods (NOT SUPPORTED)");
        System.out.println("   ✗ Adding/removing fields (NOT SUPPORTED)");
        System.out.println("   ✗ Changing signatures (NOT SUPPORTED)");
        
        System.out.println("\n5. WORKFLOW:");
        System.out.println("   a) Start app: java -javaagent:hotreload-agent.jar YourApp");
        System.out.println("   b) Modify method body in .java file");
        System.out.println("   c) Compile: javac MyClass.java");
        System.out.println("   d) Reload: type 'reload MyClass' or use trigger file");
        System.out.println("   e) Changes take effect immediately!");
        
        System.out.println("==============================================================\n");
    }
}
