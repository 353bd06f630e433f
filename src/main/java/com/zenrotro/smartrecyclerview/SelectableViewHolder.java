/*
 * Binds one row and shows the host RecyclerView's choice state on the row view. bindView applies
 * checked state, then the subclass's bindData. Click and long-click handlers change selection
 * through the adapter's MultiChoiceModeController and then repaint the checked look. Touch
 * highlighting is suppressed while selection is active, and every choice call is skipped while the
 * adapter is detached.
 */
package com.zenrotro.smartrecyclerview;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import app.touch.Highlightable;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements Highlightable {

    protected final SelectableAdapter adapter;

    public SelectableViewHolder(SelectableAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }

    void bindView(int position) {
        // Checked state is applied first, so bindData works on a view already in its checked
        // state.
        updateCheckedState(position);
        bindData(position);
    }

    protected abstract void bindData(int position);

    // In multiple modal mode, selection is active only while something is checked
    protected boolean isSelectionActive() {
        return adapter.getChoiceRecyclerView() != null
                && adapter.getChoiceRecyclerView().getChoiceMode() != AbsListView.CHOICE_MODE_NONE
                && !(adapter.getChoiceRecyclerView().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL
                    && adapter.getChoiceRecyclerView().getCheckedItemCount() <= 0);
    }

    /**
     * True only for CHOICE_MODE_MULTIPLE_MODAL, the mode where a long click can start selection.
     */
    protected boolean isMultipleChoice() {
        return adapter.getChoiceRecyclerView() != null
                && adapter.getChoiceRecyclerView().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL;
    }

    /**
     * Acts only while selection is active; otherwise a click does nothing here.
     */
    void onItemClick(View view) {
        if (isSelectionActive()) {
            // The position can be NO_POSITION while the adapter is updating, so it is checked
            // before use.
            final int pos = getAdapterPosition();
            if (pos!= RecyclerView.NO_POSITION && adapter.getChoiceRecyclerView() != null) {
                adapter.getChoiceRecyclerView().setItemSelected(pos, false);
                updateCheckedState(pos);
            }
        }
    }

    /**
     * Starts selection: in modal mode with nothing checked yet, this checks the row, after which
     * isSelectionActive is true and plain clicks take over.
     */
    void onItemLongClick(View view) {
        if (!isMultipleChoice()) {
            return;
        }
        if (adapter.getChoiceRecyclerView() != null && !isSelectionActive()) {
            final int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                adapter.getChoiceRecyclerView().setItemChecked(pos, true, false);
                updateCheckedState(pos);
            }
        }
    }

    protected void updateCheckedState(int position) {
        if (adapter.getChoiceRecyclerView() != null) {
            boolean checked = adapter.getChoiceRecyclerView().isItemChecked(position);
            // Checkable views get setChecked; any other view shows the state through its activated
            // flag.
            if (itemView instanceof Checkable) {
                ((Checkable) itemView).setChecked(checked);
            } else {
                itemView.setActivated(checked);
            }
        }
    }

    @Override
    public void clearHighlight() {
        // Touch highlight is skipped during selection so it does not cover the checked look.
        if (!isSelectionActive()) {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void showHighlight() {
        if (!isSelectionActive()) {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

}
