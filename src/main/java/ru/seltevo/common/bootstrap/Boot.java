/*
 * Starts an application whose main class is named by the first argument. It may first move updated
 * files into lib/app, then installs a BootstrapClassLoader as the thread's context loader, loads
 * the class through it and calls that class's static main with the remaining arguments. The loader
 * and class name are kept on one static instance, so exit can later call the same class's static
 * exit method through the same loader. Because of this, exit needs main to have run first.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class Boot {

    public static final String PREFIX = "ru.seltevo.common.bootstrap.";

    public static final String ADMIN_PORT = PREFIX + "adminPort";

    public static final String BOOTSTRAP_BUNDLE = PREFIX + "bootstrapBundle";

    /**
     * Instance used by main and exit.
     */
    protected static Boot bootstrap = null;

    protected String mainClass;

    protected ClassLoader classLoader;

    /**
     * Relative to the working directory, like the update directory below.
     */
    public static final String LIB_APP_DIR = "lib/app";

    public static final String LIB_APP_UPDATE_DIR = "lib.app.update";

    protected String[] init(final String[] args) throws
        SecurityException, IllegalArgumentException, MalformedURLException {

        // Set Looader
        ClassLoader parent = Thread.currentThread().getContextClassLoader();

        // Built from the name "lib" and the URL of the classes directory, with the previous
        // context loader as parent.
        ClassLoader loader =
            new BootstrapClassLoader("lib",
                    new URL[] {new File("classes").toURI().toURL()}, parent);

        Thread.currentThread().setContextClassLoader(loader);

        // check main class
        if (args.length > 0 && args[0] != null && args[0].length() != 0) {
            mainClass = args[0];
            classLoader = loader;
            // The class name is dropped: {"a.Main","start"} sets mainClass to "a.Main" and returns
            // {"start"}. A missing or empty first argument throws, after the context loader has
            // already been replaced.
            return Arrays.copyOfRange(args, 1, args.length);
        }

        throw new IllegalArgumentException("Main class not specified!");
    }

    private void updateLibs() {
        File currentLib = new File(LIB_APP_DIR);
        File libUpdate = new File(LIB_APP_UPDATE_DIR);
        
        // Nothing is moved unless the update directory is readable and lib/app is writable. Each
        // entry of the update directory then replaces the file of the same name in lib/app.
        if (libUpdate.exists() && libUpdate.canRead() && currentLib.exists() && currentLib.canWrite()) {
            for (File file : libUpdate.listFiles()) {
                String existsLibName = currentLib.getAbsolutePath() + File.separator +
                        file.getName();
                File existsLib = new File(existsLibName);
                try {
                    // works onto another volume too; a failed move is printed instead of "Updated"
                    Files.move(file.toPath(), existsLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Updated " + file.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void print() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(System.getProperty("java.vendor"));
        buffer.append(" ");
        buffer.append(System.getProperty("java.vm.name"));
        buffer.append(" [");
        buffer.append(System.getProperty("java.version"));
        buffer.append("] ");
        buffer.append(System.getProperty("java.home"));
        System.out.println("Java Runtime: " + buffer.toString());

        RuntimeMXBean runtimeMXBean =
            ManagementFactory.getRuntimeMXBean();
        if (runtimeMXBean != null) {
            System.out.println("  Runtime name: " +
                runtimeMXBean.getName());
        }

        System.out.println("  Java endorsed dirs: " +
            System.getProperty("java.endorsed.dirs"));

        System.out.println("  OS: " +
                System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " [" +
                System.getProperty("os.arch") + "], " +
                "file.encoding: " + System.getProperty("file.encoding") +
                ", user.name: " + System.getProperty("user.name"));

        buffer = new StringBuilder();
        buffer.append("current=");
        // Sizes are in KiB: 268435456 bytes shows as 262144k.
        buffer.append(Runtime.getRuntime().totalMemory()/1024);
        buffer.append("k  free=");
        buffer.append(Runtime.getRuntime().freeMemory()/1024);
        buffer.append("k  max=");
        buffer.append(Runtime.getRuntime().maxMemory()/1024);
        buffer.append("k");
        System.out.println("  Heap sizes: " + buffer.toString());
    }

    protected void boot(String[] args)
        throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, MalformedURLException {

        // Runs before init, so args[1] is still the word after the class name:
        // {"a.Main","-estart"} triggers the move. It also means files are replaced before the
        // class loader is created.
        if (System.getProperty("log4j.configuration") != null ||
            args.length > 1 && ("start".equals(args[1]) || "-estart".equals(args[1]))) {

            updateLibs();
        }

        args = init(args);

        // Off by default; any value of boot.info other than "0" prints the runtime details.
        if (!"0".equals(System.getProperty("boot.info", "0"))) {
            print();
        }

        // Passing true initialises the class, running its static initialisers, before main is
        // looked up.
        Class<?> clazz = Class.forName(mainClass, true, classLoader);
        Method main = clazz.getMethod("main", new Class[] {String[].class});
        // The array is wrapped in Object[] so it reaches main as its single String[] parameter
        // instead of being spread as varargs.
        main.invoke(null, new Object[] {args});
    }

    protected boolean exitImpl() {
        try {
            // The same loader returns the already loaded class. Any failure, including an
            // exception thrown by exit, is printed and reported as false.
            Class<?> clazz = Class.forName(mainClass, true, classLoader);
            Method exit = clazz.getMethod("exit");
            exit.invoke(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void loadProperies(final ClassLoader loader, String bundleName) {
        try {
            ResourceBundle bundle =
                ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);

            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = bundle.getString(key);
                if (!System.getProperties().containsKey(key)) {
                    if (value != null && value.trim().length() > 0) {
                        System.setProperty(key, value);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Main entry point.
     *
     * @param args Command line arguments.
     */
    public static void main(final String[] args) {
        // Failures from the target's main arrive as InvocationTargetException and, like any other
        // exception, end the JVM with status 1.
        try {
            bootstrap = new Boot();
            bootstrap.boot(args);
        } catch (Exception exc) {
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Calls exit on the loaded main class.
     */
    public static void exit() {
        // The boolean result is ignored.
        bootstrap.exitImpl();
    }
}
