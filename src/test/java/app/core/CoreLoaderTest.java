package app.core;

import java.io.IOException;

import org.junit.Test;

public class CoreLoaderTest {

	/** The build puts the core jar in lib/ under the working folder, where the tests run. */
	@Test
	public void coreLoadsOnThisJvm() throws Exception {
		CoreLoader.loadCore();
	}

	@Test( expected = IOException.class )
	public void missingCoreJarFails() throws Exception {
		String path = CoreLoader.path;
		CoreLoader.path = "no-such-folder";
		try {
			CoreLoader.loadCore();
		} finally {
			CoreLoader.path = path;
		}
	}
}
