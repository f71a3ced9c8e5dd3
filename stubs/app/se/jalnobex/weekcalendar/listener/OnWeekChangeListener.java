// Stand-in for the week calendar library (se.jalnobex.weekcalendar), which can't be had: written
// from the app's calls only.
package se.jalnobex.weekcalendar.listener;

import org.joda.time.DateTime;

/**
 * Hears of the user paging the week calendar to another week; the date is the first day of the
 * week now shown, and forward is true for the next week, false for the one before.
 */
public interface OnWeekChangeListener {
    void onWeekChange(DateTime dateTime, boolean forward);
}
