package com.apptimize;

import org.json.JSONObject;

abstract class ValueSource {
  public abstract Object resolve(EvalScope scope);

  public abstract void apply(JSONObject json);

  public abstract void reset();

  public boolean matches(EvalScope scope) {
    return false;
  }

  private ValueSource() {
  }

  ValueSource(ValueSourceAccess access) {
    this();
  }
}
