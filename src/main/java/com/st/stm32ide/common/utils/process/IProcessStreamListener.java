package com.st.stm32ide.common.utils.process;

/**
 * All callbacks run on the stream reader thread, in order: start, each line, end.
 */
public interface IProcessStreamListener {

  /**
   * raised when a new line is read from the stream
   * 
   * @param line
   *          the current read line
   */
  void newOuput(String line);

  /**
   * call immediately before the data reading will be started
   */
  void streamStarted();

  /**
   * call immediately after the data reading ended
   */
  void streamEnded();
}
