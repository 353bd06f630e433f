/*
 * Holds the two text views of one APN row and fills them with the entry name and APN name of the
 * adapter item at a position. Its highlight hooks do nothing.
 */
package app.apn;

import android.telephony.data.ApnSetting;
import android.view.View;
import android.widget.TextView;

import com.zenrotro.securetask.R;
import com.zenrotro.smartrecyclerview.SelectableAdapter;
import com.zenrotro.smartrecyclerview.SelectableViewHolder;

public class ApnViewHolder extends SelectableViewHolder {

    private TextView entryNameView;
    private TextView apnNameView;

    public ApnViewHolder(SelectableAdapter adapter, View view) {
        super(adapter, view);
        entryNameView = view.findViewById(R.id.textViewEntryName);
        apnNameView = view.findViewById(R.id.textViewApnName);
    }

    /**
     * These rows show no touch highlight while dragged or swiped.
     */
    @Override
    public void showHighlight() {

    }

    /**
     * Left empty, like showHighlight, so a selection leaves no highlight to clear.
     */
    @Override
    public void clearHighlight() {

    }

    @Override
    protected void bindData(int position) {
        // If the adapter returns null for this position, both views keep the text they last
        // showed. A recycled row would then display the previous APN.
        ApnSetting apn = (ApnSetting) adapter.getItem(position);
        if (apn != null) {
            entryNameView.setText(apn.getEntryName());
            apnNameView.setText(apn.getApnName());
        }
    }
}
