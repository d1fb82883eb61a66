package com.apptimize;

import android.view.View;
import android.widget.CompoundButton;

/** Properties of buttons. */
final class ButtonModule {
    private ButtonModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("checked", new ViewProperty<CompoundButton, Boolean, Boolean>(CompoundButton.class, "setChecked", boolean.class) {
            @Override
            public Object getValue(View view) {
                return ((CompoundButton) view).isChecked();
            }

            @Override
            public void setValue(View view, Object value) {
                ((CompoundButton) view).setChecked(!isNull(value) && toBoolean(value));
            }
        });
    }
}
