package com.apptimize;

public interface StringParser<T> {

	abstract T parse(String data);
	
}
