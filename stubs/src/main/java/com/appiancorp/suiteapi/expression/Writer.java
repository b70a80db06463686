// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.expression;

/** What a write function hands back; the host runs execute() when the write happens. */
public interface Writer {
  void execute();
}
