/*
 * Package-private contract for looking up a view by its integer id.
 */
package cn.selrilor.app;

import android.view.View;

interface FragmentContainer {
    public View findViewById(int id);
}
