/*
 * Method hook that, when called on a View, looks up that view's ViewNode through the Config and
 * reports a binding change for the stored ViewProperty. Calls on other receivers only log a
 * warning.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

public class ViewActionHandler extends MethodHook {

  private static final String logTag = ViewActionHandler.class.getSimpleName();

  private final Config viewFinder;
  private Method method;
  private final ViewProperty<?, ?, ?> target;


  public ViewActionHandler(Config viewManager, ViewProperty prop, Method method) {
    viewFinder = viewManager;
    target = prop;
    this.method = method;
  }

  @Override public void invoke(Method method, final Object proxy, Object[] args) {
      if (!(proxy instanceof View)) {
          // logFormat is set in the static block, which runs at class initialization, before any
          // instance can call invoke.
          Logger.warn(logTag, String.format(logFormat, proxy));
          return;
      }
      final ViewNode node = viewFinder.findNode((View) proxy);
      if (node != null) {
          // Passes the invoked-method parameter, which shadows the field of the same name; a view
          // with no node is skipped.
          node.onBindingChanged(target, method);
      }
  }

  private static final String logFormat;

  static {
      logFormat = decode("");
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded) {
      // Each char is XORed with a key picked by index mod 5, so index 6 uses the key of index 1,
      // and the interned result is returned.
      char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length) {
          int key;
          switch (index % 5) {
              case 0:
                  key = 101;
                  break;
              case 1:
                  key = 123;
                  break;
              case 2:
                  key = 17;
                  break;
              case 3:
                  key = 60;
                  break;
              default:
                  key = 91;
                  break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
      }
      return new String(chars).intern();
  }
}
