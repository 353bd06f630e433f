/*
 * newInstance stores the caller's flag in the fragment arguments, which survive recreation, and
 * the OK button returns that flag with the picked moment to the activity, which must implement
 * SummaryReceiver. The date and time pickers are built in code and stacked in a scroll view.
 * Cancel sends nothing.
 */
package time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Date and time picker dialog; hands the chosen moment to the hosting SummaryReceiver activity.
 */
public class TimeDialogFragment extends DialogFragment {

    public static final String TAG = "time.dialog";

    public static TimeDialogFragment newInstance(boolean flag) {
        TimeDialogFragment fragment = new TimeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker datePicker = new DatePicker(getActivity());
        final TimePicker timePicker = new TimePicker(getActivity());
        // Hours run from 0 to 23 in the picker.
        timePicker.setIs24HourView(true);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        // Clearing first sets seconds and milliseconds to zero, so picking 14:30
                        // yields exactly 14:30:00.000.
                        calendar.clear();
                        // DatePicker months are zero-based like Calendar's, so they pass through
                        // unchanged; the result is read in the default time zone and converted to
                        // epoch milliseconds.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        ((SummaryReceiver) getActivity()).onTimeSet(getArguments().getBoolean("flag"),
                                calendar.getTimeInMillis());
                    }
                }).create();
    }
}
