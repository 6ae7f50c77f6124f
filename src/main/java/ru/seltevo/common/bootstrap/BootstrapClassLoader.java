package ru.seltevo.common.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class loader over the given URLs plus every jar found under a library folder and its subfolders.
 */
public class BootstrapClassLoader extends URLClassLoader {

    public BootstrapClassLoader(String libDir, URL[] urls, ClassLoader parent) throws MalformedURLException {
        super(buildUrls(libDir, urls), parent);
    }

    /**
     * The given URLs come first, then the jars of libDir in name order, each folder before its
     * subfolders. A missing libDir adds nothing.
     */
    private static URL[] buildUrls(String libDir, URL[] urls) throws MalformedURLException {
        List<URL> result = new ArrayList<URL>(Arrays.asList(urls));
        addJars(new File(libDir), result);
        return result.toArray(new URL[result.size()]);
    }

    private static void addJars(File dir, List<URL> result) throws MalformedURLException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        List<File> subDirs = new ArrayList<File>();
        for (File file : files) {
            if (file.isDirectory()) {
                subDirs.add(file);
            } else if (file.getName().toLowerCase().endsWith(".jar")) {
                result.add(file.toURI().toURL());
            }
        }
        for (File subDir : subDirs) {
            addJars(subDir, result);
        }
    }
}
