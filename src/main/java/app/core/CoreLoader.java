package app.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The FiReTiTi core loading utility.
 * Attempts to load the native core library, and reverts
 * to the Java implementation if the native libraries are not available.
 */
public final class CoreLoader {

	/**
	 * Name of the core native library file on the file system.
	 */
	private static String name_nativeCore = "libFiReTiTiCoreNative"; //$NON-NLS-1$

	/**
	 * The path, relative to the working directory, of the folder holding the lib folder.
	 */
	public static String path = ""; //$NON-NLS-1$


	/**
	 * Set true only after System.load returns without error. It picks the Native or Java core jar,
	 * and it is cleared again if the native jar is missing.
	 */
	private static boolean useNativeCore = false;

	/**
	 * Loads the native core library if available, then the matching core jar.
	 * This reverts to the pure Java jar if the native core is not found.
	 * 
	 * @throws IOException				if no core jar can be loaded.
	 * @throws IllegalAccessException	if the class loader method cannot be accessed.
	 * @throws NoSuchMethodException	if the class loader method cannot be found.
	 * @throws InvocationTargetException	if the class loader method fails.
	 */
	public static void loadCore( ) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// detect operating system
		String os = System.getProperty( "os.name" ); //$NON-NLS-1$

		// detect architecture
		String arch = System.getProperty( "os.arch" ); //$NON-NLS-1$

		// name suffix of the files to load
		String fSuffix = null;

		System.out.println( "\033[34mCore: \033[32mto be or not to be... native?\033[0m" ); //$NON-NLS-1$

		// An empty path resolves to the working directory through getAbsolutePath, so both the
		// library and the jar paths are built as working directory + path + "/lib/".
		File file = new File( "" );

		try
		{
			// complain on 32-bit architecture
			if( arch.contains( "32" ) ) //$NON-NLS-1$
				throw new IllegalAccessException( "64 bits architecture required." ); //$NON-NLS-1$

			// determine operating system
			switch( os )
			{
			// Only Mac OS X and Linux get a library suffix. Any other OS leaves fSuffix null, so
			// the native load is skipped.
			case "Mac OS X": //$NON-NLS-1$
				fSuffix = "jnilib"; //$NON-NLS-1$
				break;

			case "Linux": //$NON-NLS-1$
				fSuffix = "so"; //$NON-NLS-1$
				break;

			default:
				System.out.println( "\033[32mOS not natively supported (yet), no native core available.\033[0m" );
				fSuffix = null;
			}

			if( fSuffix != null )
			{
				// full path of the native library file
				String library = file.getAbsolutePath() + "/" + path + "/lib/" + name_nativeCore + "." + fSuffix; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

				// load the library
				System.load( library );

				// alert user
				System.out.println( "\033[32mNative core found and successfully loaded.\033[0m" );

				useNativeCore = true;
			}
			else
				useNativeCore = false;
		}
		catch( SecurityException | NullPointerException | UnsatisfiedLinkError err )
		{
			// alert user
			System.out.println(
					"\033[32m" + err.getClass().getSimpleName() + ": No native core found (" + err.getMessage() + ").\033[0m" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		catch( IllegalAccessException err )
		{
			// The 32-bit check above ends up here. Only its message is printed, useNativeCore
			// stays false, and the Java jar is loaded.
			System.out.println( err.getMessage() );
		}

		System.out.flush();

		// Runs at most twice. The native jar is tried first when the native core was loaded; if
		// that jar is missing, the Java jar is tried next.
		while( true )
		{
			// file name of the jar core (native or pure Java)
			String jar = file.getAbsolutePath() + "/" + path + "/lib/FiReTiTiCore" + //$NON-NLS-1$ //$NON-NLS-2$
					( useNativeCore ? "Native" : "Java" ) + //$NON-NLS-1$ //$NON-NLS-2$
					".jar"; //$NON-NLS-1$

			File f = new File( jar );
			
			if( f.exists() )	// does the file exist
			{
				// load the jarfile as a class path using a URLClassLoader; from Java 9 on the system
				// class loader is no URLClassLoader and the core jar is on the class path already
				if( ClassLoader.getSystemClassLoader() instanceof URLClassLoader )
				{
					URLClassLoader urlCloader = ( URLClassLoader )ClassLoader.getSystemClassLoader();

					// Builds a file URL from the absolute jar path so it can be appended to the system
					// class loader.
					URL url = new URL( "file", "", jar ); //$NON-NLS-1$ //$NON-NLS-2$

					Class< ? extends URLClassLoader > clazz = URLClassLoader.class;

					// use reflection to invoke the (protected) addURL method
					Method method = clazz.getDeclaredMethod( "addURL", new Class< ? >[] { URL.class } ); //$NON-NLS-1$

					// addURL is protected in URLClassLoader, so it must be made accessible before it
					// can be invoked.
					method.setAccessible( true );

					// invoke the addURL method on the system class loader
					method.invoke( urlCloader, new Object[] { url } );
				}

				System.out.println( "\033[32mJava Core (" + ( useNativeCore ? "native" : "pure java" ) + " jar) successfully loaded!" ); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println( "\033[32mUse native core: " + "\033[34m" + useNativeCore + "\033[0m" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
			else
			{
				// With the Java jar missing there is nothing left to fall back to.
				if( !useNativeCore )
				{
					throw new IOException( "Impossible to load the Core jar." ); //$NON-NLS-1$
				}

				System.out.println( "\033[32mMatching core jar missing!" ); //$NON-NLS-1$
				// The next iteration looks for the Java jar instead.
				useNativeCore = false;
			}
		}
	}
}
