/*
 * Tests ClassPathUtils.find and addToClassLoader against folders and jars built in a JUnit
 * temporary folder. The jar helper writes jars with empty entries and an optional manifest
 * Class-Path, err captures System.err around an action so warnings can be checked, and set builds
 * expected results. Each test first builds its files, then calls the utility and compares the
 * returned set or the loader's URLs.
 */
package com.torravio.util.classpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathUtilsTest
{

	private static final String SEP = File.pathSeparator;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a jar holding the given empty entries, with a manifest Class-Path when one is given. */
	private File jar(String name, String classPath, String... entries) throws IOException
	{
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (classPath != null)
		{
			manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		}
		final File file = new File(this.tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
		{
			for (String entry : entries)
			{
				out.putNextEntry(new JarEntry(entry));
			}
		}
		return file;
	}

	/** Runs the action and returns what it wrote to System.err. */
	private static String err(Runnable action)
	{
		final PrintStream old = System.err;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on so each println reaches the byte buffer before it is read.
		System.setErr(new PrintStream(bytes, true));
		try
		{
			action.run();
		}
		finally
		{
			// Restored in finally so a failing action does not leave System.err redirected for
			// later tests.
			System.setErr(old);
		}
		return bytes.toString();
	}

	private static HashSet<String> set(String... values)
	{
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void findsResourcesInFoldersAndJars() throws IOException
	{
		final File dir = this.tmp.newFolder("classes");
		new File(dir, "sub").mkdir();
		new File(dir, "a.xml").createNewFile();
		new File(dir, "sub/b.xml").createNewFile();
		new File(dir, "c.txt").createNewFile();
		final File jar = jar("lib.jar", null, "x/d.xml", "e.txt");
		// Counts open descriptors under /proc/self/fd, a Linux path, before and after find, to
		// show the jar's file handle is released.
		final int openFiles = new File("/proc/self/fd").list().length;
		// Folder results are relative to the folder with a leading slash, jar results are the bare
		// entry names, and c.txt and e.txt are left out by the extension filter.
		assertEquals(set("/a.xml", "/sub/b.xml", "x/d.xml"), ClassPathUtils.find(".xml", dir + SEP + jar));
		assertEquals("the jar is closed", openFiles, new File("/proc/self/fd").list().length);
	}

	@Test
	public void followsOnlyFileEntriesOfManifestClassPath() throws IOException
	{
		final File linked = jar("linked.jar", null, "linked.xml");
		final File relative = jar("relative.jar", null, "relative.xml");
		// This path has no file: prefix and is relative to the working directory.
		final String relativePath = new File("").getAbsoluteFile().toPath().relativize(relative.toPath()).toString();
		final File main = jar("main.jar", "file:" + linked.getAbsolutePath() + " " + relativePath, "main.xml");
		// Only linked.jar, named with file:, is followed; relative.xml is expected to be absent.
		assertEquals(set("main.xml", "linked.xml"), ClassPathUtils.find(".xml", main.getPath()));
	}

	@Test
	public void skipsMissingElementsAndWarnsOfUnreadableJars() throws IOException
	{
		final File good = jar("good.jar", null, "good.xml");
		// An empty file is not a readable jar, so find is expected to warn about it.
		final File bad = this.tmp.newFile("bad.jar");
		// The missing path is never created; since the warning must start with the jar text,
		// skipping it must print nothing first.
		final String classPath = new File(this.tmp.getRoot(), "missing") + SEP + bad + SEP + good;
		final Object[] found = new Object[1];
		final String warning = err(() -> found[0] = ClassPathUtils.find(".xml", classPath));
		assertTrue(warning, warning.startsWith("No se pudo cargar el jar"));
		assertTrue(warning, warning.contains("Exception"));
		assertEquals(set("good.xml"), found[0]);
	}

	@Test
	public void jarExtensionReturnsTheJarsThemselves() throws IOException
	{
		final File jar = jar("lib.jar", null, "inner.jar");
		// With the .jar extension the result is the jar's own absolute path, not its inner.jar
		// entry.
		assertEquals(set(jar.getAbsolutePath()), ClassPathUtils.find(".jar", jar.getPath()));
	}

	@Test
	public void addsToContextClassLoaderOnce() throws IOException
	{
		final File jar = jar("lib.jar", null, "x/d.xml");
		// A null parent leaves the loader with only the URLs added to it.
		final URLClassLoader loader = new URLClassLoader(new URL[0], null);
		final ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try
		{
			ClassPathUtils.addToClassLoader(jar);
			// The same file is added twice; one URL is expected afterwards, so repeats are
			// skipped.
			ClassPathUtils.addToClassLoader(jar);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(old);
		}
		assertNotNull(loader.getResource("x/d.xml"));
		assertEquals(1, loader.getURLs().length);
	}

	@Test
	public void addsToFirstURLClassLoaderParentOrWarns() throws IOException
	{
		final File dir = this.tmp.newFolder("classes");
		final URLClassLoader parent = new URLClassLoader(new URL[0], null);
		// This loader is not a URLClassLoader, so the folder's URL is expected to land in its
		// parent.
		ClassPathUtils.addToClassLoader(dir, new ClassLoader(parent)
		{
		});
		assertArrayEquals(new URL[] { dir.toURI().toURL() }, parent.getURLs());

		// With no URLClassLoader anywhere in the chain, only a one-line warning naming the URL is
		// expected.
		final String warning = err(() -> ClassPathUtils.addToClassLoader(dir, new ClassLoader(null)
		{
		}));
		assertEquals("No se pudo agregar " + dir.toURI().toURL() + " al classloader", warning.trim());
	}

}
