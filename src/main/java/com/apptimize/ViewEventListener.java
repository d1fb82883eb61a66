package com.apptimize;

import android.view.View;

public interface ViewEventListener
{
    void onEvent(TouchEvent event, View view);

    void onEvent(TouchEvent event);
}
