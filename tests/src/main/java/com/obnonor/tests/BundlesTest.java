/*
 * Checks that three product bundles resolve in the running platform and reach ACTIVE when started,
 * then that the data plugin can load one of its icons.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.ImageData;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.obnonor.data.DataPlugin;

public class BundlesTest {

	@Test
	public void productBundlesStartInTheWorkbench() throws Exception {
		for (String id : new String[] { "com.obnonor.designer", "com.obnonor.data", "com.obnonor.data.request" }) {
			Bundle bundle = Platform.getBundle(id);
			assertNotNull(id, bundle);
			// START_TRANSIENT starts the bundle for this run only and leaves its persistent
			// autostart setting as it was.
			bundle.start(Bundle.START_TRANSIENT);
			assertEquals(id, Bundle.ACTIVE, bundle.getState());
		}
		// The zoom argument 100 asks for the image at its normal size.
		ImageData data = DataPlugin.getImageDescriptor("icons/connection.gif").getImageData(100);
		assertNotNull(data);
	}
}
