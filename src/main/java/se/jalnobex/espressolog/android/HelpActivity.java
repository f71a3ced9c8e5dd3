/*
 * Shows one help page, picked by an integer section number, in a screen framed by a toolbar.
 * onCreate reads three values from the launching intent (a section, an optional paragraph index
 * and a flag that hides the section menu), stores them in fields and loads the section once. Each
 * menu choice loads the page again with a fixed section number. loadHelpSection builds an HTML
 * string for the section, narrows the cupping, brew control and drinks pages by the stored
 * paragraph index, writes the toolbar title, and converts the markup with HtmlCompat, turning each
 * img tag into a drawable at double size. The menu handlers reset the shared fields mParagraph and
 * mSelectedSection before loading the sections that read them.
 */
package se.jalnobex.espressolog.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuCompat;

import org.xml.sax.XMLReader;

/**
 * Activity with one message TextView whose content is replaced on every section load. Nothing is
 * cached between loads: each call to loadHelpSection starts from an empty page string and rebuilds
 * it.
 */
public class HelpActivity extends AppCompatActivity {
    /**
     * Log tag for the section and paragraph trace that loadHelpSection writes on every load.
     */
    private static final String TAG = "HelpActivity";
    /**
     * The activity's content frame, found under the window's decor view. loadHelpSection looks up
     * the message TextView through it on every call, so it must be assigned before the first load
     * in onCreate.
     */
    private View mRootView;
    /**
     * Label that loadHelpSection writes each section's title into directly, instead of going
     * through the ActionBar. The "Help" title set in onCreate is therefore replaced by the first
     * load, with an empty string when the loaded section sets no title.
     */
    private TextView mTitle;
    /**
     * Section number from the launch intent, or -1 when the extra is absent. Only the cupping
     * branch reads it, to decide whether a non-negative mParagraph picks one criterion. The
     * cupping menu item resets it to -1.
     */
    private int mSelectedSection;
    /**
     * Paragraph index from the launch intent, or -1 when absent. A negative value means the whole
     * section is shown; zero or more narrows the cupping, brew control and drinks pages to one
     * entry. The other sections never read it, so the menu items for them leave it unchanged.
     */
    private int mParagraph;
    /**
     * When true the section menu is never inflated. The user can then only read the page the
     * intent asked for and close it.
     */
    private boolean mHideMenu;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        // Must run before setContentView and the view lookups below, as in every
        // AppCompatActivity.
        super.onCreate(_savedInstanceState);
        // The layout must contain the toolbar and the message_help TextView. Both are looked up by
        // id, the second on every section load.
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Makes this toolbar the support action bar, so getSupportActionBar on the next line
        // returns the bar that wraps it.
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        // Placeholder title. loadHelpSection overwrites it through mTitle before the screen is
        // shown.
        bar.setTitle("Help");
        // Keeps the toolbar's first child as the title label. Later titles are set on this view
        // directly, not through setTitle.
        mTitle = (TextView)toolbar.getChildAt(0);
        // Close icon in the navigation slot. Its click handler is set just below.
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        // Toolbar.setPadding takes pixels, so this is a 4 px left inset and zero on the other
        // three sides.
        toolbar.setPadding(4,0,0,0);
        // Closing always leaves the whole help screen. Switching sections only redraws the same
        // TextView and keeps no history, so there is nothing to step back through.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // Resolves the content frame once. loadHelpSection needs it on every call, including the
        // first one below.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // The chained assignment keeps the local and the field equal at launch. With no extra both
        // are -1, which matches no case and lands in the default "no help" page with an empty
        // title.
        int section = mSelectedSection = getIntent().getIntExtra("EXTRA_SECTION", -1);
        // Default -1 selects the full page in every section that reads the paragraph index.
        mParagraph = getIntent().getIntExtra("EXTRA_PARAGRAPH", -1);
        // Default false means the section menu is shown unless the caller asks to hide it.
        mHideMenu = getIntent().getBooleanExtra("EXTRA_HIDE_MENU", false);

        // Runs only after all fields are set, because loadHelpSection reads mParagraph and
        // mSelectedSection and writes through mTitle and mRootView.
        loadHelpSection(section);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        // With mHideMenu set the menu stays empty. The base call below still decides the return
        // value, so the menu machinery behaves as usual, just with no items.
        if(!mHideMenu) {
            MenuInflater inflater = getMenuInflater();
            // Fills the menu from the menu_help resource, whose item ids are matched one by one in
            // onOptionsItemSelected.
            inflater.inflate(R.menu.menu_help, _menu);
            // Draws dividers between the menu groups defined in the resource, a feature plain Menu
            // does not expose.
            MenuCompat.setGroupDividerEnabled(_menu, true);
        }
        return super.onCreateOptionsMenu(_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        // Each recognised id maps to a fixed section number that must match a case label in
        // loadHelpSection. For example, help_section_faq maps to 4, the FAQ case. Sections 6 to 9
        // have no item here and can only be reached through EXTRA_SECTION.
        int id = _item.getItemId();

        if (id == R.id.help_section_history) {
            // Section 0 ignores mParagraph, so any value left over from the launch intent has no
            // effect.
            loadHelpSection(0);
            return true;
        }
        else if (id == R.id.help_section_timer) {
            loadHelpSection(1);
            return true;
        }
        else if (id == R.id.help_section_beans) {
            loadHelpSection(2);
            return true;
        }
        else if (id == R.id.help_section_sensors) {
            loadHelpSection(3);
            return true;
        }
        else if (id == R.id.help_section_cupping) {
            // Both fields are cleared so the cupping page always opens in full, even when the
            // activity was launched on a single criterion. With mParagraph at -1, each criterion
            // test passes through its "mParagraph < 0" half.
            mSelectedSection = -1;
            mParagraph = -1;
            loadHelpSection(5);
            return true;
        }
        else if (id == R.id.help_section_drinks) {
            // Drinks reads only mParagraph, so only that field needs clearing. The result is the
            // full list of ten drinks.
            mParagraph = -1;
            loadHelpSection(11);
            return true;
        }
        else if (id == R.id.help_section_faq) {
            // Section numbers need not follow menu order. The FAQ page is case 4, between sensors
            // and cupping.
            loadHelpSection(4);
            return true;
        }
        else if (id == R.id.help_section_profiling) {
            loadHelpSection(10);
            return true;
        }
        else if (id == R.id.help_section_processing) {
            loadHelpSection(12);
            return true;
        }
        else if (id == R.id.help_section_terms) {
            // Section 13 is skipped: no case handles it and no menu item asks for it.
            loadHelpSection(14);
            return true;
        }
        // Ids not listed above go to the base class, which returns false for items it does not
        // handle itself.
        return super.onOptionsItemSelected(_item);
    }

