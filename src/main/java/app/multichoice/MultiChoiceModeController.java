/*
 * Reads and changes the choice mode and the per-position checked and selected state of a list.
 */
package app.multichoice;

public interface MultiChoiceModeController {

    int getChoiceMode();
    int getCheckedItemCount();
    boolean isItemChecked(int position);
    void setItemChecked(int position, boolean value, boolean scroll);
    void setItemSelected(int position, boolean scroll);

}
