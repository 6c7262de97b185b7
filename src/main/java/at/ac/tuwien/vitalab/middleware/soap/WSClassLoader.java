package at.ac.tuwien.vitalab.middleware.soap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Implements a modified ClassLoader inherited from a given original
 * classloader. Classes are first loaded from the internal class loader.
 * <p>
 * If this classloader can't find a class, it asks the old loader for help. All
 * URLs are added to this class loader, not the old one.
 *
 */
public class WSClassLoader extends ClassLoader {
	/**
	 * Tracks the URLs in the current internal loader; InternalClassLoader.addURL consults it to
	 * skip duplicates.
	 */
	protected HashSet addedURLs = new HashSet();

	protected InternalClassLoader loader = null;

	protected ClassLoader oldLoader = null;

	protected WSClassLoader() {
		super();
	}

	/**
	 * Creates a new WSClassLoader falling back to the given class loader.
	 * 
	 * @param oldLoader
	 *            the ClassLoader asked for classes not found by this loader.
	 */
	public WSClassLoader(ClassLoader oldLoader) {
		this.oldLoader = oldLoader;
		this.loader = new InternalClassLoader(new HashSet());
	}

	/**
	 * Creates a new WSClassLoader accepting a list of URLs from which classes
	 * should be loaded.
	 * 
	 * @param oldLoader
	 *            the ClassLoader from which to load previously loaded classes.
	 * @param urls
	 *            urls from which classes should be loaded
	 */
	public WSClassLoader(ClassLoader oldLoader, URL[] urls) {
		this(oldLoader);
		for (int i = 0; i < urls.length; i++) {
			loader.addURL(urls[i]);
		}
	}

	/**
	 * Adds an URL to this classloader's internal class loader.
	 * 
	 * @param url
	 *            URL to the path or file, where this class loader should search
	 *            for classes.
	 */
	public void addURL(URL url) {
		loader.addURL(url);
	}

	/**
	 * Deletes an URL from this classloader if it has been added before for
	 * loading additional classes.
	 * 
	 * @param url
	 *            to be deleted.
	 */
	public boolean delURL(URL url) {
		// A URLClassLoader cannot drop a URL, so removal replaces the internal loader, and classes
		// already loaded through the old one stay tied to it.
		if (addedURLs.contains(url)) {
			addedURLs.remove(url);
			// rebuild the internal loader from the remaining URLs
			HashSet remaining = new HashSet(addedURLs);
			// The set is cleared first because the new loader's addURL re-adds each URL and would
			// otherwise skip them all as duplicates.
			addedURLs.clear();
			loader = new InternalClassLoader(remaining);
			return true;
		}
		return false;
	}

	/**
	 * Loads a class from the internal class loader. If the class
	 * is not found by this loader, it is searched for in the old
	 * class loader.
	 * @param name
	 *            name of the class to load
	 * @return the loaded class
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		try {
			// Child-first lookup: the added URLs win over the fallback loader, so a class present
			// in both comes from here.
			return loader.loadClass(name);
		} catch (ClassNotFoundException cnfe) {
			if (oldLoader != null)
				return oldLoader.loadClass(name);
			throw cnfe;
		}
	}

	/**
	 * Returns an URL to a resource specified by its name or its
	 * fully qualified Java place.
	 * @param name
	 * @return location of the resource
	 */
	public URL getResource(String name) {
		URL result = null;
		result = loader.getResource(name);
		if (result == null && oldLoader != null) {
			result = oldLoader.getResource(name);
		}
		return result;
	}

	protected class InternalClassLoader extends URLClassLoader {
		protected InternalClassLoader(HashSet urls) {
			// Starting empty and going through addURL keeps addedURLs in step with the loader's
			// URL list.
			super(new URL[0]);
			Iterator urlIter = urls.iterator();
			while (urlIter.hasNext())
				addURL((URL) urlIter.next());
		}

		/** If this URL is new, add it to addedURLs. Otherwise, ignore it. */
		public void addURL(URL url) {
			if (addedURLs.contains(url)) {
				return;
			}
			super.addURL(url);
			addedURLs.add(url);
		}

		/**
		 * Defines a class from a byte array.
		 * @param name
		 * @param b
		 * @return class object wrapping the above byte array
		 */
		public Class classFromBytes(String name, byte[] b) {
			// The class is defined in the internal loader, so it resolves its references through
			// that loader's URLs and its parent.
			return super.defineClass(name, b, 0, b.length);
		}

	}

	// The following methods delegate to the member "loader"
	public void clearAssertionStatus() {
		loader.clearAssertionStatus();
	}

	public boolean equals(Object other) {
		// Equality and hash code follow the internal loader, so they change after delURL replaces
		// it; a loader always equals itself.
		return other == this || loader.equals(other);
	}

	public URL findResource(String name) {
		return loader.findResource(name);
	}

	public Enumeration findResources(String name) throws IOException {
		return loader.findResources(name);
	}

	/**
	 * Unlike getResource, this has no fallback to the old loader.
	 */
	public InputStream getResourceAsStream(String name) {
		return loader.getResourceAsStream(name);
	}

	public URL[] getURLs() {
		return loader.getURLs();
	}

	public int hashCode() {
		return loader.hashCode();
	}

	public void setClassAssertionStatus(String className, boolean enabled) {
		loader.setClassAssertionStatus(className, enabled);
	}

	public void setDefaultAssertionStatus(boolean enabled) {
		loader.setDefaultAssertionStatus(enabled);
	}

	public void setPackageAssertionStatus(String packageName, boolean enabled) {
		loader.setPackageAssertionStatus(packageName, enabled);
	}

	public String toString() {
		return loader.toString();
	}

	public Class classFromBytes(String name, byte[] b) {
		return this.loader.classFromBytes(name, b);
	}

}
