// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.core.expr;

public interface TalsatraScriptContext {
}
