/*
 * Reads one process stream line by line on its own thread, appending each line to a buffer and
 * handing it to listeners. Listeners get streamStarted before reading, newOuput for each line, and
 * streamEnded once the stream ends or an IOException stops the loop. The listener list is shared
 * with its owner, so notifications lock on it.
 */
package com.st.stm32ide.common.utils.process;

import com.st.stm32ide.common.utils.CommonUtilsActivator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamReaderThread extends Thread {

  private static final char NEW_LINE_CHAR = '\n';
  public static int DATA_WAIT_TIMEOUT = 100;

  private final InputStream inputStream;
  /**
   * StringBuffer is synchronized, so another thread can read the text while this thread appends.
   */
  private final StringBuffer ouputBuffer;
  private List<IProcessStreamListener> ouputListeners;

  public StreamReaderThread(InputStream inputStream, List<IProcessStreamListener> listeners) {
    setName(getClass().getName());
    this.inputStream = inputStream;
    this.ouputBuffer = new StringBuffer();
    this.ouputListeners = listeners;
  }

  @Override
  public void run() {
    String line;
    raiseStart();
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      while ((line = bufferedReader.readLine()) != null) {
        // readLine strips line terminators, so each line, including a last unterminated one, gets
        // a '\n' here; for example "a\r\nb" is stored as "a\nb\n".
        ouputBuffer.append(line).append(NEW_LINE_CHAR);
        raiseNewLine(line);
      }
    } catch (IOException e) {
      CommonUtilsActivator.logException(e);
    } finally {
      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (IOException e) {
        CommonUtilsActivator.logException(e);
      }
    }
    raiseEnd();
  }

  private void raiseNewLine(String line) {
    synchronized (ouputListeners) {
      ouputListeners.forEach(l -> l.newOuput(line));
    }
  }

  private void raiseStart() {
    synchronized (ouputListeners) {
      ouputListeners.forEach(l -> l.streamStarted());
    }
  }

  private void raiseEnd() {
    synchronized (ouputListeners) {
      ouputListeners.forEach(l -> l.streamEnded());
    }
  }


  protected StringBuffer getOuputBuffer() {
    return ouputBuffer;
  }
}
