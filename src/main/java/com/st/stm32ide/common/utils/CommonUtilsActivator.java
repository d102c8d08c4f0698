/*
 * Keeps the running plug-in instance and its bundle context in static fields, so static helpers
 * can reach the platform log. The start method sets both fields and the stop method clears them.
 * logException reaches the log through getDefault, so it relies on start having run.
 */
package com.st.stm32ide.common.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The Activator for this plug-in
 * 
 */
@SuppressWarnings("deprecation")
public class CommonUtilsActivator extends Plugin {

  private static BundleContext context;
  private static CommonUtilsActivator plugin;
  public static final String PLUGIN_ID = "com.st.stm32ide.common.utils"; //$NON-NLS-1$

  static BundleContext getContext() {
    return context;
  }

  /**
   * log an exception in the platform logger
   * 
   * @param e the exception to log
   */
  public static void logException(Throwable e) {
    // Logs at ERROR severity under PLUGIN_ID, passing both the exception's message and the
    // throwable itself so that the stack trace is kept.
    CommonUtilsActivator.getDefault().getLog()
        .log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
  }

  private static CommonUtilsActivator getDefault() {
    return plugin;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    CommonUtilsActivator.context = bundleContext;
    CommonUtilsActivator.plugin = this;

  }


  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    CommonUtilsActivator.context = null;
    CommonUtilsActivator.plugin = null;

  }

}
