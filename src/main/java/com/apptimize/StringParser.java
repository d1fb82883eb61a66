/*
 * A single-method contract for turning a string into a T, which may fail with JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface StringParser<T> {

	abstract T parse(String data) throws JSONException;
	
}
