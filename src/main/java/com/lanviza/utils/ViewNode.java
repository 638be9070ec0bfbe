/*
 * A JSON object describing one view: fixed keys hold its class name, visibility word, screen
 * position, measured size, id, alpha and flags, and a children array nests further nodes. Every
 * setter catches and logs JSONException, so a failed write just leaves the key unset. isVisible
 * and fitsInside read the stored keys back and default to true when a key is missing. This lets
 * ViewUtils keep nodes with partial data, such as the root that only holds width and height.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject {
    private static final String NAME = "name";
    private static final String VISIBILITY = "visibility";
    private static final String FOCUSABLE = "focusable";
    private static final String ENABLED = "enabled";
    private static final String TEXT = "text";
    private static final String CONTENT_DESCRIPTION = "contentDescription";
    private static final String CHILDREN = "children";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String ID = "id";
    private static final String ALPHA = "alpha";

    /**
     * Maps View visibility constants to the words stored under "visibility"; any other integer
     * maps to null.
     */
    HashMap<Integer, String> visibilityToString = new HashMap<Integer, String>() {{
        put(View.VISIBLE, "VISIBLE");
        put(View.GONE, "GONE");
        put(View.INVISIBLE, "INVISIBLE");
    }};

    /**
     * Seeding an empty children array lets addChild always fetch it with getJSONArray.
     */
    public ViewNode() {
        try {
            put(CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void addChild(JSONObject node) {
        try {
            // The fetched array is the stored one, so appending to it already updates the node;
            // the put stores the same array again.
            JSONArray children = getJSONArray(CHILDREN);
            children.put(node);
            put(CHILDREN, children);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    /**
     * Keeps a node whose box overlaps the frame at all; e.g. frame (0,0,1080,1920) and a node at
     * x=-100, y=0 of size 50x50 gives Rect(-100,0,-50,50), which misses the frame and returns
     * false. Rect.intersects needs strict overlap, so a box starting exactly at x=1080 also fails.
     */
    public boolean fitsInside(Rect frame) {
        try {
            if (has(X) && has(Y) && has(WIDTH) && has(HEIGHT)) {
                int x = getInt(X);
                int y = getInt(Y);
                int height = getInt(HEIGHT);
                int width = getInt(WIDTH);
                Rect view = new Rect(x, y, x + width, y + height);

                //view lies fully inside the frame
                boolean v1 = frame.contains(view);
                //partially overlap
                boolean v2 = Rect.intersects(frame, view);
                //frame lies fully inside the view
                boolean v3 = view.contains(frame);

                return v1 || v2 || v3;
            }
            // Nodes lacking any coordinate, such as the "app" root, are treated as fitting.
            return true;
        } catch (JSONException e) {
            return true;
        }
    }

    public boolean isVisible() {
        try {
            // getString throws when the key is absent, which lands in the catch and counts the
            // node as visible.
            String visibility = getString(VISIBILITY);
            return (visibility != null && visibility.equalsIgnoreCase("VISIBLE"));
        } catch (JSONException e) {
            return true;
        }
    }

    public void setAlpha(float alpha) {
        try {
            put(ALPHA, alpha);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            put(CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height) {
        try {
            put(HEIGHT, height);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            put(ID, id);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setIsEnabled(boolean isEnabled) {
        try {
            put(ENABLED, isEnabled);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setIsFocusable(boolean isFocusable) {
        try {
            put(FOCUSABLE, isFocusable);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setName(String name) {
        try {
            put(NAME, name);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setText(String text) {
        try {
            put(TEXT, text);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setVisibility(int visibility) {
        try {
            // An unmapped visibility value puts null, which removes the key in org.json, so
            // isVisible later reports true.
            put(VISIBILITY, visibilityToString.get(visibility));
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width) {
        try {
            put(WIDTH, width);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setX(int x) {
        try {
            put(X, x);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setY(int y) {
        try {
            put(Y, y);
        } catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

}
