package time;

/**
 * Callback of TimeDialogFragment: the activity that opened the picker receives the chosen time.
 */
public interface SummaryReceiver {
    /**
     * @param flag         the flag the dialog was created with (newInstance)
     * @param timeInMillis the chosen date and time, in epoch milliseconds
     */
    void onTimeSet(boolean flag, long timeInMillis);
}
