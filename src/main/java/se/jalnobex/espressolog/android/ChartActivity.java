/*
 * Shows live espresso sensor readings and closes when the device turns to portrait. Weight and
 * flow from the scale, temperature from the thermometer and pressure from the Senstat device
 * arrive as EventBus sensor events. Each event's value is stored as the latest reading and fed
 * into line charts. A mode field picks one of two layouts: a single shared chart showing one
 * quantity (modes 0 to 3), or four stacked charts showing all of them (mode 4). Five buttons
 * switch the mode, reset the charts, swap chart visibility and recolour the buttons and info
 * texts. The four info texts are rebuilt from the latest readings after every event.
 */
package se.jalnobex.espressolog.android;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.thermometer.Thermometer;
import se.jalnobex.espressolog.android.ui.LiveLineChart;

public class ChartActivity extends AppCompatActivity implements LiveLineChart.LiveLineChartListener  {

    /**
     * Content view of the activity. Every findViewById here goes through it, so it must be set in
     * onCreate after setContentView and before any chart, button or info text is set up.
     */
    private View mRootView;
    private static final String TAG = ChartActivity.class.getSimpleName();
    // 0 = weight, 1 = flow, 2 = temperature, 3 = pressure, 4 = all
    private int mChartValueType = 0;

    /**
     * Latest reading per quantity, indexed like the single-quantity modes: 0 weight, 1 flow, 2
     * temperature, 3 pressure. onEvent writes it and updateInfoText reads it. All four slots start
     * at 0, so the info texts show 0.0 until data arrives.
     */
    private float[] mSensorValues;

    /**
     * Device singletons. onEvent reads values from them when a data event names their source, and
     * initCharts queries their connection state after each reset.
     */
    private Scale mScaleDevice;
    private Thermometer mTempDevice;
    private Senstat mSenstatDevice;


    /**
     * Single chart shown in modes 0 to 3. It plots whichever quantity the mode selects and is made
     * invisible when button 5 selects mode 4.
     */
    private LiveLineChart mLineChart;

    /**
     * Stacked charts shown only in mode 4, one per quantity. Each is drawn in the same colour that
     * updateInfoTextColor gives its info text in that mode.
     */
    private LiveLineChart mWeightChart;
    private LiveLineChart mFlowChart;
    private LiveLineChart mTemperatureChart;
    private LiveLineChart mPressureChart;

    /**
     * Order matters here. The layout must be set before the root view is looked up. The value
     * array must exist before updateInfoText formats it. The charts must be created before
     * initCharts resets them. EventBus registration comes last, so no sensor event reaches onEvent
     * while any of these fields is still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "ON_CREATE");

        setContentView(R.layout.activity_chart);

        // Get root view
        mRootView = this.getWindow().getDecorView().findViewById(android.R.id.content);

        // Create measurement value array
        mSensorValues = new float[]{ 0f, 0f, 0f, 0f };

        mScaleDevice = Scale.getInstance();
        mTempDevice = Thermometer.getInstance();
        mSenstatDevice = Senstat.getInstance();

        // Create chart
        createCharts();

        // Init chart
        initCharts();

        // Init buttons
        initButtons();

        // Update info text color
        updateInfoTextColor();

        // Update info text
        updateInfoText();

        // Register for EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "ON_RESUME");
    }

    /**
     * Unregisters before the superclass call so the bus stops delivering events while the activity
     * is torn down. Registration and unregistration are paired across onCreate and onDestroy.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds the five LiveLineChart wrappers around their layout views. All share the same visible
     * X range, disabled scaling, empty no-data text and view mode 1. The single chart uses
     * configuration 2 and gets no colour call. Each stacked chart uses configuration 3 and a
     * colour at index 0 that matches its info text in mode 4.
     */
    private void createCharts() {
        mLineChart = new LiveLineChart(this, mRootView, R.id.line_chart);
        mLineChart.setVisibleXRange(30000);
        mLineChart.setScaleable(false); // disable scaling
        mLineChart.setConfiguration(2);
        mLineChart.setNoDataText("");
        mLineChart.setViewMode(1);

        mWeightChart = new LiveLineChart(this, mRootView, R.id.weight_chart);
        mWeightChart.setVisibleXRange(30000);
        mWeightChart.setScaleable(false); // disable scaling
        mWeightChart.setConfiguration(3);
        mWeightChart.setNoDataText("");
        mWeightChart.setColor(0, R.color.textColorSecondary);
        mWeightChart.setViewMode(1);

        mFlowChart = new LiveLineChart(this, mRootView, R.id.flow_chart);
        mFlowChart.setVisibleXRange(30000);
        mFlowChart.setScaleable(false); // disable scaling
        mFlowChart.setConfiguration(3);
        mFlowChart.setNoDataText("");
        mFlowChart.setColor(0, R.color.md_blue_600);
        mFlowChart.setViewMode(1);

        mTemperatureChart = new LiveLineChart(this, mRootView, R.id.temperature_chart);
        mTemperatureChart.setVisibleXRange(30000);
        mTemperatureChart.setScaleable(false); // disable scaling
        mTemperatureChart.setConfiguration(3);
        mTemperatureChart.setNoDataText("");
        mTemperatureChart.setColor(0, R.color.md_red_400);
        mTemperatureChart.setViewMode(1);

        mPressureChart = new LiveLineChart(this, mRootView, R.id.pressure_chart);
        mPressureChart.setVisibleXRange(30000);
        mPressureChart.setScaleable(false); // disable scaling
        mPressureChart.setConfiguration(3);
        mPressureChart.setNoDataText("");
        mPressureChart.setColor(0, R.color.md_green_500);
        mPressureChart.setViewMode(1);
    }

