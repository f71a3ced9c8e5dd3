// Stand-in for the week calendar library (se.jalnobex.weekcalendar), which can't be had: written
// from the app's calls only.
package se.jalnobex.weekcalendar.events;

import org.joda.time.DateTime;

/**
 * The week calendar's EventBus events. The app posts SetSelectedDateEvent and SetStartDateEvent to
 * the calendar; the calendar posts OnDateClickEvent, OnWeekChange and OnPagerInitEvent to the app.
 */
public class WeekCalendarEvent {

    /**
     * Selects a date and shows its week.
     */
    public static class SetSelectedDateEvent {
        private final DateTime mSelectedDate;

        public SetSelectedDateEvent(DateTime selectedDate) {
            mSelectedDate = selectedDate;
        }

        public DateTime getSelectedDate() {
            return mSelectedDate;
        }
    }

    /**
     * Starts the calendar anew at the week of a date, with that date selected.
     */
    public static class SetStartDateEvent {
        private final DateTime mStartDate;

        public SetStartDateEvent(DateTime startDate) {
            mStartDate = startDate;
        }

        public DateTime getStartDate() {
            return mStartDate;
        }
    }

    /**
     * A day was tapped; the date is the start of that day.
     */
    public static class OnDateClickEvent {
        private final DateTime mDateTime;

        public OnDateClickEvent(DateTime dateTime) {
            mDateTime = dateTime;
        }

        public DateTime getDateTime() {
            return mDateTime;
        }
    }

    /**
     * The user paged to another week.
     */
    public static class OnWeekChange {
        private final DateTime mFirstDayOfTheWeek;
        private final boolean mForward;

        public OnWeekChange(DateTime firstDayOfTheWeek, boolean forward) {
            mFirstDayOfTheWeek = firstDayOfTheWeek;
            mForward = forward;
        }

        public DateTime getFirstDayOfTheWeek() {
            return mFirstDayOfTheWeek;
        }

        public boolean isForward() {
            return mForward;
        }
    }

    /**
     * The calendar was started anew at a date (after a SetStartDateEvent); the date is that one.
     */
    public static class OnPagerInitEvent {
        private final DateTime mDateTime;

        public OnPagerInitEvent(DateTime dateTime) {
            mDateTime = dateTime;
        }

        public DateTime getDateTime() {
            return mDateTime;
        }
    }
}
