/*
 * Redefines classes that are already loaded in the running JVM, using compiled class files on disk
 * and the Instrumentation instance that HotReloadAgent stores at startup. reloadClass first
 * resolves the class. It then checks that instrumentation exists and that both the class and the
 * JVM allow redefinition. Next it reads the new bytecode through readClassFile and passes it to
 * redefineClasses. Each step is reported, and false is returned at the first failing check or
 * exception. checkClassStatus and listLoadedClasses only print diagnostics from the same
 * instrumentation handle and change nothing.
 */
package com.renbevo;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.file.Files;
import java.util.Arrays;

public class ClassReloader {
    
    /**
     * Reloads a class by redefining it in the JVM
     */
    public static boolean reloadClass(String className) {
        // The timer starts before the lookup and the file read, so the reported time covers the
        // whole request, not only the redefinition.
        long startTime = System.currentTimeMillis();
        
        System.out.println("\n========================================");
        System.out.println("RELOAD REQUEST: " + className);
        System.out.println("========================================");
        
        // Class.forName with one argument resolves the name through this class's own loader and
        // initializes the class if needed. The name must therefore be fully qualified, for example
        // com.example.Foo, and visible to that loader; otherwise ClassNotFoundException jumps to
        // the first handler below.
        try {
            // Step 1: Load the class
            Class<?> clazz = Class.forName(className);
            System.out.println("✓ Class found in JVM: " + className);
            
            // Step 2: Get instrumentation
            Instrumentation inst = HotReloadAgent.getInstrumentation();
            // getInstrumentation returns null when premain never ran, meaning the JVM started
            // without this agent; returning here keeps the instrumentation calls below from
            // running on null.
            if (inst == null) {
                System.out.println("✗ ERROR: Instrumentation not available!");
                System.out.println("  Make sure agent is loaded with -javaagent flag");
                return false;
            }
            
            // Step 3: Check if class is modifiable
            if (!inst.isModifiableClass(clazz)) {
                // isModifiableClass is false for primitive and array classes and for any class the
                // JVM refuses to change. These checks come before the disk read, so an
                // unchangeable class costs no file access.
                System.out.println("✗ ERROR: Class is NOT modifiable");
                System.out.println("  Reason: System class or Bootstrap ClassLoader");
                System.out.println("  ClassLoader: " + clazz.getClassLoader());
                return false;
            }
            System.out.println("✓ Class is modifiable");
            
            // Step 4: Check JVM capabilities
            if (!inst.isRedefineClassesSupported()) {
                // When redefinition is unsupported, redefineClasses would throw
                // UnsupportedOperationException, so the method stops before reading any file.
                System.out.println("✗ ERROR: JVM does not support class redefinition");
                System.out.println("  Check your JVM capabilities");
                return false;
            }
            System.out.println("✓ JVM supports redefinition");
            
            // Step 5: Read the new bytecode
            byte[] bytecode = readClassFile(className);
            // readClassFile has already printed why it failed, so only the false result is passed
            // on here.
            if (bytecode == null) {
                return false;
            }
            System.out.println("✓ Bytecode loaded: " + bytecode.length + " bytes");
            
            // Step 6: Create class definition and redefine
            ClassDefinition definition = new ClassDefinition(clazz, bytecode);
            // redefineClasses swaps the bytecode of the existing Class object: instances stay as
            // they are, frames already running old methods finish with the old code, and later
            // calls use the new bodies. Static initializers are not run again. A changed class
            // shape, such as added fields or methods, raises UnsupportedOperationException.
            inst.redefineClasses(definition);
            
            // Success!
            long elapsed = System.currentTimeMillis() - startTime;
            System.out.println("\n✓✓✓ SUCCESS! Class reloaded in " + elapsed + "ms ✓✓✓");
            System.out.println("  All existing instances updated with new method bodies");
            System.out.println("========================================\n");
            return true;
            
        } catch (ClassNotFoundException e) {
            System.out.println("✗ ERROR: Class not found in JVM: " + className);
            System.out.println("  The class must be loaded before it can be reloaded");
            System.out.println("  Hint: Make sure your application has already loaded this class");
            return false;
            
        } catch (UnsupportedOperationException e) {
            System.out.println("✗ ERROR: Unsupported operation");
            System.out.println("  Message: " + e.getMessage());
            System.out.println("  This usually means you tried to change the class schema");
            return false;
            
        } catch (UnmodifiableClassException e) {
            System.out.println("✗ ERROR: Cannot modify this class");
            System.out.println("  Message: " + e.getMessage());
            System.out.println("  Possible reasons:");
            System.out.println("    - Tried to add/remove methods or fields");
            System.out.println("    - Tried to change method signatures");
            System.out.println("    - Class is a primitive or array");
            return false;
            
        } catch (Exception e) {
            System.out.println("✗ ERROR: Unexpected failure");
            System.out.println("  " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reads the .class file from disk
     */
    private static byte[] readClassFile(String className) {
        // Location of the compiled class files
        String[] searchPaths = {
            "java" + File.separator + "working" + File.separator + "config" + File.separator + className.replace('.', File.separatorChar) + ".class"
            
        };
        
        // The class name maps to a path relative to the JVM's working directory. With '/' as the
        // separator, com.example.Foo becomes java/working/config/com/example/Foo.class, and a
        // nested name like com.example.Outer$Inner keeps its '$'. The first existing regular file
        // in searchPaths wins.
        System.out.println("Searching for class file...");
        File classFile = null;
        
        for (String path : searchPaths) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                classFile = file;
                System.out.println("✓ Found: " + file.getAbsolutePath());
                break;
            }
        }
        
        // Each searched location is printed as an absolute path, so the resolved working directory
        // is visible when nothing is found.
        if (classFile == null) {
            System.out.println("✗ ERROR: Class file not found!");
            System.out.println("  Searched locations:");
            for (String path : searchPaths) {
                System.out.println("    - " + new File(path).getAbsolutePath());
            }
            System.out.println("  Hint: Make sure the .class file is compiled and accessible");
            return null;
        }
        
        if (!classFile.canRead()) {
            System.out.println("✗ ERROR: Cannot read file: " + classFile.getAbsolutePath());
            System.out.println("  Check file permissions");
            return null;
        }
        
        try {
            // The raw bytes are returned unchecked; only redefineClasses validates them later. A
            // read failure becomes a null result, like the earlier failures.
            return Files.readAllBytes(classFile.toPath());
        } catch (Exception e) {
            System.out.println("✗ ERROR: Failed to read bytecode");
            System.out.println("  " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Check if a class can be reloaded (diagnostic method)
     */
    public static void checkClassStatus(String className) {
        System.out.println("\n========================================");
        System.out.println("CLASS STATUS: " + className);
        System.out.println("========================================");
        
        // Only reflection data and instrumentation queries are read here, so the class is not
        // changed. If the agent is absent, inst is null and the isModifiableClass call throws; the
        // generic handler then prints an error line.
        try {
            Class<?> clazz = Class.forName(className);
            Instrumentation inst = HotReloadAgent.getInstrumentation();
            
            System.out.println("Class Name:     " + clazz.getName());
            System.out.println("Simple Name:    " + clazz.getSimpleName());
            System.out.println("ClassLoader:    " + clazz.getClassLoader());
            System.out.println("Is Interface:   " + clazz.isInterface());
            System.out.println("Is Array:       " + clazz.isArray());
            System.out.println("Is Primitive:   " + clazz.isPrimitive());
            System.out.println("Modifiable:     " + inst.isModifiableClass(clazz));
            // getDeclaredMethods counts only methods declared in this class, private ones
            // included, and excludes inherited methods and constructors.
            System.out.println("Methods:        " + clazz.getDeclaredMethods().length);
            System.out.println("Fields:         " + clazz.getDeclaredFields().length);
            
            System.out.println("\nMethods:");
            Arrays.stream(clazz.getDeclaredMethods())
                .forEach(m -> System.out.println("  - " + m.getName() + "()"));
            
            System.out.println("\nReload Capability:");
            // The capability lines are fixed text chosen by isModifiableClass alone;
            // isRedefineClassesSupported is not consulted here.
            if (inst.isModifiableClass(clazz)) {
                System.out.println("  ✓ Can reload method bodies");
                System.out.println("  ✗ Cannot add/remove methods");
                System.out.println("  ✗ Cannot add/remove fields");
            } else {
                System.out.println("  ✗ Cannot reload this class");
            }
            
            System.out.println("========================================\n");
            
        } catch (ClassNotFoundException e) {
            System.out.println("✗ Class not loaded: " + className);
            System.out.println("========================================\n");
        } catch (Exception e) {
            System.out.println("✗ Error: " + e.getMessage());
            System.out.println("========================================\n");
        }
    }
    
    /**
     * List all loaded classes (for debugging)
     */
    public static void listLoadedClasses(String filter) {
        // getAllLoadedClasses covers classes from every loader, so a name can appear more than
        // once if different loaders defined it. The filter is a case-sensitive substring test on
        // the full name, and null matches every class; the console passes null when no argument is
        // given.
        Instrumentation inst = HotReloadAgent.getInstrumentation();
        Class<?>[] allClasses = inst.getAllLoadedClasses();
        
        System.out.println("\n========================================");
        System.out.println("LOADED CLASSES" + (filter != null ? " (filter: " + filter + ")" : ""));
        System.out.println("========================================");
        
        int count = 0;
        for (Class<?> clazz : allClasses) {
            if (filter == null || clazz.getName().contains(filter)) {
                System.out.println(clazz.getName() + " [" + 
                    (inst.isModifiableClass(clazz) ? "MODIFIABLE" : "LOCKED") + "]");
                count++;
            }
        }
        
        // The total counts only the classes that matched the filter, not all loaded classes.
        System.out.println("Total: " + count + " classes");
        System.out.println("========================================\n");
    }
}
