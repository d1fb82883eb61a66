/*
 * Registers the url property for web views: reading returns the current URL, writing loads the
 * value, and loadUrl(String) is named as the app's own setter.
 */
package com.apptimize;

import android.view.View;
import android.webkit.WebView;

/** Properties of web views. */
final class WebModule {
    private WebModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("url", new ViewProperty<WebView, String, String>(WebView.class, "loadUrl", String.class) {
            @Override
            public Object getValue(View view) {
                return ((WebView) view).getUrl();
            }

            @Override
            public void setValue(View view, Object value) {
                // A null or JSON null value leaves the page as it is.
                if (!isNull(value)) {
                    ((WebView) view).loadUrl(String.valueOf(value));
                }
            }
        });
    }
}
