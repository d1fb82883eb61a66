/*
 * Abstract base for values resolved against an EvalScope, serialised into JSON and able to report
 * themselves missing; the constructor is package-private, so only classes in this package can
 * subclass it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ValueSource {
  public abstract Object resolve(EvalScope scope);

  public abstract void writeTo(JSONObject json) throws JSONException;

  public abstract void reportMissing();

  /**
   * By default a source reports that it does not exist in any scope, and subclasses override this.
   */
  public boolean exists(EvalScope scope) {
    return false;
  }

  ValueSource() {
  }
}
