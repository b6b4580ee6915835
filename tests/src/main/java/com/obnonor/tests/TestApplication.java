/*
 * Runs the bundle's JUnit 4 tests inside a live IDE workbench and turns the outcome into an exit
 * code. start arms a watchdog thread and runs the workbench. The advisor queues runTests on the UI
 * thread after startup, and runTests closes the workbench when it finishes, which ends the start
 * call. start then reads the result field that runTests left behind to print totals and choose the
 * code.
 */
package com.obnonor.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the IDE workbench, runs the JUnit 4 tests in it once it is up, closes it, and exits
 * with 0 when all passed. The tests are the bundle's classes named *Test; -Dtests.only=Name
 * runs those whose name ends with Name.
 */
@SuppressWarnings("restriction")
public class TestApplication implements IApplication {

	/**
	 * Null when runTests failed before JUnit ran, which start counts as one failure.
	 */
	private Result result;

	public Object start(IApplicationContext context) throws Exception {
		// Default 1,200,000 ms (20 minutes), overridable with -Dtests.timeoutMillis.
		long timeout = Long.getLong("tests.timeoutMillis", 1_200_000L);
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				return;
			}
			System.out.println("TESTS: timeout after " + timeout + " ms");
			// halt ends the JVM with code 3 without running shutdown hooks, even if the UI thread
			// is stuck.
			Runtime.getRuntime().halt(3);
		}, "tests-watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor() {
				public void postStartup() {
					super.postStartup();
					Display.getCurrent().asyncExec(TestApplication.this::runTests);
				}
			});
		} finally {
			display.dispose();
			// The interrupt makes the watchdog return without halting.
			watchdog.interrupt();
		}
		// Example: 5 run with 1 failure gives "4 passed, 1 failed" and exit code 1. A run of zero
		// tests also exits with 1.
		int failed = result == null ? 1 : result.getFailureCount();
		int passed = result == null ? 0 : result.getRunCount() - failed;
		System.out.println(passed + " passed, " + failed + " failed");
		return failed == 0 && passed > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private void runTests() {
		try {
			String only = System.getProperty("tests.only");
			JUnitCore core = new JUnitCore();
			core.addListener(new org.junit.runner.notification.RunListener() {
				public void testFinished(org.junit.runner.Description d) {
					System.out.println("TEST: " + d.getDisplayName());
				}
			});
			List<Class<?>> classes = new ArrayList<>();
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			// An entry path such as "/com/obnonor/tests/ServiceRequestExecuteTest.class" becomes
			// "com.obnonor.tests.ServiceRequestExecuteTest".
			for (Enumeration<URL> e = bundle.findEntries("com/obnonor/tests", "*Test.class", true); e.hasMoreElements();) {
				String name = e.nextElement().getPath().substring(1).replace(".class", "").replace('/', '.');
				// A suffix match, so "ExecuteTest" selects ServiceRequestExecuteTest.
				if (only == null || name.endsWith(only))
					classes.add(bundle.loadClass(name));
			}
			result = core.run(Request.classes(classes.toArray(new Class<?>[0])));
			for (Failure f : result.getFailures()) {
				System.out.println("FAILED: " + f.getTestHeader());
				System.out.println(f.getTrace());
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		} finally {
			// Closing here, even after a failure, is what lets createAndRunWorkbench return in
			// start.
			PlatformUI.getWorkbench().close();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display d = PlatformUI.getWorkbench().getDisplay();
			// Runs the close on the workbench's UI thread and waits for it.
			d.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