    /**
     * Builds the HTML for one section and shows it in the message TextView. The switch fills the
     * page and title strings. Then the title goes to mTitle, and the markup is parsed with an
     * image getter that maps img sources to drawables and a tag handler that ignores unknown tags.
     * The cupping, brew control and drinks cases also depend on mParagraph and mSelectedSection,
     * so callers must set those fields first.
     */
    private void loadHelpSection(int _section) {
        // Looked up on every call rather than kept in a field. The view belongs to the layout set
        // in onCreate, so this is always the same TextView.
        TextView msgView = mRootView.findViewById(R.id.message_help);
        // Both strings start empty and each case appends to them. A case that never assigns title,
        // such as the default branch or the full cupping page, clears the toolbar label.
        String page = "";
        String title = "";

        // Logs the stored fields, not _section. A menu-driven load therefore shows the launch
        // values, or the values the menu handler has just reset.
        Log.i(TAG, "section = " + mSelectedSection + ", paragraph = " + mParagraph);

        // Each case writes one page. Cases 6 to 9 are reachable only through the intent extra, and
        // 13 or any unlisted number falls to default.
        switch(_section) {
            case 0: // general
                title = "History";
                // Every img src is a drawable resource name, resolved by the ImageGetter after the
                // switch. A name with no matching resource makes that getter return null.
                page += "<p style=\"text-align: center\"><img src=\"ic_help_history_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">History</h3>";
                // Centered lines rely on the style attribute in the p tag, which HtmlCompat reads
                // as paragraph alignment.
                page += "<p style=\"text-align: center\">Espresso Log will track and organize your shots, coffee beans, grinders and recipes.</p>";
                // The bullet and two non-breaking spaces stand in for a list marker. Non-breaking
                // spaces keep their width where ordinary spaces would collapse to one.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"> By utilising beautiful, informative presentation of your data Espresso Log will help you analyse and improve your skills as a barista.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Use the week calendar to navigate, and the table below shows your logged shots on the selected date.</p>";
                // Blank line between topic blocks. Each block is icon, h3 heading, then body
                // paragraphs in the grey body colour.
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_search\"></p>";
                page += "<h3 style=\"text-align: center\">Search</h3>";
                page += "<p><font color=\"#5f6267\">Search coffee beans or logged shots by coffee bean name and/or producer.</font></p>";
                page += "<p><font color=\"#5f6267\">You can combine several search words in one query (separated by space). All searches are preformed in lower case without capitalization.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_hashtag_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Hashtags</h3>";
                page += "<p><font color=\"#5f6267\">You can also use hashtags to search for a specific group of coffee beans or logs.</font></p>";
                // The hashtags are display text only. Nothing in this class interprets them.
                page += "<p><font color=\"#5f6267\">Currently available hashtags: <b>#history</b>, <b>#suggest</b>, <b>#age</b>, <b>#score</b>, <b>#recipe</b>, <b>#recipe-html</b>, <b>#photo</b>.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_share_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Share</h3>";
                page += "<p><font color=\"#5f6267\">Take photos of your creations and post them on your favorite social media site. You can also add a text overlay to your photos with extraction parameters of your choice.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_export_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Export</h3>";
                page += "<p><font color=\"#5f6267\">All sensor data collected with external sensors like bluetooth scales, pressure transducers and thermometers can be exported in CSV format.</font></p>";
                page += "<br>";
                // The feedback and credits paragraphs also appear in cases 4 and 10, so a wording
                // change has to be made in all three places.
                page += "<p style=\"text-align: center\"><img src=\"ic_instagram_fill_color_24dp\"></p>";
                page += "<p style=\"text-align: center\">Please send your questions, comments or feedback to: <b>@brewjournal.app</b></p>";
                page += "<p style=\"text-align: center\"><font color=\"#5f6267\"><b>Espresso Log</b> is part of Brightcup Studio coffee tool applications, together with <b>Espresso vLog</b> and <b>Coffee PSA</b>.</b></p>";
                // Trailing blank lines leave room after the last paragraph. Every case except
                // default ends its page this way.
                page += "<br><br>";
                break;
            case 1: // timer
                // The timer page has six topic blocks: intro, automatic logging, its dose and
                // start rules, preparations, processing and analysis.
                title = "Timer";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_timer_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Timer</h3>";
                page += "<p style=\"text-align: center\">The timer can help both during preparations and while pulling shots. It has two different modes, manual and automatic.</p>";
                page += "<br>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Manual logging</b> is fairly straightforward, start and stop the timer using the floating button, supply the amount of details you feel is adequate and you are done.</font></p>";
                // Inline b tags inside the grey font span keep the same colour and add bold only.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Automatic logging</b> is where the fun begins. However you need a <b>bluetooth scale</b> or a pressure transducer for this feature!</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_magic_wand_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Automatic Logging</h3>";
                page += "<p style=\"text-align: center\">The currently supported actions and conditions for the automatic logging behaviour.</p>";
                // Subheadings here are bold centered paragraphs rather than h3, so they render
                // smaller than the block headings.
                page += "<p style=\"text-align: center\"><b>Dose Detection</b></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If the timer isn't running, whenever a weight close to the set dose for the beans is holding for more than the set time delay on the scale, it will be set as the dose.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">You can also set it manually by clicking on dose, to open a dose picker dialog, when a scale is connected it will follow the scales current weight.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The dose will continue to update if a weight closer to the set dose is detected.</font></p>";
                page += "<p style=\"text-align: center\"><b>Timer Start</b></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Timer start is dependent on the connected sensors, however in most cases it will only be a scale. The timer will start when Espresso Log detects a positive flow within realistic range and stops when no flow is detected for the set time period.</font></p>";
                // The pressure value in this text is an example in the help wording. Nothing in
                // this class reads or applies it.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">When a bluetooth pressure transducer is connected, timer will start when the pressure passes the set threshold (e.g. 0.1 bar) and stops when it is passed again.</font></p>";
                page += "<p><font color=\"#5f6267\">Thresholds for the automatic logging feature can be changed in settings (if you know what you are doing, otherwise leave the default settings).</font></p>";
                // AUTO is quoted literally from the timer button label, so this text must change
                // if that label does.
                page += "<p><font color=\"#5f6267\">When enabled the floating button will be extended with text displaying the current status. Where <b>AUTO</b> means the feature is enabled, or a digit displaying the remaining time (in seconds) before timer start.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_hand_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Preparations</h3>";
                page += "<p><font color=\"#5f6267\">Unnecessary movement of the scale could start the timer, however you can set the thresholds for the detection feature that fits your workflow in the settings.</font></p>";
                page += "<p><font color=\"#5f6267\">This however isn't an issue when the scale is used in the combination with a pressure transducer.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_services\"></p>";
                page += "<h3 style=\"text-align: center\">Processing</h3>";
                page += "<p><font color=\"#5f6267\">When only a scale is used, post-processing of the raw sensor data takes care of the start and stop delays caused by the flow detection feature.</font></p>";
                page += "<p><font color=\"#5f6267\">Sudden unrealistic weight or flow changes indicate movement of the scale and will be removed.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_idea\"></p>";
                page += "<h3 style=\"text-align: center\">Analysis</h3>";
                // The analysis block describes landscape chart views. This class only shows the
                // text and does not open them.
                page += "<p><font color=\"#5f6267\">Shot analysis like flow profiles and other collected sensor data can be viewed by changing your device's orientation to landscape mode when you are viewing a log.</font></p>";
                page += "<p><font color=\"#5f6267\">You can view the raw sensor data by long pressing the more button in the landscape chart view.</font></p>";
                page += "<br><br>";
                break;
            case 2: // beans
                // The beans page covers three storage states, pour-over use and sharing bean
                // files.
                title = "Beans";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_beans_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Beans</h3>";
                page += "<p style=\"text-align: center\">Espresso Log has three different states for your coffee beans to help you track and organize them.</p>";
                page += "<br>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Grinder</b>, the beans you are currently using. Will be used for new logs together with the selected grinder and grinder settings from the last shot with the beans (same roast date).</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Cellar</b>, beans you have at home or at work but not currently using.</font></p>";
                // The hashtag named here should stay consistent with the list on the history page
                // in case 0.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Archive</b>, beans you have used once upon a time. Will still be included in searches, like when using the search hashtag <b>#suggest</b>.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_v60_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Pour Over</h3>";
                // The 150 gram limit is text only here. Any real rule for it is applied elsewhere,
                // not in this class.
                page += "<p><font color=\"#5f6267\">Espresso Log can also help you with your pour-over skills. Simply set the yield for any bean in your cellar over 150 grams to enable this feature.</font></p>";
                page += "<p><font color=\"#5f6267\">Whenever beans for pour-over are selected Espresso Log will automatically make the appropriate changes to the user interface, including the timer, history view and all data visualization.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_connect\"></p>";
                page += "<h3 style=\"text-align: center\">Sharing</h3>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Share coffee bean information from your library with your friends or customers. It only takes one click, and the same when you receive coffee bean information.</font></p>";
                // The file name is shown as plain bold text. Tapping it in the help page does
                // nothing.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If you receive a message containing a small text file named <b>CoffeeBeans.elog</b> from a friend, just click on it to import the beans to your own library.</font></p>";
                page += "<br><br>";
                break;
            case 3: // sensors
                // The sensors page has connection steps, a device list and a note on range. It
                // sets no h3 heading, only an icon and a bold lead paragraph.
                title = "Sensors";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_bluetooth_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>Follow the below steps to connect a bluetooth sensor (e.g. scale, pressure transducer or thermometer).</b></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Make sure bluetooth is enabled on your phone.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Turn on the bluetooth sensor.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Enable bluetooth in Espresso Log by pressing the bluetooth icon in the timer views upper right corner.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Espresso Log will try connect to any compatible sensor within range.</p>";
                page += "<p><b>Currently supported devices (including scales and transducers):</b></p>";
                // One paragraph holds the whole device list, with br breaks and a dash prefix per
                // entry. Nothing else in this class reads the list.
                page += "<p>-&nbsp;&nbsp;<font color=\"#5f6267\">Acaia Lunar (2021)<br>-&nbsp;&nbsp;Felicta Arc<br>-&nbsp;&nbsp;Decent Scale<br>-&nbsp;&nbsp;TE Connectivity M5600<br>-&nbsp;&nbsp;Elitech PGW-500<br></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_info\"></p>";
                // The info icon introduces the closing note on connection range.
                page += "<p><font color=\"#5f6267\">The theoretical connection distance (at clear line of sight) between the your sensor and your mobile device is quite far.</font></p>";
                page += "<p><font color=\"#5f6267\">However, you have to consider added noise by other transmitting devices and objects in the way.</font></p>";
                page += "<br><br>";
                break;
            case 4: // troubleshoot
                // The FAQ page has one block per question, each opened by the same blue separator
                // icon and a centered bold question.
                title = "FAQ";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_outline_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>The the views in landscape orientation doesn't display my entered data!?</b></p>";
                page += "<p><font color=\"#5f6267\">The landscape views of the application are <b>only for live or saved sensor data</b> like weight, flow, pressure and temperature.</b></p>";
                page += "<p><font color=\"#5f6267\">If you use Espresso Log in <b>manual mode</b> without any Bluetooth sensors the landscape views <b>will be empty</b> due to the fact that there is no sensor data to display.</b></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>The screen continuously rotates between portrait and landscape!?</b></p>";
                // Quotes inside the Java literal are escaped so they reach the HTML as literal
                // quote characters.
                page += "<p><font color=\"#5f6267\">To fix this issue, simply enable \"Auto-rotate screen\" in Settings.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>If your device can't establish a connection to your bluetooth sensor (e.g. scale).</b></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Close any apps that might use the sensor and restart Espresso Log.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Restart bluetooth services, in your device settings.</p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If you have paired your sensor in your mobile device settings, Espresso Log will not be able to use it. Remove the sensor pairing from your device settings and use the pairing function in Espresso Log instead.</font></p>";
                // This separator follows directly after the previous answer, with no br before it,
                // so the gap here is smaller than between the other questions.
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>Why can I only log Espresso and Pour Over?</b></p>";
                page += "<p><font color=\"#5f6267\">Espresso Log tries to do few things well instead of many things mediocre.</font></p>";
                page += "<p><font color=\"#5f6267\">The brew methods Espresso and Pour Over where chosen because they are the two most widespread out there.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>If Espresso Log crashes when your mobile device switches over to <b>Battery Saver</b> mode.</b></p>";
                page += "<p><font color=\"#5f6267\">On some Android devices, power management settings that are meant to prolong battery life can interfere with Espresso Log's functionality.</font></p>";
                page += "<p><font color=\"#5f6267\">If you’ve been experiencing any kind of issues or have had your app crash, try to disable battery optimization for Espresso Log.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p style=\"text-align: center\"><b>Why does Espresso Log request location permissions?</b></p>";
                // The Android version and location requirement are stated as help text. This class
                // requests no permission itself.
                page += "<p><font color=\"#5f6267\">Android devices running OS version 6.x and later require Location/GPS Services be turned on for a Bluetooth scan to be successful. Meaning you can't scan for new devices otherwise.</font></p>";
                page += "<p><font color=\"#5f6267\">If you intend to use Espresso Log without any Bluetooth devices, denying this permission will not affect functionality of the App.</font></p>";
                page += "<br>";
                // The same feedback footer as in cases 0 and 10.
                page += "<p style=\"text-align: center\"><img src=\"ic_instagram_fill_color_24dp\"></p>";
                page += "<p style=\"text-align: center\">Please send your questions, comments or feedback to: <b>@brewjournal.app</b></p>";
                page += "<p style=\"text-align: center\"><font color=\"#5f6267\"><b>Espresso Log</b> is part of Brightcup Studio coffee tool applications, together with <b>Espresso vLog</b> and <b>Coffee PSA</b>.</b></p>";
                page += "<br><br>";
                break;
            // Two modes. With mParagraph negative the page lists Overall followed by all ten
            // criteria, each closed by a separator, under an intro header. With mParagraph at zero
            // or more, and mSelectedSection equal to 5, only the criterion with that index is
            // shown. The title is set only in the single-criterion mode.
            case 5: // cupping
                // The intro header is full mode only. Single mode instead gets the "Cupping" title
                // and an info icon at the top.
                if(mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_check_all_24dp\"></p>";
                    page += "<h3 style=\"text-align: center\">Cupping</h3>";
                    page += "<p style=\"text-align: center\">Descriptions for the SCAA cupping protocol.</p>";
                    page += "<br>";
                }
                else {
                    title = "Cupping";
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_about_24dp\"></p>";
                }
                // Overall is shown only in full mode and has no index of its own. Indices 0 to 9
                // map in order to Aroma, Flavour, Aftertaste, Acidity, Body, Balance, Uniformity,
                // Clean Cup, Sweetness and Defects.
                if(mParagraph < 0) {
                        page += "<h3 style=\"text-align: center\">Overall</h3>";
                    page += "<p>The \"overall\" scoring aspect is meant to reflect the holistically integrated rating of the sample as perceived by the individual panelist.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">A sample with many highly pleasant aspects, but not quite \"measuring up\" would receive a lower rating.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">A coffee that met expectations as to its character and reflected particular origin flavor qualities would receive a high score.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">An exemplary example of preferred characteristics not fully reflected in the individual score of the individual attributes might receive an even higher score.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">This is the step where the panelists make their personal appraisal.</font></p>";
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                }
                // Example: launched with section 5 and paragraph 3. Every test except Acidity's
                // fails on both halves, so the page is the info icon, the Acidity block and the
                // trailing blank lines. Paragraph 12 matches nothing and leaves only the icon.
                if((mSelectedSection == 5 && mParagraph == 0) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Aroma</h3>";
                    page += "<p>The aromatic aspects include Fragrance (defined as the smell of the ground coffee when still dry) and Aroma (the smell of the coffee when infused with hot water).</p>";
                    page += "<p><font color=\"#5f6267\">One can evaluate this at three distinct steps in the cupping process:</font></p>";
                    page += "<p><font color=\"#5f6267\">(1) Sniffing the grounds placed into the cup before pouring water onto the coffee.</font></p>";
                    page += "<p><font color=\"#5f6267\">(2) Sniffing the aromas released while breaking the crust.</font></p>";
                    page += "<p><font color=\"#5f6267\">(3) Sniffing the aromas released as the coffee steeps.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Specific aromas can be noted under \"qualities\" and the intensity of the dry, break, and wet aroma aspects noted on the 5-point vertical scales.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The score finally given should reflect the preference of all three aspects of a sample's Fragrance and Aroma.</font></p>";
                    // Separators go between blocks only in full mode. A single criterion is shown
                    // without one.
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 1. Its second bullet leaves its paragraph and font tags open, and the next
                // appended tag follows straight after.
                if((mSelectedSection == 5 && mParagraph == 1) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Flavour</h3>";
                    page += "<p>Represents the coffee's principal character, the \"mid-range\" notes, in between the first impressions given by the coffee's first aroma and acidity to its final aftertaste.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">It is a combined impression of all the gustatory (taste bud) sensations and retro-nasal aromas that go from the mouth to nose.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The score given for Flavor should account for the intensity, quality and complexity of its combined taste and aroma, experienced when the coffee is slurped into the mouth vigorously so as to involve the entire palate in the evaluation.";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 2.
                if((mSelectedSection == 5 && mParagraph == 2) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Aftertaste</h3>";
                    page += "<p>Defined as the length of positive flavor (taste and aroma) qualities emanating from the back of the palate and remaining after the coffee is expectorated or swallowed.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If the aftertaste were short or unpleasant, a lower score would be given.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 3. The example origins here are part of the help text only.
                if((mSelectedSection == 5 && mParagraph == 3) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Acidity</h3>";
                    page += "<p>Described as \"brightness\" when favorable or \"sour\" when unfavorable. At its best, acidity contributes to a coffee's liveliness, sweetness, and fresh- fruit character and is almost immediately experienced and evaluated when the coffee is first slurped into the mouth.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Acidity that is overly intense or dominating may be unpleasant, however, and excessive acidity may not be appropriate to the flavor profile of the sample.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The final score marked on the horizontal tick-mark scale should reflect the panelist's perceived quality for the Acidity relative to the expected flavor profile based on origin characteristics and/or other factors (degree of roast, intended use, etc.).</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Coffees expected to be high in Acidity, such as a Kenya coffee, or coffees expected to be low in Acidity, such as a Sumatra coffee, can receive equally high preference scores although their intensity rankings will be quite different.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 4.
                if((mSelectedSection == 5 && mParagraph == 4) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Body</h3>";
                    page += "<p>The quality of Body is based upon the tactile feeling of the liquid in the mouth, especially as perceived between the tongue and roof of the mouth.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Most samples with heavy Body may also receive a high score in terms of quality due to the presence of brew colloids and sucrose.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Some samples with lighter Body may also have a pleasant feeling in the mouth.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Coffees expected to be high in Body, such as a Sumatra coffee, or coffees expected to be low in Body, such as a Mexican coffee, can receive equally high preference scores although their intensity rankings will be quite different.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 5.
                if((mSelectedSection == 5 && mParagraph == 5) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Balance</h3>";
                    page += "<p>How all the various aspects of Flavor, Aftertaste, Acidity and Body of the sample work together and complement or contrast to each other.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If the sample is lacking in certain aroma or taste attributes or if some attributes are overpowering, the Balance score would be reduced.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 6. The scoring note works as 2 points per uniform cup, so 5 matching cups
                // give 10.
                if((mSelectedSection == 5 && mParagraph == 6) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Uniformity</h3>";
                    page += "<p>Refers to consistency of flavor of the different cups of the sample tasted.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If the cups taste different, the rating of this aspect would not be as high.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">2 points are awarded for each cup displaying this attribute, with a maximum of 10 points if all 5 cups are the same.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 7. It uses the same 2 points per cup as Uniformity, so 4 clean cups give
                // 8.
                if((mSelectedSection == 5 && mParagraph == 7) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Clean Cup</h3>";
                    page += "<p>Refers to a lack of interfering negative impressions from first ingestion to final aftertaste, a \"transparency\" of cup.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">In evaluating this attribute, notice the total flavor experience from the time of the initial ingestion to final swallowing or expectoration.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Any non-coffee like tastes or aromas will disqualify an individual cup.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">2 points are awarded for each cup displaying the attribute of Clean Cup.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 8, with a 10-point maximum at 2 per cup over 5 cups.
                if((mSelectedSection == 5 && mParagraph == 8) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Sweetness</h3>";
                    page += "<p>Refers to a pleasing fullness of flavor as well as any obvious sweetness and its perception is the result of the presence of certain carbohydrates.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The opposite of sweetness in this context is sour, astringency or \"green\" flavors. This quality may not be directly perceived as in sucrose-laden products such as soft drinks, but will affect other flavor attributes.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">2 points are awarded for each cup displaying this attribute for a maximum score of 10 points.</font></p>";
                    if(mParagraph < 0) {
                        page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_24dp\"></p>";
                    }
                }
                // Index 9, the last criterion. It has no trailing separator because nothing
                // follows it.
                if((mSelectedSection == 5 && mParagraph == 9) || mParagraph < 0) {
                    page += "<h3 style=\"text-align: center\">Defects</h3>";
                    page += "<p>Defects are negative or poor flavors that detract from the quality of the coffee. These are classified in 2 ways.</p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">A taint is an off-flavor that is noticeable, but not overwhelming, usually found in the aromatic aspects. A \"taint\" is given a \"2\" in intensity.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">A fault is an off-flavor, usually found in the taste aspects, that is either overwhelming or renders the sample unpalatable and is given an intensity rating of \"4\".</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The defect must first be classified (as a taint or a fault), then described (\"sour\", \"rubbery\", \"ferment\", \"phenolic\" for example) and the description written down.</font></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The number of cups in which the defect was found is then noted, and the intensity of the defect is recorded as either a 2 or 4.</font></p>";
                    // In full mode the multiplying note sits where other blocks put their
                    // separator. A single Defects view omits it.
                    if(mParagraph < 0) {
                        page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The defect score is multiplied and subtracted from the total score according to directions on the cupping form.</font></p>";
                    }
                }
                // Appended in both modes, after whichever blocks matched.
                page += "<br><br>";
                break;
            // Reachable only through EXTRA_SECTION. mParagraph is ignored, so the page is always
            // the same.
            case 6: // grinders
                title = "Grinders";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_grinder_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Grinders</h3>";
                page += "<p style=\"text-align: center\">Espresso Log stores grind settings related to each and every coffee bean in your library.</p>";
                // The "Grinder" status quoted here is the same state the beans page in case 2
                // describes.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">When a grinder is selected, the latest grind setting for the currently selected bean (with status \"Grinder\") is loaded.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Long press on any grinder in the list to select, adding a grinder to favorites will place the grinder on top of the list for easy access.</font></p>";
                page += "<br><br>";
                break;
            // Reachable only through EXTRA_SECTION, and mParagraph is ignored.
            case 7: // extraction charts
                title = "Extractions";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_chart_bubble_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Extraction Charts</h3>";
                page += "<p style=\"text-align: center\">Provides multiple types of representation of your extractions in an easy to read format.</p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                // Several bullets in this case leave their font tag unclosed. The colour span
                // simply runs to the end of the paragraph.
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The extractions in the timeline are grouped by roast date, click on the title to change, when available.</p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Use the limit lines together with the customizable bubble values in the chart to speed up evaluation of your extractions.</p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">If you have provided refractometer data with your extractions, there is also a scatter plot available.</p>";
                page += "<br><br>";
                break;
            // The header is always shown. A paragraph value of 1 adds the calculator and
            // refractometer notes, 2 adds the definitions and formulas, and any other value,
            // including -1, shows only the header. No menu item loads this case, so the value
            // always comes from the launch intent.
            case 8: // brew control
                title = "Brew control";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_chart_scatter_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Brew Control Chart</h3>";
                page += "<p style=\"text-align: center\">Provides a graphical representation of brew formula, extraction and strength in an easy to read format.</p>";
                // Uses == rather than >=, so values 1 and 2 are exclusive: one launch never shows
                // both extras.
                if(mParagraph == 1) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                    page += "<p>Use the <b>calculator mode</b> to quickly visualize a single shot or change to <b>logger mode</b> to add and calculate several shots in a row.</p>";
                    page += "<br>";
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_refractometer_24dp\"></p>";
                    page += "<p>If there is <b>refractometer data</b> available, use the plot function to visualize the data using the set dose and yield.</p>";
                }
                if(mParagraph == 2) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Brew Formula a.k.a EBF is the coffee to liquid ratio, the amount of (dry) coffee used divided by the amount of liquid produced by the shot.</font></p>";
                    // Example with this formula: a dose of 18 g and a yield of 36 g give 18 / 36 =
                    // 0.5, that is 50 % EBF.
                    page += "<p style=\"text-align: center\"><i>% EBF = dose / yield</i></p>";
                    page += "<br>";
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Extraction is how much of the (dry) coffee that has dissolved in the water used to produce the shot.</font></p>";
                    // Example: a 36 g yield at 10 % TDS from an 18 g dose gives 36 × 0.10 / 18 =
                    // 0.2, that is 20 % EXT.
                    page += "<p style=\"text-align: center\"><i>% EXT = (yield x TDS) / dose</i></p>";
                    page += "<br>";
                    // Strength has no formula line, because TDS is the measured value itself.
                    page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">Strength is the ratio of solubles to water in the shot, measured in Total Dissolved Solids (TDS).</font></p>";
                }
                page += "<br><br>";
                break;
            // Reachable only through EXTRA_SECTION. It shows three sub-blocks, storage, NFC import
            // and bluetooth, each under its own icon.
            case 9: // refractometer
                title = "Refractometer";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_refractometer_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Refractometer</h3>";
                page += "<p style=\"text-align: center\">Espresso Log can store refractometer measurements with every log created.</p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">The measurement data, together with other brewing parameters can be used to fine tune recipes or to make statistic calculations.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\">All refractometer data can be exported in CSV format for further processing.</font></p>";
                page += "<br>";
                // This icon, and the bluetooth icon below, are looked up by name like every other
                // img source in the page.
                page += "<p style=\"text-align: center\"><img src=\"ic_help_nfc_24dp\"></p>";
                page += "<p><font color=\"#5f6267\">If you have an Atago PAL-Coffee (NFC enabled) refractometer, data can be automatically imported, sorted and filtered to suit your needs.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_blue_24dp\"></p>";
                page += "<p><font color=\"#5f6267\">Place your phone (screen up) on top, just below the LCD screen of your Atago PAL-Coffee and hold there for a few seconds, the import is automatic.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_bluetooth_24dp\"></p>";
                page += "<p><font color=\"#5f6267\">If you have a DiFluid Coffee refractometer simply enable it in the refractometer settings and the controls will show up (in the Brew Control Calculator) after successful connection to the device.</font></p>";
                page += "<br><br>";
                break;
            // The profiling page ends with the same feedback footer as cases 0 and 4.
            case 10: // profiling
                title = "Profiling";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_chart_bell_curve_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Profiling</h3>";
                page += "<p style=\"text-align: center\">Provides you with insight on what is going on during your extractions.</p>";
                page += "<p><font color=\"#5f6267\">Change your device's orientation to landscape mode when you are in the timer view to show the profiling interface.</font></p>";
                page += "<p><font color=\"#5f6267\">There are multiple chart views available where you can focus on the parameters you are interested in like combined <b>weight-flow</b> or <b>pressure-flow</b> (requires a pressure transducer).</font></p>";
                page += "<p><font color=\"#5f6267\">You can also view them all side by side or single one out e.g. flow.</font></p>";
                // The button labels are quoted literally, so they must match the labels on the
                // profiling screen.
                page += "<p><font color=\"#5f6267\">Long press the function buttons <b>WF</b> or <b>FP</b> to show reference values (dashed line behind the live values).</font></p>";
                page += "<p><font color=\"#5f6267\">Reference values are taken from your latest (by date) recipe for the selected beans.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_info\"></p>";
                page += "<p><font color=\"#5f6267\">The profiling feature requires that you have at least a bluetooth <b>scale</b> connected, but to take full advantage preferably also a bluetooth <b>pressure transducer</b>.</font></p>";
                page += "<br>";
                page += "<p style=\"text-align: center\"><img src=\"ic_instagram_fill_color_24dp\"></p>";
                page += "<p style=\"text-align: center\">Please send your questions, comments or feedback to: <b>@brewjournal.app</b></p>";
                page += "<p style=\"text-align: center\"><font color=\"#5f6267\"><b>Espresso Log</b> is part of Brightcup Studio coffee tool applications, together with <b>Espresso vLog</b> and <b>Coffee PSA</b>.</b></p>";
                page += "<br><br>";
                break;
            case 11: // drinks
                // Each drink block is included when mParagraph equals its index or is negative.
                // The blocks are appended in the order of indices 1, 0, 2, 3 and so on up to 9, so
                // in the full list Espresso comes before Ristretto.
                title = "Drinks";

                if(mParagraph == 1 || mParagraph < 0) {
                    // The header holds the icon, name and a grey subtitle, joined by br inside one
                    // centered paragraph, so the three lines stay grouped.
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_espresso_48dp\"><br>" +
                            "<b>Espresso</b><br><font color=\"#c8c8c8\">originally called caffè espresso<br>italian for pressed-out coffee</font></p>";
                    // The ternary centers the description only in single-drink mode. The full list
                    // keeps descriptions left-aligned under centered headers. Example: paragraph 4
                    // gives only the Americano block, with its description centered.
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Brewing method of Italian origin, in which nearly boiling pressurized water is forced through finely-ground coffee beans.</p>";
                }
                // Index 0 is tested after index 1, which is why Ristretto follows Espresso on the
                // page.
                if(mParagraph == 0 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_ristretto_48dp\"><br>" +
                            "<b>Ristretto</b><br><font color=\"#c8c8c8\">italian for shortened</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Short shot of espresso, made with the same amount of ground coffee, but extracted with a finer grind using half as much water.</p>";
                }
                // Index 2.
                if(mParagraph == 2 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_doppio_48dp\"><br>" +
                            "<b>Doppio</b><br><font color=\"#c8c8c8\">italian for double</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Double shot of espresso, however only outside of Italy. Commonly called a \"standard double\", is a standard in judging the espresso quality in barista championships.</p>";
                }
                // Index 3.
                if(mParagraph == 3 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_lungo_48dp\"><br>" +
                            "<b>Lungo</b><br><font color=\"#c8c8c8\">italian for long</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Long shot of espresso, made with twice as much water as a standard espresso. Size approx. 120 ml of drink.</p>";
                }
                // Index 4.
                if(mParagraph == 4 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_americano_glass_48dp\"><br>" +
                            "<b>Americano</b><br><font color=\"#c8c8c8\">italian for American</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Double espresso diluted with equal parts of hot water. Size approx. 120 ml of drink.</p>";
                }
                // Index 5.
                if(mParagraph == 5 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_macchiato_48dp\"><br>" +
                            "<b>Macchiato</b><br><font color=\"#c8c8c8\">italian for stained</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Espresso served with a small amount of milk foam on the top.</p>";
                }
                // Index 6.
                if(mParagraph == 6 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_cappuccino_48dp\"><br>" +
                            "<b>Cappuccino</b><br><font color=\"#c8c8c8\">italian for small hood</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Espresso-based milk drink, traditionally served with breakfast. The classic recipe consists of 1/3 espresso, 1/3 steamed milk and 1/3 milk foam. Size approx. 180 ml of drink.</p>";
                }
                // Index 7.
                if(mParagraph == 7 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_caffe_latte_48dp\"><br>" +
                            "<b>Caffè Latte</b><br><font color=\"#c8c8c8\">italian for coffee milk</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Espresso mixed with hot milk, served in a glass. The classic recipe consists of 1/4 espresso, 3/4 steamed milk, topped with a small amount of milk foam. Size approx. 240 ml of drink.</p>";
                }
                // Index 8.
                if(mParagraph == 8 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_affogato_48dp\"><br>" +
                            "<b>Affogato</b><br><font color=\"#c8c8c8\">italian for drowned</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Espresso-based dessert, where espresso is poured over a tightly packed scoop of vanilla gelato in a chilled cup.</p>";
                }
                // Index 9, the last drink. An index of 10 or more matches no block and leaves only
                // the title and trailing blank lines.
                if(mParagraph == 9 || mParagraph < 0) {
                    page += "<p style=\"text-align: center\"><img src=\"ic_drink_plain_coffee_48dp\"><br>" +
                            "<b>Plain Coffee</b><br><font color=\"#c8c8c8\">koffie, qahwa, kahve</font></p>";
                    page += "<p" + (mParagraph >= 0 ? " style=\"text-align: center\"" : "") + ">Just plain old coffee, any combination of water and coffee beans, any brew method with no added flavors (e.g. cream, milk, or honey).</p>";
                }
                // Appended in both modes, after whichever drink blocks matched.
                page += "<br><br>";
                break;
            case 12: // processing methods
                // The processing page opens with a summary list of the three methods, then gives
                // one block to each in the same order.
                title = "Processing";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_beans_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Processing Methods</h3>";
                // The three-way split stated here matches the three bullets and the three detail
                // blocks below.
                page += "<p style=\"text-align: center\">There are three principal categories of processing methods. They differ in the number of layers that are removed before drying.</p>";
                page += "<br>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Natural</b>, no layers are removed.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Washed</b>, skin, pulp, and mucilage are removed using water and fermentation.</font></p>";
                page += "<p>•&nbsp;&nbsp;<font color=\"#5f6267\"><b>Honey</b>, skin and pulp are removed, but some or all of the mucilage remains.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Natural</h3>";
                page += "<p><font color=\"#5f6267\">The coffee cherry gets picked off the bush and dried more or less without any further processing. This is the oldest method, works best in very dry climates and is still used (especially) when there is no water available. Drying can take up to four weeks, and unfortunately it is quite hard to ensure that no off flavors get into the beans.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Washed</h3>";
                page += "<p><font color=\"#5f6267\">The skin of the coffee cherry is removed mechanically using a \"depulper\", then put into fermentation tanks until the mucilage is no longer sticky. The sugar in the mucilage gets broken down during the fermentation process, depending on the method, this takes anywhere from 12 hours to six days.</font></p>";
                // This variant is described inside the Washed block rather than given a block of
                // its own.
                page += "<p><font color=\"#5f6267\">There is also an alternative to this method called <b>Pulped Natural</b>, where the mucilage is removed using a pressure washing machine, but without the fermentation process.</font></p>";
                page += "<p style=\"text-align: center\"><img src=\"ic_help_more_horiz_brown_24dp\"></p>";
                page += "<h3 style=\"text-align: center\">Honey</h3>";
                page += "<p><font color=\"#5f6267\">During this process, coffee is dried with some or all of the mucilage remaining on the parchment encasing the seed. Coffee cherries are picked, sorted, depulped, and then moved to drying beds for various periods of time. The honey color spectrum includes <b>White</b>, <b>Yellow</b>, <b>Red</b> and <b>Black</b>.</font></p>";
                page += "<br><br>";
                break;
            case 14: // terms and privacy policy
                // Every paragraph on the terms page is wrapped in tt for monospace text. Lighter
                // and darker greys alternate between sections; some headings carry no colour, and
                // most headings are bold.
                title = "Terms and Privacy";
                page += "<p><tt>";
                // Each paragraph opens with p and tt and is closed on a separate append, so the
                // open and close pairs must be kept together when editing.
                page += "<font color=\"#999fa8\">Where this document refers to “we”, “our” or “us” below, unless stated otherwise, it refers to the company Brightcup. ";
                page += "The terms and conditions below, including all other laws relevant to our Services (website and mobile applications), apply to all users as of this date and supersede our previously published terms. By using our Services, you accept these terms and conditions. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<b>Privacy Policy</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                // The privacy statement is display text only. This class collects and sends
                // nothing.
                page += "<font color=\"#5f6267\">We do not collect any information that can identify you as a person unless you have voluntarily provided us with this information and we will not share, rent, sell, trade, or otherwise disclose this information, except when we have your permission. ";
                page += "We will take reasonable precautions in conformity with industry practices in effect at any time to protect your data, and not use or divulge to any third person.";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<b>Referrals and Links</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                // Upper-case blocks are typed in capitals in the literals. Nothing in the markup
                // changes their case.
                page += "<font color=\"#5f6267\">OUR SERVICES MAY CONTAIN REFERENCES AND LINKS TO OTHER RESOURCES OUTSIDE OF OUR CONTROL WHICH ARE PROVIDED FOR CONVENIENCE ONLY. WE DISCLAIM ALL RESPONSIBILITY FOR CONTENT, FUNCTIONALITY OR RECOMMENDATIONS OUTSIDE OF OUR SERVICES. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<b>Damages and Viruses</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#5f6267\">WE ASSUME NO RESPONSIBILITY FOR AND CANNOT BE HELD LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL OR EXEMPLARY DAMAGES OR COMPUTER VIRUSES ON YOUR COMPUTER EQUIPMENT OR OTHER PROPERTY RESULTING FROM USING OUR SERVICES. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                // Here the font tag sits inside the bold tag, unlike the other headings, so the
                // colour span starts inside the bold span.
                page += "<b><font color=\"#999fa8\">Your Content</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\">When you use our Services, you retain all ownership of your content but you give us a worldwide royalty-free and transferable license to use your content. The rights you grant in this license are for the limited purpose of operating and improving our Services and to create new ones. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\"><b>Our Services</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\">Our Services are delivered “as is”, in their existing condition without any guarantees of any kind, either expressed or unclaimed. We do not support any opinion, advice or recommendation in the content created with our Services. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\"><b>Proprietary Rights</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\">All content on our website and in our mobile applications is copyrighted unless stated otherwise and may not be used for commercial purposes without our written consent. You may use our content for private use if you retain all copyright and other proprietary information. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<b>Prohibited Use</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#5f6267\">THE CONTENT YOU CREATE AND DISTRIBUTE USING OUR SERVICES MAY NOT EMBODY CONTENT THAT IS OR MAY BE PERCEIVED AS PORNOGRAPHIC, HARASSING, RACIST, ENCOURAGING TO CRIMINAL ACTS OR OTHERWISE INAPPROPRIATE. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#5f6267\">YOU ARE SOLELY AND ENTIRELY RESPONSIBLE FOR THE CONSEQUENCES OF CREATING AND DISTRIBUTING YOUR CONTENT. THE USE OF OUR SERVICES IS AT YOUR OWN RISK AND RESPONSIBILITY, INCLUDING THAT THE USE DOES NOT TAKE PLACE IN SUCH A WAY THAT IT VIOLATES ANY LAW AT ANY GIVEN TIME. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\"><b>About these Terms</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                // The notice period stated here is text only. This class enforces no timing.
                page += "<font color=\"#999fa8\">We have the right to change the content, function and conditions of our Services without prior notice to users. We may revise terms at any time by updating this document. Any changes will take effect no earlier than thirty (30) days after the changed terms have been announced. ";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\"><b>Governing Law and Courts</b>";
                page += "</tt></font></p>";
                page += "<p><tt>";
                page += "<font color=\"#999fa8\">Disputes regarding the interpretation or application of this agreement which cannot be resolved by the parties in good faith shall be exclusively tried by the Swedish court where Brightcup has its seat as the first instance. If any or all of the conditions are contrary to law or are otherwise invalid, this shall not affect the applicability of the other terms. ";
                page += "</tt></font></p>";
                // Closing revision line. It is display text only and nothing compares it with
                // anything.
                page += "<p><tt>";
                page += "<font color=\"#5f6267\">Last modified: March 9, 2020";
                page += "</tt></font></p>";
                page += "<br><br>";
                break;
            // Catches -1 (no intent extra), 13 and any other number outside the cases. Title stays
            // empty, so the toolbar label is cleared.
            default:
                page += "<b>Oopps...</b><p>No help available for this section.</p>";
                break;
        }

        // Written straight to the captured label, replacing the placeholder title or the previous
        // section's title.
        mTitle.setText(title);
        // Legacy mode separates block elements such as p and h3 with blank lines, which gives the
        // spacing the br tags add to.
        Spanned html = HtmlCompat.fromHtml(page, HtmlCompat.FROM_HTML_MODE_LEGACY, new Html.ImageGetter() {
            // Called once for each img tag, with its src attribute as _source.
            @Override public Drawable getDrawable(String _source) {
                int id;
                // getIdentifier returns 0 when no drawable with that name exists in this app's
                // resources.
                id = getResources().getIdentifier(_source,"drawable",getPackageName());
                if (id==0) {
                    // the drawable resource wasn't found in our package, maybe it is a stock android drawable?
                    id = getResources().getIdentifier(_source,"drawable","android");
                }
                // Reached after both lookups have failed.
                if (id==0) {
                    // prevent a crash if the resource still can't be found
                    return null;
                }
                else {
                    // The id is known to exist at this point because both failed lookups return
                    // earlier.
                    Drawable d = ContextCompat.getDrawable(HelpActivity.this, id);
                    // Both axes are doubled, so the aspect ratio is kept. For example, a 48 × 48
                    // intrinsic size is drawn at 96 × 96.
                    d.setBounds(0,0,d.getIntrinsicWidth() * 2,d.getIntrinsicHeight() * 2);
                    return d;
                }
            }
        }, new Html.TagHandler() {
            // Receives the tags the HTML parser does not handle itself and does nothing with them,
            // so their inner text still appears, just without extra formatting.
            @Override
            public void handleTag(boolean opening, String tag, Editable output,
                                  XMLReader xmlReader) {
            }
        });

        // Replaces the whole previous page in one call, so switching sections never mixes old and
        // new content.
        msgView.setText(html);
    }
}
