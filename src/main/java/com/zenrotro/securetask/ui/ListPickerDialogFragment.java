/*
 * Shows a dialog listing labelled items and passes the tapped item, together with a caller-chosen
 * request code, to the host activity, which must implement ItemSelectionListener. newInstance
 * stores the items, the request code and the title in the fragment arguments, and onCreateDialog
 * reads them back. ListItem is Parcelable so the list can be kept in those arguments.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ListPickerDialogFragment extends DialogFragment {

    public static final String TAG = "com.zenrotro.securetask.ui.ListPickerDialogFragment";
    private ArrayAdapter<ListItem> adapter;
    /**
     * This is read from the arguments in onCreateDialog and handed back with each selection.
     */
    private int requestCode;

    /**
     * The framework recreates fragments with this no-argument constructor, so state must travel in
     * the arguments.
     */
    public ListPickerDialogFragment() {
    }

    public interface ItemSelectionListener {
        void onItemSelected(ListItem item, int reqCode);
    }

    /**
     * The label is what the list shows, because ArrayAdapter renders toString(). getValue exposes
     * the value.
     */
    public static class ListItem implements Parcelable {
        private String label;
        private String value;

        public ListItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The label and value must be written in the same order the Parcel constructor reads
            // them.
            dest.writeString(label);
            dest.writeString(value);
        }

        public static final Parcelable.Creator<ListItem> CREATOR
            = new Parcelable.Creator<ListItem>() {
            public ListItem createFromParcel(Parcel in) {
                return new ListItem(in);
            }

            public ListItem[] newArray(int size) {
                return new ListItem[size];
            }
        };

        protected ListItem(Parcel in) {
            label = in.readString();
            value = in.readString();
        }

        @Override
        public String toString() {
            return this.label;
        }


        public String getValue() {
            return value;
        }
    }

    public static ListPickerDialogFragment newInstance(ArrayList<ListItem> items, final int reqCode, String title) {
        ListPickerDialogFragment instance = new ListPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", items);
        bundle.putInt("req", reqCode);
        bundle.putString("title", title);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * The index comes from the dialog list and matches the adapter position.
     */
    private void onItemClicked(DialogInterface dialogInterface, int i) {
        ListItem item = this.adapter.getItem(i);
        if(item != null) {
            ((ItemSelectionListener)getActivity()).onItemSelected(item, requestCode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(this.getArguments().getString("title"));
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ArrayList<ListItem> items = this.getArguments().getParcelableArrayList("list");
        // A missing list leaves the dialog empty.
        if(items != null) {
            adapter.addAll(items);
        }
        this.requestCode = this.getArguments().getInt("req");
        builder.setAdapter(adapter, (dialog, which) -> ListPickerDialogFragment.this.onItemClicked(dialog, which));
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
