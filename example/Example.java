import com.torravio.util.ThreadPrintStream;
import com.torravio.util.classpath.ClassPathUtils;
import com.torravio.util.exceptions.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Uses the library's four jobs on files it makes in a temporary folder.
 */
public class Example
{

	/** Writes a jar holding the given entries, with a manifest Class-Path when one is given. */
	static File jar(File dir, String name, String classPath, String... entries) throws IOException
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (classPath != null)
		{
			manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		}
		File file = new File(dir, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
		{
			for (String entry : entries)
			{
				out.putNextEntry(new JarEntry(entry));
				out.write(("contents of " + entry).getBytes("UTF-8"));
			}
		}
		return file;
	}

	public static void main(String[] args) throws Exception
	{
		File dir = Files.createTempDirectory("example").toFile();
		File classes = new File(dir, "classes/conf");
		classes.mkdirs();
		new File(classes, "app.xml").createNewFile();
		File lib = jar(dir, "lib.jar", null, "lib/lib.xml");
		File main = jar(dir, "main.jar", "file:" + lib.getAbsolutePath(), "main.xml");
		File broken = new File(dir, "broken.jar");
		Files.write(broken.toPath(), "not a jar".getBytes("UTF-8"));

		// 1. Resources by extension: a folder, a jar, the jar its manifest names; broken.jar is warned about.
		String classPath = classes.getParent() + File.pathSeparator + main + File.pathSeparator + broken;
		System.out.println("found: " + new TreeSet<String>(ClassPathUtils.find(".xml", classPath)));

		// 2. A jar added to a URLClassLoader, then a resource loaded through it.
		URLClassLoader loader = new URLClassLoader(new URL[0], null);
		ClassPathUtils.addToClassLoader(lib, loader);
		ClassPathUtils.addToClassLoader(lib, loader);
		System.out.println("loader URLs: " + loader.getURLs().length + ", lib/lib.xml: "
				+ new String(loader.getResource("lib/lib.xml").openStream().readAllBytes(), "UTF-8"));

		// 3. Each thread's output kept apart.
		PrintStream console = ThreadPrintStream.init();
		String[] worker = new String[1];
		Thread thread = new Thread(() ->
		{
			System.out.println("printed by the worker");
			worker[0] = ThreadPrintStream.get().toString();
		});
		System.out.println("printed by main");
		System.err.println("error from main");
		thread.start();
		thread.join();
		String mine = ThreadPrintStream.get().toString();
		ThreadPrintStream.deinit();
		console.print("main captured:\n" + mine);
		System.out.print("worker captured:\n" + worker[0]);

		// 4. An exception rebuilt from another process's stack-trace text.
		RemoteException e = new RemoteException("request failed", "java.io.IOException: disk full\n"
				+ "\tat com.acme.Store.write(Store.java:42)\n"
				+ "\tat java.io.FileOutputStream.writeBytes(Native Method)\n"
				+ "\tat com.acme.Server.handle(Server.java:17)\n");
		System.out.println("remote: " + e.getMessage());
		for (StackTraceElement frame : e.getStackTrace())
		{
			System.out.println("\tat " + frame);
		}
	}

}
