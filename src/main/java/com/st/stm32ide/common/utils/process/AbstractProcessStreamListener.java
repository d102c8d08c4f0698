/*
 * Empty bodies for all three listener callbacks, so subclasses override only the events they need.
 */
package com.st.stm32ide.common.utils.process;

public abstract class AbstractProcessStreamListener implements IProcessStreamListener {
  
  @Override
  public void newOuput(String line) {

  }

  @Override
  public void streamStarted() {
  }

  @Override
  public void streamEnded() {
  }

}
