package com.apptimize;

/** The registry of tracked views handed to the view hooks. */
public interface ViewCache {
}
