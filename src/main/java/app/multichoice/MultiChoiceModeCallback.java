/*
 * Action mode callback that is also told when an item's checked state changes.
 */
package app.multichoice;

import android.view.ActionMode;

public interface MultiChoiceModeCallback extends ActionMode.Callback {

    void onItemCheckedStateChanged(
            ActionMode mode,
            int position,
            long id,
            boolean checked
    );

}
