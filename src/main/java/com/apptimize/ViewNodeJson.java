package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** The details of a view node: id, resource name and text. */
class ViewNodeJson extends JSONObject {
    ViewNodeJson(ViewNodeImpl node, View view) {
        try {
            int id = view.getId();
            put("id", id);
            if (id != View.NO_ID && view.getResources() != null) {
                try {
                    put("resourceName", view.getResources().getResourceEntryName(id));
                } catch (Resources.NotFoundException e) {
                    // an id made at run time has no name
                }
            }
            if (view instanceof TextView && ((TextView) view).getText() != null) {
                put("text", ((TextView) view).getText().toString());
            }
        } catch (JSONException e) {
            Logger.warn(ViewNodeImpl.TAG, "node details not serialized", e);
        }
    }
}
