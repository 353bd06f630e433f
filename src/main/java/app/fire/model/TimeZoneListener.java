/*
 * Callback through which a chosen time zone id is handed to its receiver.
 */
package app.fire.model;

public interface TimeZoneListener {

    void onTimeZoneSelected(String timeZoneId);
}
