/*
 * Compiles the Java sources under a configured folder into a fresh temporary directory and loads
 * classes from there through a URLClassLoader whose parent is this class's loader. loadClass and
 * newInstance both go through the synchronized getLoader, which compiles on first use and again
 * whenever the core settings' init date is newer than the last compile. Each compile replaces the
 * loader and deletes the previous class directory. Compile errors are logged, not thrown.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Динамические классы: исходники Java из папки dynamic.src.dir (по умолчанию dyn), скомпилированные
 * при первом обращении и заново после перезагрузки настроек ядра.
 */
public class DynamicClassManager
{
	private static final Logger log = Logger.getLogger(DynamicClassManager.class);

	private static final DynamicClassManager instance = new DynamicClassManager();

	/**
	 * The loader, its class directory and the compile time change only inside compile, which only
	 * getLoader calls while holding the lock.
	 */
	private URLClassLoader loader;
	private File classDir;
	private long compileTime;

	private DynamicClassManager()
	{
	}

	public static DynamicClassManager getInstance()
	{
		return instance;
	}

	public Class<?> loadClass(String name)
		throws ClassNotFoundException
	{
		return getLoader().loadClass(name);
	}

	/**
	 * Новый экземпляр динамического класса name типа type, или null (ошибка в логе), если класса
	 * нет, он не компилируется или не того типа.
	 */
	public <T> T newInstance(Class<T> type, String name)
	{
		try
		{
			Class<?> clazz = loadClass(name);
			if (!type.isAssignableFrom(clazz))
			{
				log.error("Dynamic class " + name + " is not " + type.getName());
				return null;
			}
			// Needs a no-argument constructor that can be reached from here. Otherwise the
			// exception is logged below and null is returned.
			return type.cast(clazz.getDeclaredConstructor().newInstance());
		}
		catch(ClassNotFoundException e)
		{
			log.error("Dynamic class " + name + " not found (missing or not compiling)");
			return null;
		}
		catch(Exception | LinkageError e)
		{
			// LinkageError is caught too, for example a NoClassDefFoundError when a dynamic class
			// refers to a class that cannot be found.
			log.error("Dynamic class " + name + " not available: " + e, e);
			return null;
		}
	}

	/**
	 * Компилирует при первом обращении и когда настройки ядра перезагружены после компиляции
	 * (Setup.getInitDate новее).
	 */
	private synchronized ClassLoader getLoader()
		throws ClassNotFoundException
	{
		Setup setup = Setup.getSetup();
		if (loader == null || setup.getInitDate().getTime() > compileTime)
		{
			compile(setup);
		}
		// Still null only when every compile so far ended in an exception.
		if (loader == null)
		{
			throw new ClassNotFoundException("dynamic classes are not compiled, see the log");
		}
		return loader;
	}

	private void compile(Setup setup)
	{
		// The time is taken before compiling. Once a loader exists, a failed compile is therefore
		// not retried until the settings are reloaded again. While no loader exists, each call
		// retries.
		compileTime = System.currentTimeMillis();
		File srcDir = new File(setup.get("dynamic.src.dir", "dyn"));
		try
		{
			// Each compile writes into a new directory, so the old loader keeps its classes until
			// it is closed below.
			File dir = Files.createTempDirectory("dynamic").toFile();
			List<File> files = Collections.emptyList();
			if (srcDir.isDirectory())
			{
				try (Stream<Path> paths = Files.walk(srcDir.toPath()))
				{
					// Subfolders are walked as well. Only files ending in .java are passed to the
					// compiler.
					files = paths.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
				}
			}
			log.info("Compiling " + files.size() + " dynamic source(s) from " + srcDir.getAbsolutePath());

			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			// With no compiler or no sources, the loader is still rebuilt over the empty
			// directory, so lookups end in ClassNotFoundException instead of reaching the old
			// classes.
			if (compiler == null)
			{
				log.error("No Java compiler: the server must run on a JDK to compile dynamic classes");
			}
			else if (files.size() > 0)
			{
				// On errors the loader is replaced anyway, and whatever class files javac did
				// write can be loaded.
				String errors = compile(compiler, files, srcDir, dir);
				if (errors != null)
				{
					log.error("Dynamic sources do not compile:\n" + errors);
				}
			}

			// An exception thrown before this point leaves the old loader and directory in place.
			if (loader != null)
			{
				loader.close();
			}
			// Null on the first compile, which delete skips.
			delete(classDir);
			classDir = dir;
			loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, DynamicClassManager.class.getClassLoader());
		}
		catch(Exception e)
		{
			log.error("Dynamic classes compile error: " + e.getMessage(), e);
		}
	}

	/**
	 * @return текст ошибок компиляции или null, если скомпилировано
	 */
	private String compile(JavaCompiler compiler, List<File> files, File srcDir, File dir)
		throws Exception
	{
		StringWriter out = new StringWriter();
		try (StandardJavaFileManager fm = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8))
		{
			// -sourcepath lets javac find referenced sources, -proc:none turns off annotation
			// processing, and -g keeps debug information.
			List<String> options = Arrays.asList("-d", dir.getPath(), "-classpath", classPath(),
				"-sourcepath", srcDir.getPath(), "-encoding", "UTF-8", "-proc:none", "-g");
			// No diagnostic listener is given, so messages go to out. call returns false if
			// anything failed.
			boolean ok = compiler.getTask(out, fm, null, options, null, fm.getJavaFileObjectsFromFiles(files)).call();
			return ok ? null : out.toString();
		}
	}

	/**
	 * Классы сервера: URL цепочек загрузчиков (сервер запускается загрузчиком Boot над lib/*.jar)
	 * и java.class.path.
	 */
	private static String classPath()
		throws Exception
	{
		Set<String> paths = new LinkedHashSet<String>();
		// Both loader chains are walked up to the root. Only file: URLs are taken, and the
		// LinkedHashSet drops repeats while keeping first-seen order.
		for (ClassLoader cl : new ClassLoader[] { Thread.currentThread().getContextClassLoader(), DynamicClassManager.class.getClassLoader() })
		{
			for (; cl != null; cl = cl.getParent())
			{
				if (cl instanceof URLClassLoader)
				{
					for (URL url : ((URLClassLoader)cl).getURLs())
					{
						if ("file".equals(url.getProtocol()))
						{
							paths.add(new File(url.toURI()).getPath());
						}
					}
				}
			}
		}
		paths.addAll(Arrays.asList(System.getProperty("java.class.path", "").split(File.pathSeparator)));
		return String.join(File.pathSeparator, paths);
	}

	private static void delete(File dir)
	{
		if (dir == null)
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath()))
		{
			// Reverse order removes children before their folders, for example dir/a/B.class, then
			// dir/a, then dir. Failed single deletes are ignored.
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch(IOException e)
		{
			log.warn("Can't delete " + dir + ": " + e);
		}
	}
}
