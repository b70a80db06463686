// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.process.framework;

public enum Required {
  ALWAYS, OPTIONAL
}
