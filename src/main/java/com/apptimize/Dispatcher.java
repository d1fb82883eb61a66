package com.apptimize;

import java.util.List;

/** Receives the items collected during one result pass. */
public interface Dispatcher {
    void dispatch(List<?> items);
}