    /**
     * Clears every chart whatever the mode, so each button press starts all plots empty. Each
     * reset is followed by a connection query on a device: the scale after the single, weight and
     * flow charts, the thermometer after the temperature chart and the Senstat device after the
     * pressure chart.
     */
    private void initCharts() {
        // Reset chart
        mLineChart.reset();
        mScaleDevice.isConnected();

        // Reset chart
        mWeightChart.reset();
        mScaleDevice.isConnected();

        // Reset chart
        mFlowChart.reset();
        mScaleDevice.isConnected();

        // Reset chart
        mTemperatureChart.reset();
        mTempDevice.isConnected();

        // Reset chart
        mPressureChart.reset();
        mSenstatDevice.isConnected();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. Each text is first set to the
     * primary colour, then overridden. The text whose index matches the mode gets the highlight
     * colour, and in mode 4 every text takes its stacked chart's colour. For example, in mode 1
     * only text 2 is highlighted, while in mode 4 texts 1 to 4 become secondary, blue, red and
     * green.
     */
    private void updateInfoTextColor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Info text 1
                final TextView infoText1 = mRootView.findViewById(R.id.info_text_1);
                infoText1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                // The later setTextColor calls win, so these ifs only replace the primary colour
                // set just above.
                if (mChartValueType == 0)
                    infoText1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                if (mChartValueType == 4)
                    infoText1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorSecondary));

                // Info text 2
                final TextView infoText2 = mRootView.findViewById(R.id.info_text_2);
                infoText2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                if (mChartValueType == 1)
                    infoText2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                if (mChartValueType == 4)
                    infoText2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.md_blue_600));

                // Info text 3
                final TextView infoText3 = mRootView.findViewById(R.id.info_text_3);
                infoText3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                if (mChartValueType == 2)
                    infoText3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                if (mChartValueType == 4)
                    infoText3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.md_red_400));

                // Info text 4
                final TextView infoText4 = mRootView.findViewById(R.id.info_text_4);
                infoText4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                if (mChartValueType == 3)
                    infoText4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                if (mChartValueType == 4)
                    infoText4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.md_green_500));
            }
        });
    }

    /**
     * Rewrites the four info texts from mSensorValues on the UI thread. This matters because
     * onEvent, the other caller besides onCreate, runs on the thread that posted the event. Each
     * string is the value with one decimal, a space, the unit, a line break and the label.
     * getSpannableInfo depends on that space and that line break to place its spans.
     */
    private void updateInfoText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Info text 1
                final TextView infoText1 = mRootView.findViewById(R.id.info_text_1);
                // String.format uses the default locale, so the decimal separator may be a comma.
                // The formatted number contains no space either way, so the unit still begins at
                // the first space.
                infoText1.setText(getSpannableInfo(String.format("%.1f " + "g" + "\n" + "WEIGHT", mSensorValues[0])));

                // Info text 2
                final TextView infoText2 = mRootView.findViewById(R.id.info_text_2);
                infoText2.setText(getSpannableInfo(String.format("%.1f " + "mL/s" + "\n" + "FLOW", mSensorValues[1])));

                // Info text 3
                final TextView infoText3 = mRootView.findViewById(R.id.info_text_3);
                infoText3.setText(getSpannableInfo(String.format("%.1f " + "°C" + "\n" + "TEMPERATURE", mSensorValues[2])));

                // Info text 4
                final TextView infoText4 = mRootView.findViewById(R.id.info_text_4);
                infoText4.setText(getSpannableInfo(String.format("%.1f " + "bar" + "\n" + "PRESSURE", mSensorValues[3])));


            }
        });
    }

    /**
     * Labels the five buttons in code and highlights the one for the current mode; W is
     * highlighted at start because the mode begins at 0. It then attaches click handlers. Buttons
     * 1 to 4 select a single quantity and show the single chart, while button 5 selects mode 4 and
     * shows the stacked charts instead. Every handler sets the mode before calling
     * updateInfoTextColor, which reads it. Every handler also recolours all five buttons, so one
     * stays highlighted.
     */
    private void initButtons() {
        final Button button_1 = mRootView.findViewById(R.id.button_1);
        button_1.setText(" W ");
        if (mChartValueType == 0)
            button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

        final Button button_2 = mRootView.findViewById(R.id.button_2);
        button_2.setText(" F ");
        if (mChartValueType == 1)
            button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

        final Button button_3 = mRootView.findViewById(R.id.button_3);
        button_3.setText(" T ");
        if (mChartValueType == 2)
            button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

        final Button button_4 = mRootView.findViewById(R.id.button_4);
        button_4.setText(" P ");
        if (mChartValueType == 3)
            button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

        final Button button_5 = mRootView.findViewById(R.id.button_5);
        button_5.setText("· · ·");
        if (mChartValueType == 4)
            button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

        if (button_1 != null) {
            button_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set chart value type
                    mChartValueType = 0;

                    // Init chart
                    initCharts();

                    // Set visibility
                    mRootView.findViewById(R.id.line_chart).setVisibility(View.VISIBLE);
                    // Passing false keeps the stacked charts' data, but initCharts has already
                    // cleared them just above.
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                    button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));

                    updateInfoTextColor();
                }
            });
        }

        if (button_2 != null) {
            button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set chart value type
                    mChartValueType = 1;

                    // Init chart
                    initCharts();

                    // Set visibility
                    mRootView.findViewById(R.id.line_chart).setVisibility(View.VISIBLE);
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                    button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));

                    updateInfoTextColor();
                }
            });
        }

        if (button_3 != null) {
            button_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set chart value type
                    mChartValueType = 2;

                    // Init chart
                    initCharts();

                    // Set visibility
                    mRootView.findViewById(R.id.line_chart).setVisibility(View.VISIBLE);
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                    button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));

                    updateInfoTextColor();
                }
            });
        }

        if (button_4 != null) {
            button_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set chart value type
                    mChartValueType = 3;

                    // Init chart
                    initCharts();

                    // Set visibility
                    mRootView.findViewById(R.id.line_chart).setVisibility(View.VISIBLE);
                    setMixedChartsVisibility(View.INVISIBLE, false);

                    button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));
                    button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));

                    updateInfoTextColor();
                }
            });
        }

        if (button_5 != null) {
            button_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set chart value type
                    mChartValueType = 4;

                    // Init chart
                    initCharts();

                    // Set visibility
                    mRootView.findViewById(R.id.line_chart).setVisibility(View.INVISIBLE);
                    // The stacked charts were cleared by initCharts a moment earlier, so mode 4
                    // starts all four plots empty.
                    setMixedChartsVisibility(View.VISIBLE, false);

                    button_1.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_2.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_3.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_4.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.textColorPrimary));
                    button_5.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAppDefaultLight));

                    updateInfoTextColor();
                }
            });
        }
    }

    /**
     * Shows or hides the four stacked charts together, optionally resetting each one first. The
     * callers set the single chart's visibility themselves, always the opposite of this one.
     */
    private void setMixedChartsVisibility(int visibility, boolean clear) {
        if (clear)
            mWeightChart.reset();
        mRootView.findViewById(R.id.weight_chart).setVisibility(visibility);

        if (clear)
            mFlowChart.reset();
        mRootView.findViewById(R.id.flow_chart).setVisibility(visibility);

        if (clear)
            mTemperatureChart.reset();
        mRootView.findViewById(R.id.temperature_chart).setVisibility(visibility);

        if (clear)
            mPressureChart.reset();
        mRootView.findViewById(R.id.pressure_chart).setVisibility(visibility);
    }

    /**
     * Styles an info string of the form value, space, unit, line break, label. The unit span runs
     * from the first space to the line break, drawn at half size in the secondary colour. The
     * label span runs from the line break to the end, at 0.4 size and also secondary. For "12.3
     * g\nWEIGHT" (13 characters), the space is at 4 and the line break at 6. The unit span
     * therefore covers 4 to 6 and the label span 6 to 13, while 12.3 keeps full size and the
     * default colour.
     */
    private SpannableStringBuilder getSpannableInfo(final String info) {
        // Get font
        Typeface font = ResourcesCompat.getFont(this, R.font.google_sans_regular);

        // The span bounds come from the first space and the first line break. Every string built
        // by updateInfoText has exactly one line break, after the unit, so valueWordStop takes its
        // index there.
        int spanStart = 0;
        int spanStop = info.length();
        int valueWordStop = 0;
        int unitWordStart = info.indexOf(" ");


        if (info.contains("\n")) {
            valueWordStop = info.indexOf("\n");
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(info);

        // Apply font to the whole string
        spannable.setSpan(new TypefaceSpan(font), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Apply font size and color to the unit
        spannable.setSpan(new RelativeSizeSpan(0.5f), unitWordStart, valueWordStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ChartActivity.this, R.color.textColorSecondary)), unitWordStart, valueWordStop, 0);

        // Apply font size and color to the label after the line break
        spannable.setSpan(new RelativeSizeSpan(0.4f), valueWordStop, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // For strings from updateInfoText this holds, because the value and unit come before the
        // line break.
        if (valueWordStop > 0) {
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorSecondary)), valueWordStop, spanStop, 0);
        }

        return spannable;
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles itself.
     * For those, turning to portrait finishes the activity instead of rebuilding it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Detect orientation change
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // Close when turned to portrait
            finish();
        }
    }

    /**
     * Handles every sensor event posted to the default EventBus. Actions 2 and 4 clear the single
     * chart plus the stacked charts fed by the event's source. Action 5 reads a new value from the
     * source device, stores it in mSensorValues and plots it according to the mode. Any other
     * action only refreshes the info texts, which are rebuilt after every event. With no thread
     * mode given, EventBus calls this on the posting thread, which is why updateInfoText posts to
     * the UI thread.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent sensorEvent) {
        int action = sensorEvent.getAction();
        int source = sensorEvent.getSource();
        switch (action) {
            case 2:
                mLineChart.reset(); // reset charts of the source
                // The scale feeds two stacked charts, so source 1 clears both. Sources 3 and 4
                // share the pressure chart.
                switch (source) {
                    case 1:
                        mWeightChart.reset();
                        mFlowChart.reset();
                        break;
                    case 2:
                        mTemperatureChart.reset();
                        break;
                    case 3:
                    case 4:
                        mPressureChart.reset();
                        break;
                }
                break;
            // Same resets as action 2: the single chart always, and the stacked charts of the
            // event's source.
            case 4:
                mLineChart.reset(); // reset charts of the source
                switch (source) {
                    case 1:
                        mWeightChart.reset();
                        mFlowChart.reset();
                        break;
                    case 2:
                        mTemperatureChart.reset();
                        break;
                    case 3:
                    case 4:
                        mPressureChart.reset();
                        break;
                }
                break;
            case 5:
                // Sensor data: 1 = scale, 2 = thermometer, 3 and 4 = pressure
                switch (source) {
                    case 1:
                        // Get time stamp and measurement value
                        long timestamp = System.currentTimeMillis();
                        float weight = mScaleDevice.getWeight(1);
                        float flow = mScaleDevice.getFlow(1);

                        // Get duration between two measured values
                        mScaleDevice.getSamplingDuration();

                        // Add value to chart
                        mSensorValues[0] = weight;
                        mSensorValues[1] = flow;

                        // Weight and flow are plotted only in modes 0, 1 and 4; in modes 2 and 3
                        // they are stored for the info texts but not charted. In modes 0 and 1 the
                        // stacked charts get nothing. Temperature and pressure differ: in their
                        // single mode they also feed their stacked chart.
                        switch (mChartValueType) {
                            case 0:
                                // Scale values pass true as the last argument, while temperature
                                // and pressure values pass false.
                                mLineChart.addLiveValue(timestamp, weight, 0, -1, true);
                                break;
                            case 1:
                                mLineChart.addLiveValue(timestamp, flow, 0, -1, true);
                                break;
                            case 4:
                                mWeightChart.addLiveValue(timestamp, weight, 0, -1, true);
                                mFlowChart.addLiveValue(timestamp, flow, 0, -1, true);
                                break;
                        }
                        break;
                    case 2:
                        // Get time stamp and measurement value
                        timestamp = System.currentTimeMillis();
                        float temperature = mTempDevice.getTemperature(1);
                        // Get measurement unit and duration between two measured values
                        mTempDevice.getUnit();
                        mTempDevice.getSamplingDuration();

                        mSensorValues[2] = temperature;

                        // Add value to chart
                        switch (mChartValueType) {
                            // In mode 2 the reading goes to both the single chart and the stacked
                            // temperature chart, though only the single chart is visible then.
                            case 2:
                                mLineChart.addLiveValue(timestamp, temperature, 0, -1, false);
                                mTemperatureChart.addLiveValue(timestamp, temperature, 0, -1, false);
                                break;
                            case 4:
                                mTemperatureChart.addLiveValue(timestamp, temperature, 0, -1, false);
                                break;
                        }
                        break;
                    case 3:
                    // Sources 3 and 4 are handled identically and both write slot 3 and the
                    // pressure chart.
                    case 4:
                        // Get time stamp and measurement value
                        timestamp = System.currentTimeMillis();
                        float pressure = mSenstatDevice.getPressure();
                        // Get measurement unit and duration between two measurement values
                        mSenstatDevice.getUnit();
                        mSenstatDevice.getSamplingDuration();

                        mSensorValues[3] = pressure;

                        // Add value to chart
                        switch (mChartValueType) {
                            case 3:
                                mLineChart.addLiveValue(timestamp, pressure, 0, -1, false);
                                mPressureChart.addLiveValue(timestamp, pressure, 0, -1, false);
                                break;
                            case 4:
                                mPressureChart.addLiveValue(timestamp, pressure, 0, -1, false);
                                break;
                        }
                        break;
                }
                break;
        }

        // Update info text
        updateInfoText();
    }

    /**
     * LiveLineChart data change callback when values have been updated internally
     *
     * @param data chart values, the first two parsed as integers
     */
    @Override
    public void onDataChanged(Object[] data) {
        Log.v(TAG, "data = " + Arrays.toString(data));
        // The array must hold at least two entries whose text parses as an int. Otherwise the
        // index access or Integer.parseInt throws inside this callback.
        int viewXRange = Integer.parseInt(data[0].toString());
        int bufferSize = Integer.parseInt(data[1].toString());
    }
}
