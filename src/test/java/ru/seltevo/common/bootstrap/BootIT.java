/*
 * Runs Boot in a separate java process inside a temporary copy of target/app and checks its output
 * file and exit code. app copies the runnable folder without the contents of tmp, log and modules,
 * and adds chosen test classes under classes/. java starts a JVM with boot.jar and the copy's root
 * on the class path, with all output in out.txt, and delete removes the copy. ServerIT uses the
 * same helpers. Each test here gets a fresh copy holding Probe and one file waiting in
 * lib.app.update.
 */
package ru.seltevo.common.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Boot started as a user starts it, in a copy of the runnable folder target/app. */
public class BootIT {

    /** Main class put into classes/: it loads classes from lib/ and lib/app/, then calls Boot.exit(). */
    public static class Probe {
        public static void main(String[] args) throws Exception {
            // Loading without initializing shows that a library class and an application class are
            // both reachable through Probe's loader.
            Class.forName("org.apache.log4j.Logger", false, Probe.class.getClassLoader());
            Class.forName("ru.seltevo.bgbilling.server.util.Setup", false, Probe.class.getClassLoader());
            System.out.println("main " + String.join(" ", args));
            Boot.exit();
        }

        /**
         * The tests expect "exit called" right after main's line, so Boot.exit reaches this method
         * of the main class.
         */
        public static void exit() {
            System.out.println("exit called");
        }
    }

    /** A copy of target/app without its run-time files, holding the given classes in classes/. */
    public static Path app(Class<?>... classes) throws Exception {
        Path src = Paths.get("target/app");
        Path dst = Files.createTempDirectory("app");
        // Files.walk lists a folder before its contents, so each folder is copied as an empty
        // directory before its files.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = src.relativize(p).toString();
                // The tmp, log and modules folders themselves are still copied, empty, because a
                // bare "tmp" does not match the pattern.
                if (!rel.matches("(tmp|log|modules)/.*")) {
                    Files.copy(p, dst.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (Class<?> c : classes) {
            // For example, ru.seltevo.common.bootstrap.BootIT$Probe becomes
            // ru/seltevo/common/bootstrap/BootIT$Probe.class, copied from the test output.
            String file = c.getName().replace('.', '/') + ".class";
            Files.createDirectories(dst.resolve("classes/" + file).getParent());
            Files.copy(Paths.get("target/test-classes/" + file), dst.resolve("classes/" + file));
        }
        return dst;
    }

    /** java -cp boot.jar:. args..., in dir, output (with errors) into dir/out.txt. */
    public static Process java(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", "boot.jar" + File.pathSeparator + "."));
        cmd.addAll(Arrays.asList(args));
        // Output goes to a file instead of a pipe, so the child never blocks on an unread buffer
        // and the text can still be read after exit.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    public static String out(Path dir) throws Exception {
        return new String(Files.readAllBytes(dir.resolve("out.txt")));
    }

    public static void delete(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private Path app;

    @Before
    public void copyApp() throws Exception {
        app = app(Probe.class);
        // A file in lib.app.update is what a start run should move into lib/app.
        Files.createDirectories(app.resolve("lib.app.update"));
        Files.write(app.resolve("lib.app.update/new.txt"), new byte[] {1});
    }

    @After
    public void deleteApp() throws Exception {
        delete(app);
    }

    private String boot(int status, String... args) throws Exception {
        Process p = java(app, args);
        // Waits up to 60 seconds; if the exit code does not match, the failure message is the
        // process output.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out(app), status, p.exitValue());
        return out(app);
    }

    @Test
    public void startUpdatesLibsPrintsInfoAndRunsMainAndExit() throws Exception {
        // With "start", Boot moves the update and, with -Dboot.info=1, prints runtime info; main
        // receives the arguments that follow the class name.
        String out = boot(0, "-Dboot.info=1", Boot.class.getName(), Probe.class.getName(), "start", "x");
        assertTrue(out, out.contains("Updated new.txt") && out.contains("Java Runtime: ")
            && out.contains("main start x\nexit called"));
        assertTrue(Files.exists(app.resolve("lib/app/new.txt")));
        assertFalse(Files.exists(app.resolve("lib.app.update/new.txt")));
    }

    @Test
    public void withoutStartNoUpdateNorInfoAndNoClassFails() throws Exception {
        String out = boot(0, Boot.class.getName(), Probe.class.getName(), "x");
        // Without start the update stays put and no info is printed. With no main class, Boot
        // exits with status 1 and prints an IllegalArgumentException trace.
        assertTrue(out, out.contains("main x") && !out.contains("Java Runtime"));
        assertTrue(Files.exists(app.resolve("lib.app.update/new.txt")));
        out = boot(1, Boot.class.getName());
        assertTrue(out, out.contains("IllegalArgumentException: Main class not specified!\n\tat "));
    }
}
