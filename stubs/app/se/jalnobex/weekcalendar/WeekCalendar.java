// Stand-in for the week calendar library (se.jalnobex.weekcalendar), which can't be had: written
// from the app's calls only.
package se.jalnobex.weekcalendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import se.jalnobex.weekcalendar.events.WeekCalendarEvent;
import se.jalnobex.weekcalendar.listener.OnDateClickListener;
import se.jalnobex.weekcalendar.listener.OnWeekChangeListener;

/**
 * A row of the seven days of one week, Monday first, with the selected day marked. Tapping a day
 * selects it and tells the EventBus (OnDateClickEvent), then the date click listener; a horizontal
 * fling pages to the next week (to the left) or the one before (to the right) and tells the week
 * change listener and the EventBus (OnWeekChange), keeping the selected day. From the EventBus the
 * calendar takes SetSelectedDateEvent (select a date and show its week) and SetStartDateEvent (the
 * same, then OnPagerInitEvent with that date). It starts at today.
 */
public class WeekCalendar extends LinearLayout {
    private static final String TAG = "WeekCalendar";

    private static final int DAYS_IN_WEEK = 7;
    private static final int COLOR_SELECTED = 0xffef8b31;
    private static final int COLOR_SELECTED_TEXT = 0xffffffff;

    private final TextView[] mDayViews = new TextView[DAYS_IN_WEEK];
    private final ColorStateList mDayTextColors;
    private final GestureDetector mGestureDetector;

    private DateTime mFirstDayOfWeek;
    private DateTime mSelectedDate;

    private OnDateClickListener mOnDateClickListener;
    private OnWeekChangeListener mOnWeekChangeListener;

    public WeekCalendar(Context context) {
        this(context, null);
    }

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, padding, 0, padding);
            addView(dayView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mDayViews[i] = dayView;
        }
        mDayTextColors = mDayViews[0].getTextColors();

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = (int) (e.getX() * DAYS_IN_WEEK / getWidth());
                onDayClick(Math.max(0, Math.min(DAYS_IN_WEEK - 1, index)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A fling to the left brings the next week.
                changeWeek(velocityX < 0);
                return true;
            }
        });

        showDate(new DateTime());

        // Registered here rather than on attach: the app posts its start date while the view
        // exists but is not attached to a window yet.
        EventBus.getDefault().register(this);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        mOnDateClickListener = listener;
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        mOnWeekChangeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Subscribe
    public void onSetSelectedDate(WeekCalendarEvent.SetSelectedDateEvent event) {
        Log.v(TAG, "onSetSelectedDate() " + event.getSelectedDate());
        showDate(event.getSelectedDate());
    }

    @Subscribe
    public void onSetStartDate(WeekCalendarEvent.SetStartDateEvent event) {
        Log.v(TAG, "onSetStartDate() " + event.getStartDate());
        showDate(event.getStartDate());
        EventBus.getDefault().post(new WeekCalendarEvent.OnPagerInitEvent(event.getStartDate()));
    }

    /**
     * Selects the date and shows its week.
     */
    private void showDate(DateTime date) {
        mSelectedDate = date;
        mFirstDayOfWeek = date.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
        updateDays();
    }

    private void onDayClick(int index) {
        DateTime date = mFirstDayOfWeek.plusDays(index);
        Log.v(TAG, "onDayClick() " + date);
        mSelectedDate = date;
        updateDays();

        // The bus first: the app saves the tapped day as its date there, and the listener's
        // reload reads that date.
        EventBus.getDefault().post(new WeekCalendarEvent.OnDateClickEvent(date));
        if (mOnDateClickListener != null) {
            mOnDateClickListener.onDateClick(date);
        }
    }

    private void changeWeek(boolean forward) {
        mFirstDayOfWeek = mFirstDayOfWeek.plusWeeks(forward ? 1 : -1);
        Log.v(TAG, "changeWeek() " + mFirstDayOfWeek + ", forward: " + forward);
        updateDays();

        if (mOnWeekChangeListener != null) {
            mOnWeekChangeListener.onWeekChange(mFirstDayOfWeek, forward);
        }
        EventBus.getDefault().post(new WeekCalendarEvent.OnWeekChange(mFirstDayOfWeek, forward));
    }

    private void updateDays() {
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            DateTime day = mFirstDayOfWeek.plusDays(i);
            boolean selected = day.toLocalDate().equals(mSelectedDate.toLocalDate());

            mDayViews[i].setText(day.dayOfWeek().getAsShortText() + "\n" + day.getDayOfMonth());
            mDayViews[i].setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
            if (selected) {
                mDayViews[i].setTextColor(COLOR_SELECTED_TEXT);
            } else {
                mDayViews[i].setTextColor(mDayTextColors);
            }
        }
    }
}
