/*
 * Static lookup that searches a view tree for an id while skipping the root view, so a root with
 * that same id is never returned.
 */
package viewutil;

import android.view.View;
import android.view.ViewGroup;

public final class ViewLookup {
    private ViewLookup() {
    }

    /**
     * Finds the view with the given id among the children of rootView (not rootView itself), or
     * null when there is none.
     */
    public static View findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each child's own findViewById searches that child's whole subtree, so a match nested
            // deeper than one level is still found, and the first child with a match wins.
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
