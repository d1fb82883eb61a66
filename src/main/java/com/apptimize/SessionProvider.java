package com.apptimize;

/** Handle of an image-cache session. */
public interface SessionProvider {
}
