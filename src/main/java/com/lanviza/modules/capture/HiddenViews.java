package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Config;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds ids of views that must be hidden in captures; a view counts as hidden when it or any
 * ancestor is in the set.
 */
public class HiddenViews {

    private Set<Integer> ids;

    public HiddenViews() {
        ids = new HashSet<Integer>();
    }

    public Set<Integer> getIds() {
        return ids;
    }

    public void hide(View v) {
        if (v == null) {
            Log.d(Config.TAG, "View is null. Cannot hide null views.");
            return;
        }
        // A view without an id gets a generated one so it can be stored in the set; this changes
        // the view's id.
        if (v.getId() == -1) {
            v.setId(ViewUtils.generateViewId());
        }
        hide(v.getId());
    }

    public void hide(Integer id) {
        this.ids.add(id);
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public boolean isHidden(View v) {
        return ids.contains(v.getId());
    }

    public boolean isHiddenInLayout(View v) {
        if (ids.contains(v.getId())) {
            return true;
        }
        // Tracks parents already seen so a cycle in the parent chain ends the walk instead of
        // looping.
        Set<ViewParent> visited = new HashSet<ViewParent>(16);

        ViewParent currentParent = v.getParent();
        while (currentParent != null) {
            visited.add(currentParent);
            if (currentParent instanceof View) {
                if (ids.contains(((View) currentParent).getId())) {
                    return true;
                }
            }
            currentParent = currentParent.getParent();
            if (visited.contains(currentParent)) {
                break;
            }
        }

        return false;
    }

}
