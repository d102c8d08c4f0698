package com.st.stm32ide.common.utils.process;

import com.st.stm32ide.common.utils.CommonUtilsActivator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * allow to execute a process. Offer a thread safe method to access to the std
 * out and std error of the process without blocking it waiting for the process
 * input reading
 * 
 */
public class ProcessWrapper {
  public static int READER_JOIN_TIMEOUT = 100;

  protected final String[] fCommand;
  /**
   * Stays at this value when no exit value could be read.
   */
  protected int exitCode = Integer.MIN_VALUE;
  protected Map<String, String> envVars;
  protected File workingDir;
  protected boolean redirectErrorStream = false;

  protected List<IProcessStreamListener> stdoutListeners = new ArrayList<>();
  protected List<IProcessStreamListener> stderrListeners = new ArrayList<>();
  private StreamReaderThread errorStreamReader;

  private StreamReaderThread inputStreamReader;

  public ProcessWrapper(String... command) {
    // The array is kept as given, so changing it before execute changes the command.
    fCommand = command;
    envVars = new HashMap<>();
  }

  public ProcessWrapper(List<String> command) {
    // The list is copied here, so later changes to it are not seen.
    this(command.toArray(new String[command.size()]));
  }

  /**
   * allow to specify the working directory of the executed process. If this
   * method is not called the working directory will be the one of this java
   * process
   * 
   * @param dir
   *          the required working directory
   */
  public void setWorkingDirectory(File dir) {
    workingDir = dir;
  }

  /**
   * get the process working directory
   * 
   * @return the process working directory, null if the working directory is the
   *         one of this java process
   */
  public File getWorkingDirectory() {
    return workingDir;
  }

  /**
   * allow to add a new environment variable to the current environment variable
   * map
   * 
   * @param variable
   *          the variable name
   * @param value
   *          the variable value
   * @return the previous value of the variable
   */
  public String setVariable(String variable, String value) {
    return envVars.put(variable, value);
  }

  /**
   * allow to remove an environment variable from the current environment
   * variable map
   * 
   * @param variable
   *          the variable name
   * @return the previous value of the variable
   */
  public String removeVariable(String variable) {
    // Only removes an entry added through setVariable. A variable inherited from this java process
    // stays set.
    return envVars.remove(variable);
  }

  public Map<String, String> getVariables() {
    // Returns a copy, so edits to it do not affect the command.
    return new HashMap<String, String>(this.envVars);
  }

  /**
   * allow to redirect the command error stream to the command output stream
   * 
   * @param redirectErrorStream
   *          true to redirect the error stream to the output stream
   */
  public void setRedirectErrorStream(boolean redirectErrorStream) {
    this.redirectErrorStream = redirectErrorStream;
  }

  /**
   * allow to add a listener that will be notified of new data coming on the
   * process std out
   * 
   * @param l
   *          the listener to add
   */
  public void addStdOutListener(IProcessStreamListener l) {
    // This is the same lock the reader holds while notifying, so adding waits for any notification
    // in progress.
    synchronized (stdoutListeners) {
      stdoutListeners.add(l);
    }
  }

  /**
   * allow to add a listener that will be notified of new data coming on the
   * process std error
   * 
   * @param l
   *          the listener to add
   */
  public void addStdErrListener(IProcessStreamListener l) {
    synchronized (stderrListeners) {
      stderrListeners.add(l);
    }
  }


  /**
   * return the exit code of the executed command
   * 
   * @return the exit code of the executed command (!= 0 means error) Can return
   *         Integer.MIN_VALUE if an error happen during the process execution
   */
  public int getExitCode() {
    return exitCode;
  }

  public int execute() {
    // Reset so that a failed run does not report the previous run's code.
    exitCode = Integer.MIN_VALUE;
    ProcessBuilder pBuilder = new ProcessBuilder(fCommand);
    if (workingDir != null) {
      pBuilder.directory(workingDir);
    }
    // The builder environment starts as a copy of this java process environment. These entries
    // override it.
    envVars.forEach((key, value) -> pBuilder.environment().put(key, value));
    pBuilder.redirectErrorStream(redirectErrorStream);
    Process process = null;
    try {
      process = pBuilder.start();
      // Readers drain both pipes while waitFor blocks, so the child cannot stall on a full pipe.
      // The listener lists are passed by reference, so listeners added later are still notified.
      inputStreamReader = new StreamReaderThread(process.getInputStream(), stdoutListeners);
      // With redirectErrorStream true, this stream is empty, so stderr listeners only get start
      // and end.
      errorStreamReader = new StreamReaderThread(process.getErrorStream(), stderrListeners);
      inputStreamReader.start();
      errorStreamReader.start();
      // wait for process exit
      process.waitFor();
      // Then let the readers take what is left in the pipes, each for a bounded time.
      inputStreamReader.join(READER_JOIN_TIMEOUT);
      errorStreamReader.join(READER_JOIN_TIMEOUT);
    } catch (InterruptedException | IOException e) {
      CommonUtilsActivator.logException(e);
      if (e instanceof InterruptedException) {
        // Keep the interrupt for the caller, and end the child so that its pipes close and the
        // readers stop.
        Thread.currentThread().interrupt();
        process.destroy();
      }
    } finally {
      if (process != null) {
        try {
          // Throws if the process is still running, for example after an interrupt, and exitCode
          // then stays Integer.MIN_VALUE.
          exitCode = process.exitValue();
        } catch (IllegalThreadStateException e) {
          // process is still running...
          // this case should not happen, but it's better manage it
          CommonUtilsActivator.logException(e);
        }
      }
    }
    return exitCode;
  }

  public String getProcessStdOut() {
    // Requires a prior execute. The readers may still be appending, so this returns the text read
    // so far.
    return inputStreamReader.getOuputBuffer().toString();
  }

  public String getProcessStdErr() {
    return errorStreamReader.getOuputBuffer().toString();
  }
}
