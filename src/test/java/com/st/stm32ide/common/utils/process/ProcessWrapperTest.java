/*
 * Runs ProcessWrapper on sh commands to check exit codes, working directory and environment
 * handling, separate or merged capture of stdout and stderr, and the order of listener callbacks.
 */
package com.st.stm32ide.common.utils.process;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessWrapperTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void runsCommandInDirectoryWithVariables() throws Exception {
    File dir = tmp.newFolder();
    ProcessWrapper wrapper = new ProcessWrapper(
        Arrays.asList("sh", "-c", "pwd; echo \"$KEPT-$REMOVED\"; exit 3"));
    wrapper.setWorkingDirectory(dir);
    wrapper.setVariable("KEPT", "yes");
    wrapper.setVariable("REMOVED", "no");
    // Removing the variable leaves $REMOVED empty in the shell, which is why the expected line is
    // yes- with nothing after the dash.
    wrapper.removeVariable("REMOVED");
    assertEquals(3, wrapper.execute());
    // The canonical path is compared because pwd reports the directory with symlinks resolved,
    // which the temporary folder path may not have.
    assertEquals(dir.getCanonicalPath() + "\nyes-\n", wrapper.getProcessStdOut());
  }

  @Test
  public void capturesStdErrApartOrMerged() {
    ProcessWrapper wrapper = new ProcessWrapper("sh", "-c", "echo hello; echo oops >&2");
    assertEquals(0, wrapper.execute());
    assertEquals("hello\n", wrapper.getProcessStdOut());
    assertEquals("oops\n", wrapper.getProcessStdErr());

    wrapper.setRedirectErrorStream(true);
    // Reusing the wrapper replaces the earlier captured output rather than appending to it, as the
    // expected strings show.
    wrapper.execute();
    assertEquals("hello\noops\n", wrapper.getProcessStdOut());
    assertEquals("", wrapper.getProcessStdErr());
  }

  @Test
  public void listenersGetStartEachLineThenEnd() {
    ProcessWrapper wrapper = new ProcessWrapper("sh", "-c", "echo a; echo b; echo c >&2");
    Recorder out = new Recorder();
    Recorder err = new Recorder();
    wrapper.addStdOutListener(out);
    wrapper.addStdErrListener(err);
    wrapper.execute();
    assertEquals(Arrays.asList("start", "a", "b", "end"), out.events);
    assertEquals(Arrays.asList("start", "c", "end"), err.events);
  }

  /**
   * Records each callback in order, storing lines without their trailing newline.
   */
  private static class Recorder extends AbstractProcessStreamListener {
    final List<String> events = new ArrayList<>();

    @Override
    public void streamStarted() {
      events.add("start");
    }

    @Override
    public void newOuput(String line) {
      events.add(line);
    }

    @Override
    public void streamEnded() {
      events.add("end");
    }
  }
}
