/*
 * Shows the shot log for one coffee and roast date as a single scrollable block of styled,
 * clickable text. onCreate reads the coffee id and roast date from the launching intent, opens the
 * log, coffee and grinder databases, and registers on the default EventBus. loadNotesForCoffee
 * queries the logs and the coffee row, then processNotes builds the text for each shot and the
 * header summary, and, when mExportNotes is set, an export string kept in mExportData. Events of
 * type 1 to 3 for database table 3 rebuild the text and restore the scroll offset saved when a
 * note was tapped to open LogActivity. exportNotes wraps a prepared message as plain text or RTF
 * and writes it to the app's external Notes folder.
 */
package se.jalnobex.espressolog.android;

import android.content.Intent;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class NotesActivity extends AppCompatActivity {

	private static final String TAG = NotesActivity.class.getSimpleName();

	private Menu mActionMenu;
	private LogsDatabase mLogsDatabase;
	private CoffeeDatabase mCoffeeDatabase;
	private GrindersDatabase mGrindersDatabase;
	private PreferenceHelper mPreferenceHelper;
	/**
	 * mCoffeeId is -1 when the intent has no coffee id. mLastScrollPosition is saved by the note
	 * tap handlers and reapplied after a reload. mExportFormat picks the export branch in
	 * processNotes and exportNotes: 0 is plain text, 1 is RTF.
	 */
	private int mCoffeeId, mLastScrollPosition, mExportFormat = 1;
	/**
	 * Holds the header text at index 0 and the export body at index 1. It is replaced only when a
	 * load produced export text, so otherwise it keeps its earlier value or stays null.
	 */
	private String[] mExportData;
	private String mCoffeeRoastDate;
	/**
	 * Coffee row from CoffeeDatabase, refreshed on every load. Index 1 is the bean name, used in
	 * the header and in the CSV file name.
	 */
	private Object[] mCoffee;
	/**
	 * Gates building of export text in processNotes. While it is false, the export builder stays
	 * empty and mExportData is not touched.
	 */
	private boolean mExportNotes = false;
	/**
	 * Content view used to find the scroller and text views, including from click handlers that
	 * run later.
	 */
	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
		toolbar.setPadding(4, 0, 0, 0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mLogsDatabase = new LogsDatabase(this);
		mCoffeeDatabase = new CoffeeDatabase(this);
		mGrindersDatabase = new GrindersDatabase(this);
		mPreferenceHelper = new PreferenceHelper(this);
		// Must be paired with the unregister in onDestroy. Posted database events reach onEvent.
		EventBus.getDefault().register(this);

		mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		mCoffeeId = getIntent().getIntExtra("EXTRA_COFFEE_ID", -1);
		mCoffeeRoastDate = getIntent().getStringExtra("EXTRA_COFFEE_ROAST_DATE");

		// Runs only after the databases above exist, because loading reads mLogsDatabase,
		// mCoffeeDatabase and mGrindersDatabase.
		loadNotesForCoffee(mCoffeeId, mCoffeeRoastDate);

	}

	@Override
	protected void onDestroy() {
		// Unregisters before teardown so the default bus no longer delivers events to this
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(final ApplicationEvent.OnDatabaseEvent event) {

		Object[] info = event.info;
		// info[0] is the table id and info[1] is the change type. Both are parsed from toString(),
		// so an Integer or a numeric String both work. A non-numeric value throws
		// NumberFormatException.
		int tableId = Integer.parseInt(info[0].toString());
		int type = Integer.parseInt(info[1].toString());

		switch(tableId) {

			case 3:
				switch(type) {
					case 1:
					case 2:
					case 3:
						// Reload notes to show/hide note in correct position
						loadNotesForCoffee(mCoffeeId, mCoffeeRoastDate);
						ScrollView scrollerNotes = (ScrollView)mRootView.findViewById(R.id.scroller);
						// Reapplies the offset saved when a note was last tapped, or 0 if no note
						// has been tapped yet.
						scrollerNotes.scrollTo(0, mLastScrollPosition);
						break;
				}
				break;
		}

	}

	private void loadNotesForCoffee(int coffeeId, String coffeeRoastDate) {

		// Escape quotes so the roast date can't break out of the SQL literal
		String roastDate = coffeeRoastDate == null ? null : coffeeRoastDate.replace("'", "''");
		// ORDER BY log_id DESC lists the newest logs first. A null roast date becomes the text
		// null inside the quotes.
		String SQL = "SELECT * FROM logs WHERE coffee_id = '" + coffeeId + "'" +
			" AND coffee_roast_date = '" + roastDate + "' ORDER BY log_id DESC;";
		Log.v(TAG, "SQL = " + SQL);

		List<Object[]> mLoggedNotes = mLogsDatabase.getLogs(SQL);
		mCoffee = mCoffeeDatabase.getCoffee(coffeeId);

		// Bean setup
		String beanTitle = mCoffee[1].toString();
		// The "-" placeholder is shown as "Unknown beans". The trailing newline separates the name
		// from the "Roasted" line that processNotes appends.
		beanTitle = (beanTitle.equals("-") ? "Unknown beans" : beanTitle) + "\n";
		processNotes(mLoggedNotes, beanTitle);

	}

	/**
	 * For each log it builds spans in this order: a date bar (only when the day changes), the
	 * time, the comments, the dose line, the method and grinder line, and an optional video link.
	 * It then sets the header and content TextViews.
	 */
	private void processNotes(List<Object[]> noteList, String beans) {

		int noteCount = noteList.size();
		float totalGrams = 0, brewDose, brewYield;
		int grinderId;

		// lastDay holds the previous note's timestamp, so a date bar appears whenever the day
		// differs from the note before it.
		Date timestamp, lastDay = null;
		Object[] note, grinder;
		boolean insertDateBar;

		String output = "";
		String comments, title, subTitle, coffeeAge, vidURL;
		SpannableString ssTitle, ssComments, ssSubTitle, ssDate, ssVideoLink, ssDateBar;
		CharSequence cs = "", csNote;
		String date, details, grinderBrand, grinderModel, brewMethod, brewVariant;

		StringBuilder exportNotes = new StringBuilder();

		// Notes are drawn in reverse chronological order

		Typeface tfRegular = ResourcesCompat.getFont(this, R.font.google_sans_regular);
		Typeface tfMedium = ResourcesCompat.getFont(this, R.font.google_sans_medium);

		Drawable calendarIcon = ContextCompat.getDrawable(this, R.drawable.ic_calendar_24dp);
		// Fixed 56 by 56 pixel bounds. The custom draw in the date bar's ImageSpan positions the
		// icon relative to these bounds.
		calendarIcon.setBounds(0, 0, 56, 56);
		calendarIcon.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(this, R.color.colorAppDefaultLight), BlendMode.SRC_ATOP));

		for(int i = 0; i < noteCount; i++) {

			note = noteList.get(i);

			// Column 0 is the log time in milliseconds. It is compared with currentTimeMillis and
			// is the key passed to LogActivity and the video lookup. It is final so each click
			// span captures the value for its own note.
			final long logTimestamp = Long.parseLong(note[0].toString());
			timestamp = CalendarHelper.dateFromJavaTimestamp(logTimestamp);

			// A new formatter is made per note, using the default locale and 24-hour time.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

			CalendarHelper.secondsToHRF(System.currentTimeMillis() - logTimestamp);
			// brewDose and brewYield are shown as "brewDose → brewYield g", and brewDose is what
			// totalGrams sums.
			brewDose = Float.parseFloat(note[4].toString());
			brewYield = Float.parseFloat(note[6].toString());
			comments = note[29].toString();
			String v0 = note[32].toString();

			// Set this log's reference value
			boolean isReference = Integer.parseInt(note[2].toString()) == 1;

			// Sums the doses of every listed log for the header total.
			totalGrams += brewDose;

			BaristaHelper.getAnalysisItem(note[31].toString(), 7);

			// An empty coffeeAge means the date bar gets no "(+...)" suffix.
			coffeeAge = BaristaHelper.getShortCoffeeAge(note[12].toString(), logTimestamp, " ");
			BaristaHelper.getBrewRecipe(brewDose, brewYield, v0, 0, false);

			date = sdf.format(timestamp);

			brewVariant = note[16].toString();

			grinderId = Integer.parseInt(note[14].toString());
			// Grinder row index 2 is the brand and index 3 is the model.
			grinder = mGrindersDatabase.getGrinder(grinderId);
			grinderBrand = grinder[2].toString();
			grinderModel = grinder[3].toString();
			brewMethod = note[15].toString();

			String editURL = "https://notes.example/notes/" + logTimestamp;

			boolean hasVideo = IOHelper.logHasVideo(this, logTimestamp);
			// With no video the link text is empty, so its spans cover zero characters and nothing
			// is clickable.
			vidURL = hasVideo ? "\n\nView Video" : "";

			// With brewDose = 18 and brewYield = 36 this reads "18.0 → 36.0 g  |  " plus the duration.
			// The default locale may print a decimal comma.
			subTitle = String.format("%.1f \u2192 %.1f g  %s  %s", brewDose, brewYield, "|", CalendarHelper.secondsToBrewDuration(Integer.parseInt(note[9].toString())));
			// Example: method "Espresso", variant "Double", brand "-" and model "M1" give
			// "Espresso • Double  M1", because a "-" brand is dropped.
			details = brewMethod + " \u2022 " + brewVariant + "  " + (grinderBrand.equals("-") ? "" : grinderBrand + " ") + grinderModel;

			// The i==0 test forces a bar on the first note, whose lastDay is still null.
			insertDateBar = !CalendarHelper.isDateInReferenceDay(timestamp, lastDay) || i==0;
			lastDay = timestamp;

			ssTitle = new SpannableString(subTitle);
			// Reference logs get a superscript "REF". The spans below still cover only the first
			// subTitle.length() characters, while the click span covers the whole string.
			if (isReference) ssTitle = StringHelper.getSuperScriptedText(subTitle, "REF", ContextCompat.getColor(this,R.color.colorAppDefaultLight));
			ssTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textColorSecondary)), 0, subTitle.length(), 0);
			ssTitle.setSpan(new AbsoluteSizeSpan(15, true), 0, subTitle.length(), 0);
			ssTitle.setSpan(new TypefaceSpan(tfRegular), 0, subTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The empty updateDrawState keeps the link from being recolored or underlined, so it
			// stays secondary gray.
			ssTitle.setSpan(new ClickableSpan() {
				@Override
				public void onClick(@NonNull View view) {
					// Show log activity
					ScrollView scrollerNotes = (ScrollView)mRootView.findViewById(R.id.scroller);
					// Saves the scroll offset before leaving, so the reload in onEvent can return
					// to the same place.
					mLastScrollPosition = scrollerNotes.getScrollY();
					Intent intent = new Intent(NotesActivity.this, LogActivity.class);
					// SINGLE_TOP with CLEAR_TOP reuses a LogActivity already in the task instead
					// of stacking another one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXTRA_LOG_TIMESTAMP", logTimestamp);
					startActivity(intent);
				}

				@Override
				public void updateDrawState(@NonNull TextPaint ds) {
				}
			}, 0, ssTitle.length(), 0);
			ssDate = new SpannableString(date);
			ssDate.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textColorSecondary)), 0, date.length(), 0);
			ssDate.setSpan(new AbsoluteSizeSpan(15, true), 0, date.length(), 0);
			ssSubTitle = new SpannableString(details);
			ssSubTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textColorSecondary)), 0, details.length(), 0);
			ssSubTitle.setSpan(new AbsoluteSizeSpan(15, true), 0, details.length(), 0);
			ssVideoLink = new SpannableString(vidURL);
			ssVideoLink.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorAppDefaultLightAlt)), 0, vidURL.length(), 0);
			ssVideoLink.setSpan(new AbsoluteSizeSpan(15, true), 0, vidURL.length(), 0);
			ssVideoLink.setSpan(new ClickableSpan() {
				@Override
				public void onClick(@NonNull View view) {
					// Show Video
					IOHelper.viewVideoForLog(NotesActivity.this, logTimestamp);
				}

				@Override
				public void updateDrawState(@NonNull TextPaint ds) {
				}
			}, 0, ssVideoLink.length(), 0);

			// "-" or text shorter than two characters counts as having no comment.
			if (comments.equals("-") || comments.length() < 2) {
				ssComments = new SpannableString("No notes.");
				ssComments.setSpan(new TypefaceSpan(tfMedium), 0, "No notes.".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				ssComments = new SpannableString(comments);
				ssComments.setSpan(new TypefaceSpan(tfMedium), 0, comments.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Tapping the comment opens the same LogActivity view as tapping the dose line. Here
			// updateDrawState sets the primary text color and draws no underline.
			ssComments.setSpan(new ClickableSpan() {

				@Override
				public void updateDrawState(@NonNull TextPaint ds) {
					ds.setColor(ContextCompat.getColor(NotesActivity.this, R.color.textColorPrimary));
				}

				@Override
				public void onClick(View p1) {

					// Show log activity
					ScrollView scrollerNotes = (ScrollView)mRootView.findViewById(R.id.scroller);
					mLastScrollPosition = scrollerNotes.getScrollY();
					Intent intent = new Intent(NotesActivity.this, LogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXTRA_LOG_TIMESTAMP", logTimestamp);
					startActivity(intent);

				}

			}, 0, ssComments.length(), 0);

			if (insertDateBar) {
				// Example: "Monday, Mar 4", followed by " (+" age ")" when coffeeAge is not empty.
				title = new SimpleDateFormat("EEEE, MMM d").format(timestamp) + (!"".equals(coffeeAge) ? " (+" + coffeeAge + ")" : "");
				ImageSpan ims = new ImageSpan(calendarIcon, ImageSpan.ALIGN_BOTTOM) {
					@Override
					public void draw(@NonNull Canvas canvas, CharSequence text,
					                 int start, int end, float x,
					                 int top, int y, int bottom, @NonNull Paint paint) {
						Drawable b = getDrawable();
						canvas.save();
						float yoff = paint.getFontMetrics().top;
						float fontHeight = paint.getFontMetrics().bottom - yoff;
						// Example: with bottom 100, icon bounds bottom 56 and font height 40,
						// transY = 44 - (20 - 26.5) = 50.5. The icon is lowered by 26.5 px, minus
						// half the font height, from where it would sit flush with the line
						// bottom.
						float transY = (bottom - b.getBounds().bottom) - (fontHeight / 2f - 26.5F);
						canvas.translate(x, transY);
						b.draw(canvas);
						canvas.restore();
					}
				};
				// The three leading spaces reserve room for the icon. The icon replaces the first
				// one, and the color and font spans run to title.length() + 3 to cover all three.
				ssDateBar = new SpannableString("   " + title);
				ssDateBar.setSpan(ims, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				ssDateBar.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorAppDefaultLight)), 0, title.length() + 3, 0);
				ssDateBar.setSpan(new TypefaceSpan(tfMedium), 0, title.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				csNote = TextUtils.concat(ssDateBar, "\n\n", ssDate, "\n", ssComments, "\n", ssTitle, "\n", ssSubTitle, ssVideoLink, "\n\n");
			} else {
				csNote = TextUtils.concat(ssDate, "\n", ssComments, "\n", ssTitle, "\n", ssSubTitle, ssVideoLink, "\n\n");
			}
			// Notes are appended in query order, so the text lists the newest first.
			cs = TextUtils.concat(cs, csNote);

			if (mExportNotes) {
				// The regex wraps a whole-word "RX" in RTF color 2 superscript. The next line
				// turns the arrow into "-" for RTF output.
				String rtfSubTitle = subTitle.replaceAll("\\bRX\\b", "\\cf2\\super RX\\nosupersub\\cf1");
				rtfSubTitle = rtfSubTitle.replaceAll("\\u2192", "-");
				switch(mExportFormat) {
					case 0:
						// Plain text
						exportNotes.append(date + "\n");
						exportNotes.append(subTitle + "\n");
						exportNotes.append(details.replace(" \u2022 ", ", ") + "\n");
						exportNotes.append("No notes found...\n\n\n");
						break;
					case 1:
						// Rich Text Format
						details = details.replace(" \u2022 ", " \\'b7 ");
						// Turns platform line breaks into RTF \line control words so multi-line
						// comments stay one paragraph.
						comments = comments.replace(System.getProperty ( "line.separator" ), "\\line ");
						// \keep keeps the paragraph together. The \cfN numbers refer to entries in
						// the color table written by exportNotes.
						exportNotes.append("\\par \\pard\\plain\\keep ");
						exportNotes.append("\\cf3 ");
						exportNotes.append(date + "\\line ");
						exportNotes.append("\\cf1\\b ");
						exportNotes.append(rtfSubTitle + "\\b0\\line ");
						exportNotes.append("\\cf3 ");
						exportNotes.append(details + "\\cf1\\line ");
						if (comments.equals("-") || comments.length() < 2) {
							comments = "No notes found...";
						}
						String nlit = "\\line ";
						exportNotes.append(comments + nlit);
						// Adds an RTF HYPERLINK field to this log's edit page, labeled "[ edit ]"
						// in color 4.
						exportNotes.append("{\\field{\\*\\fldinst HYPERLINK \"" + editURL + "\"}{\\fldrslt\\cf4 [ edit ]}}");
						exportNotes.append("\\line\\line\\line ");
						break;
				}
			}
		}

		// Display notes
		boolean isLoggingEnabled = mPreferenceHelper.getBoolean("pref_save_data_file", false);
		String suffix = BaristaHelper.getCoffeeRoastDate(mCoffeeRoastDate, "?", false);
		String prefix = "Roasted ";
		String result = prefix + suffix + "\n";
		// Example: three logs with doses 18, 18 and 18.5 give "3 shots  •  54.5 g". The decimal
		// separator follows the default locale.
		result += String.format("%d shots  \u2022  %.1f g", noteCount, totalGrams);
		beans += result;
		TextView textViewNotesTitle = (TextView)(mRootView.findViewById(R.id.title_notes));
		textViewNotesTitle.setText(LayoutHelper.getSpannableTitle(this, beans, 0.75f));
		textViewNotesTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the CSV only when logging is on and the roast date did not come back as
				// "?".
				if (!(isLoggingEnabled && !suffix.equals("?"))) return;
				// Example: a bean named "House Blend" gives "house_blend_", then the roast date
				// with dashes turned into underscores, then ".csv".
				String fileName = mCoffee[1].toString().replace(" ", "_").toLowerCase() + "_" + mCoffeeRoastDate.replace("-", "_") + ".csv";
				try {
					IOHelper.viewFile(NotesActivity.this, "/Exports/", fileName);
				} catch (Exception e) {
					showInfoPopup("#ef8b31", "File Error", "Can't open CSV file");
				}
			}
		});
		if (isLoggingEnabled) {
			// The chevron appears only when the roast date is known. Otherwise a null drawable is
			// passed.
			LayoutHelper.setTextViewDrawable(this, textViewNotesTitle, suffix.equals("?") ? null : R.drawable.ic_chevron_right_24dp, R.color.textColorPrimary,5, 12);
		}
		TextView textViewNotesContent = (TextView)(mRootView.findViewById(R.id.content_notes));
		textViewNotesContent.setText(cs);
		// LinkMovementMethod is needed for the ClickableSpans to receive taps.
		textViewNotesContent.setMovementMethod(LinkMovementMethod.getInstance());

		if (exportNotes.length() > 0) {
			output = exportNotes.toString();
			mExportData = new String[2];
			mExportData[0] = beans;
			mExportData[1] = output;
		}
	}

	private void exportNotes(int exportFormat, String title, String message) {

		Date currentDate = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, MMM d - yyyy");
		// Quoted parts pass through unchanged, so the pattern prints an RTF creation-time group
		// with year, month, day, hour and minute.
		SimpleDateFormat sdfRTF = new SimpleDateFormat("'{\\creatim\\yr'yyyy'\\mo'M'\\dy'd'\\hr'H'\\min'm'}'");
		StringBuilder outputBuilder = new StringBuilder();

		switch(exportFormat) {

			case 0: // Plain text
				title = title.replace(" \u2022 ", ", ");
				// Plain text: the first line break in the header becomes a line "Espresso Notes".
				title = title.replace(System.getProperty ( "line.separator" ), "\nEspresso Notes\n");
				outputBuilder.append(title + "\n\n\n");
				outputBuilder.append(message);
				break;

			case 1: // Rich text
				// The bullet is matched with two spaces on each side, as produced by the shots
				// line in processNotes.
				title = title.replace("  \u2022  ", " \\'b7 ");
				title = title.replace(System.getProperty ( "line.separator" ), "\\line ");
				// RTF header
				outputBuilder.append("{\\rtf1\\ansi\\deff0" +
					"{\\fonttbl{\\f0 Courier;}}" +
					"{\\colortbl;\\red0\\green0\\blue0;\\red209\\green0\\blue39;\\red105\\green105\\blue105;\\red0\\green0\\blue255;}" +
					"{\\info{\\title Espresso Notes}{\\author Sample Author}}");
				outputBuilder.append(sdfRTF.format(currentDate));
				outputBuilder.append("{\\version1}"); // Revision
				outputBuilder.append("{\\edmins0}"); // Minutes in edit time
				outputBuilder.append("\\fs30\\b " + title + " \\b0\\fs24\\line\\line\\line ");
				outputBuilder.append(message);
				outputBuilder.append("}");
				break;

		}

		// Export file as text
		String filename = String.format("%d_%s_notes.rtf", mCoffeeId, mCoffeeRoastDate.replace("-", "_"));

		IOHelper.saveDataToTextFile(getExternalFilesDir(null).getAbsolutePath() + "/Notes/" + filename, outputBuilder.toString(), false);
	}

	private void showInfoPopup(String colorCode, String title, String message) {

		// Don't show if we're already dying
		if (isFinishing()) return;

		final AlertPopup popupInfo = new AlertPopup(this, false);
		// The popup closes itself after 2000 ms. Button 0 gets no text and no listener.
		popupInfo.setTimeout(2000);
		popupInfo.setImage(R.drawable.ic_info_outline_24dp);
		popupInfo.setImageColor(colorCode);
		popupInfo.setTitle(title);
		popupInfo.setMessage(message);
		popupInfo.setButtonText(0, null);
		popupInfo.setButtonOnClickListener(0, null);
		popupInfo.show();

	}

}
