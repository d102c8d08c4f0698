/*
 * Boots an OSGi framework found through ServiceLoader, installs the jars in target/equinox and the
 * compiled classes as bundles, and starts the bundle under test. ProcessWrapper is then driven by
 * reflection through that bundle's class loader. A log listener checks that a failed command is
 * logged as an error only while the bundle is active. The framework is stopped in the finally
 * block.
 */
package com.st.stm32ide.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/**
 * Runs this bundle in a real Equinox framework with the Eclipse runtime bundles that Maven copied
 * to target/equinox.
 */
public class CommonUtilsActivatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void hostStartsPluginWhichLogsCommandFailuresUntilStopped() throws Exception {
    // Framework storage goes to a fresh temporary folder so each run starts with no cached bundle
    // state.
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
        .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath()));
    framework.start();
    try {
      BundleContext context = framework.getBundleContext();
      for (File jar : new File("target/equinox").listFiles((d, n) -> n.endsWith(".jar"))) {
        if (!jar.getName().equals("org.eclipse.osgi.jar")) {
          // The reference: prefix makes Equinox use each jar in place instead of copying it into
          // storage.
          context.installBundle("reference:" + jar.toURI());
        }
      }
      Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
      bundle.start();
      assertEquals(Bundle.ACTIVE, bundle.getState());

      // Log delivery may be asynchronous, so entries go into a blocking queue that the test polls
      // with a timeout.
      BlockingQueue<LogEntry> entries = new LinkedBlockingQueue<>();
      context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(e -> {
        // Other bundles log too, so only entries from the bundle under test are kept.
        if (e.getBundle() == bundle) {
          entries.add(e);
        }
      });
      Class<?> wrapperClass = bundle.loadClass(
          "com.st.stm32ide.common.utils.process.ProcessWrapper");
      // The cast keeps the String array from being spread as varargs, so it arrives as the single
      // constructor argument.
      Object wrapper = wrapperClass.getConstructor(String[].class)
          .newInstance((Object) new String[] {"no-such-command-here"});
      assertEquals(Integer.MIN_VALUE, wrapperClass.getMethod("execute").invoke(wrapper));

      LogEntry entry = entries.poll(10, TimeUnit.SECONDS);
      assertNotNull(entry);
      assertEquals(LogLevel.ERROR, entry.getLogLevel());
      assertTrue(entry.getException() instanceof IOException);
      assertEquals(entry.getException().getMessage(), entry.getMessage());
      assertTrue(entry.getMessage().contains("no-such-command-here"));

      bundle.stop();
      try {
        // If execute returns normally, the stopped bundle still handled the failure and the test
        // fails; the expected outcome is a NullPointerException wrapped by reflection.
        wrapperClass.getMethod("execute").invoke(wrapper);
        throw new AssertionError("a stopped plug-in logged");
      } catch (InvocationTargetException e) {
        assertTrue(e.getCause() instanceof NullPointerException);
      }
    } finally {
      framework.stop();
      framework.waitForStop(10000);
    }
  }
}
