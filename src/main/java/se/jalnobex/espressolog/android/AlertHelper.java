/*
 * Builds and shows the app's dialogs: plain confirm dialogs, icon list pickers, a date picker and
 * single- or multi-choice dialogs, all with the rounded-corner style. Most builders go through
 * getCustomTitle or getSpannableText for the header, and each casts the Context to Activity, so
 * callers must pass an Activity. The confirm and radio variants start a thread that immediately
 * posts to the UI thread, so they return before the dialog exists and show it themselves. The two
 * list-adapter builders instead return an unshown dialog that the caller must show.
 */
package se.jalnobex.espressolog.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import se.jalnobex.weekcalendar.events.WeekCalendarEvent;

public class AlertHelper {

    private static final String TAG = AlertHelper.class.getSimpleName();

    /**
     * If listener is non-null, positiveText triggers it and negativeText only closes the dialog;
     * if it is null, both texts are ignored and a single system OK button is shown.
     */
    public static void createAlertDialog(final Context context, final String title, final String positiveText, final String negativeText, final DialogInterface.OnClickListener listener) {

        new Thread() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornerAlertDialogBuilder);

                        builder.setCustomTitle(getCustomTitle(context, title));

                        if (listener != null) {
                            builder.setPositiveButton(positiveText, listener);
                            builder.setNegativeButton(negativeText, null);
                        } else {
                            builder.setPositiveButton(android.R.string.ok, null);
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }.start();
    }

    /**
     * The selectedPosition is auto-unboxed when passed to setSelection, so it must be non-null.
     * Only the nullness of action matters: when it is non-null a "Done" button that just dismisses
     * is added, and its text is never used.
     */
    public static AlertDialog createAlertDialogWithSingleChoiceListAdapter(Context context, String title, Integer[] images, String[] values, Integer selectedPosition, String action, AdapterView.OnItemClickListener listener) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_list_view, null);

        ArrayAdapterWithIcons adapter = new ArrayAdapterWithIcons(context, values, images, selectedPosition);

        ListView listView = dialogView.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        // Scrolls the list so the preselected row is visible; the checked state itself comes from
        // the adapter built with the same position.
        listView.setSelection(selectedPosition);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.RoundedCornerAlertDialogBuilder);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(dialogView);

        if (action != null) {
            alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        return alertDialogBuilder.create();
    }

    /**
     * Same layout and "Done" rule as the single-choice variant, but the adapter receives the
     * selectedObjects flags and the list allows several checked rows; no scroll position is set.
     */
    public static AlertDialog createAlertDialogWithMultiChoiceListAdapter(Context context, String title, Integer[] images, String[] values, boolean[] selectedObjects, String action, AdapterView.OnItemClickListener listener) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_list_view, null);

        ArrayAdapterWithIcons adapter = new ArrayAdapterWithIcons(context, values, images, selectedObjects);

        ListView listView = dialogView.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.RoundedCornerAlertDialogBuilder);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(dialogView);

        if (action != null) {
            alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        return alertDialogBuilder.create();
    }

    /**
     * Opens on the date parsed from dateString with dateStringFormat, falling back to the current
     * date when parsing yields null, and shows the dialog before returning.
     */
    public static void createAlertDialogWithDatePicker(final Context context, final String title, final String dateString, final String dateStringFormat, final boolean addTodayButton, final DatePickerDialog.OnDateSetListener listener) {

        Date originalDate = CalendarHelper.dateFromString(dateString, dateStringFormat);
        Date selectedDate = originalDate != null ? originalDate : new Date();

        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(selectedDate);

        // Calendar months are zero-based, matching what DatePickerDialog expects, so a date in
        // March gives month 2 here and in the log line.
        int year = selectedCalendar.get(selectedCalendar.YEAR);
        int month = selectedCalendar.get(selectedCalendar.MONTH);
        int dayOfMonth = selectedCalendar.get(Calendar.DAY_OF_MONTH);

        Log.v(TAG, year + "-" + month + "-" + dayOfMonth);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.SpinnerDatePickerDialog, listener, year, month, dayOfMonth);

        if (addTodayButton) {
            // The neutral button posts a selected-date event carrying the current time to the
            // default EventBus; the picker's own date is not changed here, and the listener is not
            // called for this button.
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Today", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DateTime todey = new DateTime();
                    EventBus.getDefault().post(new WeekCalendarEvent.SetSelectedDateEvent(todey));
                }
            });
        }

        datePickerDialog.setCustomTitle(getCustomTitle(context, title));

        DatePickerDialog finalDatePickerDialog = datePickerDialog;
        // Buttons only exist once the dialog is shown, so their text colour is applied in the show
        // callback rather than right after setButton.
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                finalDatePickerDialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(context, R.color.colorAppDefaultLight));
                finalDatePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAppDefaultLight));
                finalDatePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAppDefaultLight));
            }
        });

        datePickerDialog.show();
    }

    /**
     * The checkedItem index preselects a row (-1 selects none in AlertDialog); a row click calls
     * the listener with that row's index, and Cancel only dismisses.
     */
    public static void createAlertDialogWithRadioButton(final Context context, final String title, final CharSequence[] values, final int checkedItem, final DialogInterface.OnClickListener listener) {

        new Thread() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornerAlertDialogBuilder);

                        builder.setCustomTitle(getCustomTitle(context, title));

                        // With a null listener, tapping a row only moves the check mark and
                        // nothing is reported.
                        if (listener != null) {
                            builder.setSingleChoiceItems(values, checkedItem, listener);
                        } else {
                            builder.setSingleChoiceItems(values, checkedItem, null);
                        }

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }.start();
    }

    /**
     * checkedItems must have one entry per value; each toggle calls the listener with the row and
     * its new state, and "Done" only dismisses.
     */
    public static void createAlertDialogWithMultiChoiceRadioButton(final Context context, final String title, final CharSequence[] values, final boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {

        new Thread() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornerAlertDialogBuilder);

                        // Uses the spannable title rather than the custom title view, so a "\n" in
                        // this title is not split into title and message.
                        builder.setTitle(getSpannableText(context, title));

                        if (listener != null) {
                            builder.setMultiChoiceItems(values, checkedItems, listener);
                        } else {
                            builder.setMultiChoiceItems(values, checkedItems, null);
                        }

                        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }.start();
    }

    /**
     * Applies the bundled regular font over the whole text; the 1.0 size span keeps the original
     * size.
     */
    private static SpannableStringBuilder getSpannableText(Context context, String text) {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.google_sans_regular);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.0f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * A title containing "\n" is split: the part before the first newline becomes the title and
     * the part after it becomes the message, so "Beans\nPick one" shows "Beans" over "Pick one".
     */
    public static View getCustomTitle(Context context, String title) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);

        TextView titleTextView = customTitle.findViewById(R.id.custom_title);
        TextView messageTextView = customTitle.findViewById(R.id.custom_message);

        if (title.contains("\n")) {

            // Any text after a second newline is dropped, as only the first two parts are used.
            String[] split = title.split("\n");

            titleTextView.setText(split[0]);
            messageTextView.setText(split[1]);
        } else {
            titleTextView.setText(title);
            // Hiding with GONE rather than leaving the text empty removes the message row's space
            // from the header.
            messageTextView.setVisibility(View.GONE);
        }

        return customTitle;
    }

}
