package com.torravio.util.classpath;

import com.torravio.util.Debug;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang.ArrayUtils;

/** Classpath util class to find resources and add to classloader.
 * 
 */
public final class ClassPathUtils 
{
	private static final String JAR	= ".jar";

	/**
	 * Private constructor
	 */
	private ClassPathUtils() 
	{
		// Nothing
	}

	/** Finds resources in classpath. 
	 * @param extension File extension
	 * @param classPath Classpath to find resources
	 * @return Set of paths of resources
	 */
	public static Set<String> find(String extension, String classPath) 
	{
		// Splits on the platform separator (":" or ";"); duplicate elements collapse in the set.
		String pathSeparator = System.getProperty("path.separator");

		StringTokenizer st = new StringTokenizer(classPath, pathSeparator);
		Set<String> classPathElements=new HashSet<String>();
		
		while ( st.hasMoreElements() ) 
		{
			classPathElements.add(st.nextToken());
		}

		return findInClassPath(extension, classPathElements.toArray(new String[0]));
	}

	/** Finds resources in an array of classpaths.
	 * @param extension File extension
	 * @param classPath Classpath elements
	 * @return Set of paths of resources
	 */
	private static Set<String> findInClassPath(String extension, String... classPath) 
	{
		Set<String> files = new HashSet<String>();

		for (String classPathElement : classPath ) 
		{

			File file = new File(classPathElement);

			// Elements that do not exist are skipped silently.
			if (file.exists() ) 
			{
				if ( file.isDirectory() ) 
				{
					files.addAll(findInDirectory(extension, file, file.getAbsolutePath()));
				}
				else 
				{
					files.addAll(findInFile(extension, file, ""));
				}
			}

		}

		return files;
	}

	/** Finds resources in a directory.
	 * @param extension File extension
	 * @param dir Directory
	 * @param base Base path for resources
	 * @return Set of paths of resources
	 */
	private static Set<String> findInDirectory(String extension, File dir, String base) 
	{
		Set<String> files = new HashSet<String>();

		File[] children = dir.listFiles();
		// An unreadable directory contributes nothing; the search goes on.
		if ( children == null ) 
		{
			return files;
		}

		for (File file : children ) 
		{
			if ( file.isDirectory() ) 
			{
				// The base stays the classpath root, so nested results are relative to it.
				// Example: root /app/classes and file /app/classes/a/b.xml give "/a/b.xml", with
				// the leading slash kept.
				files.addAll(findInDirectory(extension, file, base));

			}
			else 
			{
				files.addAll(findInFile(extension, file, base));
			}
		}

		return files;
	}

	/** Finds resources in a file.
	 * @param extension File extension
	 * @param file File
	 * @param base Base path for resources
	 * @return Set of paths of resources
	 */
	private static Set<String> findInFile(String extension, File file, String base) 
	{
		Set<String> files = new HashSet<String>();

		// The extension is tested before ".jar", so searching for ".jar" returns the jars
		// themselves instead of their contents.
		if (file.getName().endsWith(extension)) 
		{
			
			// Backslashes become "/" so Windows paths match the jar entry form. With base "" the
			// full absolute path is kept.
			files.add(file.getAbsolutePath().replace(base, "").replaceAll("\\\\","/"));
		}
		else if (file.getName().endsWith(ClassPathUtils.JAR))
		{
			try 
			{
				files.addAll(findInJarFile(extension, file));
			}
			catch (IOException ex)
			{
               // An unreadable jar is logged and contributes nothing; the search goes on.
               Debug.warn("No se pudo cargar el jar", ex );
			}
		}

		return files;
	}

	/** Finds resources in a jar.
	 * @param extension File extension
	 * @param file Jar file
	 * @return Set of paths of resources
	 */
	private static Set<String> findInJarFile(String extension, File file) throws IOException 
	{
		Set<String> files = new HashSet<String>();

		JarFile jr = new JarFile(file);
		try
		{
			Enumeration<JarEntry> en = jr.entries();

			while ( en.hasMoreElements() ) 
			{
				String name = en.nextElement().getName();

				if ( name.endsWith(extension) ) 
				{
					// Jar entry names are returned as stored, with no leading slash.
					files.add(name);
				}
				else if ( name.endsWith(ClassPathUtils.JAR) ) 
				{
				}
			}

			Manifest manifest = jr.getManifest();
			if (manifest != null )
			{
				Attributes mainAttributes = manifest.getMainAttributes();
				String classPath = mainAttributes.getValue("Class-Path");

				if ( classPath != null ) 
				{
					Set<String> subfiles=new HashSet<String>();
					StringTokenizer st = new StringTokenizer(classPath, " ");
					while ( st.hasMoreElements() ) 
					{
						String subfile = st.nextToken();
						// Only "file:" entries from the manifest Class-Path are followed; relative
						// entries are ignored.
						if ( subfile.startsWith("file:") ) 
						{
							subfiles.add(subfile.substring("file:".length()));
						}
					}
					files.addAll(findInClassPath(extension, subfiles.toArray(new String[0])) );
				}
			}
		}
		finally
		{
			jr.close();
		}

		return files;
	}

	/** Adds a file to classloader
	 * @param file File
	 */
	public static void addToClassLoader(File file) 
	{
		// Uses the current thread's context loader, so the result depends on the calling thread.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		addToClassLoader(file, cl);
	}

	/** Adds a file to the specified classloader
	 * @param file File
	 * @param cl Classloader
	 */
	public static void addToClassLoader(File file, ClassLoader cl) 
	{
		try 
		{
			addToClassLoader(file.toURI().toURL(), cl);
		}
		catch(MalformedURLException ex) 
		{
			throw new RuntimeException(ex);
		}
	}

	/** Adds a file URL to Classloader
	 * @param url File URL
	 * @param cl Classloader
	 */
	private static void addToClassLoader(URL url, ClassLoader cl) 
	{
		if (cl instanceof URLClassLoader ) 
		{
			URLClassLoader ucl = (URLClassLoader)cl;

			try 
			{
				// Skips URLs already present, so repeated calls add nothing.
				if (!ArrayUtils.contains(ucl.getURLs(), url)) 
				{

					// addURL is not public on URLClassLoader, so it is reached by reflection.
					Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class<?>[] {URL.class});
					addURL.setAccessible(true);
					addURL.invoke(ucl, new Object[] {url});
				}

			}
			catch (NoSuchMethodException e) 
			{
				throw new RuntimeException(e);
			}
			catch (IllegalArgumentException e) 
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) 
			{
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e) 
			{
				throw new RuntimeException(e);
			}
		}
		else 
		{
			// Walks up the parents until it finds a URLClassLoader. If none exists, it only logs a
			// warning.
			if ( cl.getParent() != null ) 
			{
				addToClassLoader(url, cl.getParent() );
			}
			else 
			{
                Debug.warn(MessageFormat.format("No se pudo agregar {0} al classloader",url));
			}
		}
	}
}
