// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.process.framework;

import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;

/** A smart service: the host calls its @Input setters, then run(), then reads its outputs. */
public abstract class TalsatraSmartService {
  public abstract void run() throws SmartServiceException;
}
