/*
 * Loads classes and resources through the current thread's context class loader, or through the
 * loader of this class when no context loader is set. Class loading initializes the class and
 * reports security refusals as ClassNotFoundException. A resource name that fails with a leading
 * slash is retried without it.
 */
package oracle.jbo.common.java2;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import oracle.jbo.common.JBOClassLoader;

public class JDK2ClassLoader implements JBOClassLoader
{
    public JDK2ClassLoader()
    {
    }

    public void init()
    {
    }

    public Class loadClassForName(String clzName)
      throws ClassNotFoundException
    {
        ClassLoader cl = getCurrentClassLoader();
        try
        {
            // Passing true runs the class's static initializers during loading.
            return Class.forName(clzName, true, cl);
        }
        catch(SecurityException e)
        {
            // The SecurityException is kept as the cause, so callers handle a single checked
            // exception type.
            throw new ClassNotFoundException(clzName, e);
        }
    }

    public InputStream loadResourceAsStream(String s)
    {
        ClassLoader classloader = getCurrentClassLoader();
        InputStream stream = classloader.getResourceAsStream(s);
        // ClassLoader resource names carry no leading slash, so "/a/b.xml" that returns null is
        // retried as "a/b.xml".
        if(stream == null && s.startsWith("/"))
            stream = classloader.getResourceAsStream(s.substring(1));
        return stream;
    }

    public ClassLoader getCurrentClassLoader()
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // A thread may have no context loader set, which is why the fallback is needed.
        return classLoader != null ? classLoader : getClass().getClassLoader();
    }

    private static void printClassLoader(ClassLoader classloader)
    {
        printClassLoaderTree(classloader, 0);
    }

    private static void printClassLoaderTree(ClassLoader classloader, int i)
    {
        if(classloader != null)
        {
            indent(i);
            if(classloader instanceof URLClassLoader)
            {
                StringBuffer stringbuffer = new StringBuffer("URLS=");
                URL urls[] = ((URLClassLoader)classloader).getURLs();
                for(int j = 0; j < urls.length; j++)
                    stringbuffer = stringbuffer.append((new StringBuffer()).append(" ").append(urls[j].toExternalForm()).toString());

                indent(i);
            }
            printClassLoaderTree(classloader.getParent(), i + 1);
        }
    }

    private static void indent(int i)
    {
        for(int j = 0; j < i; j++);
    }
}
