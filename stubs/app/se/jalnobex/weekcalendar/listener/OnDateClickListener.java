// Stand-in for the week calendar library (se.jalnobex.weekcalendar), which can't be had: written
// from the app's calls only.
package se.jalnobex.weekcalendar.listener;

import org.joda.time.DateTime;

/**
 * Hears of a tap on a day of the week calendar; the date is the start of that day.
 */
public interface OnDateClickListener {
    void onDateClick(DateTime dateTime);
}
