/*
 * Builds a popup that shows an image or a progress bar, a title, a message, a footer and up to
 * four buttons. Construction inflates a layout, chosen from the colour set and the view type, into
 * an internal PopupWindow. The setters then fill views looked up in that inflated tree, and
 * setColorSet inflates the tree again, so it has to come before any content setter. View type 0
 * uses stacked buttons, which formatButtons rounds as a group when show() displays the popup
 * centred over a dimmed background. View type 1 uses titled button rows, filled by the
 * seven-argument setButtonText. showAtLocation instead adds the same view straight to the
 * WindowManager, and hide() clears everything so the instance cannot be shown again.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;

/**
 * Although the class extends PopupWindow, what appears on screen is the inner mPopupWindow or the
 * raw mPopupView, which is why isShowing is overridden.
 */
public class AlertPopup extends PopupWindow
{
    private static final String TAG = "AlertPopup";

    /**
     * Set only by showAtLocation. When it is non-null, hide() knows the view was added to the
     * WindowManager directly and must be removed.
     */
    private WindowManager mWindowManager;
    /**
     * The window that show() displays. It is replaced on each setupView and set to null by hide().
     */
    private PopupWindow mPopupWindow;
    /**
     * Root of the inflated layout. Every view lookup goes through it, so it must not be null when
     * a setter runs.
     */
    private View mPopupView;

    private boolean mShowing = false;
    private ProgressBar mProgressBar;
    private ImageView mImage;
    private int mImageFilterColor;
    private TextView mTitle;
    private TextView mMessage;
    private TextView mFooter;

    private Context mContext;
    /**
     * Type 0 looks up stacked buttons through BUTTON_REFS and type 1 looks up titled rows through
     * the BUTTON_VIEW arrays. The type is fixed at construction.
     */
    private int mViewType;
    /**
     * When true, setupView gives the window a transparent background and a touch interceptor.
     */
    private boolean mSticky;


    /**
     * Filled by the two-argument setButtonText and by setButtonTextWithColor, and read by
     * formatButtons. It may hold duplicates and hidden buttons.
     */
    private ArrayList<Button> mButtons;

    public static final int COLOR_SET_DEFAULT = 0;
    public static final int COLOR_SET_DARK = 1;
    public static final int COLOR_SET_TRANSPARENT = 2;

    /**
     * The four ID arrays are parallel: index i names row or button i in its layout. Every
     * button_index must therefore be 0 to 3, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] BUTTON_VIEW_LAYOUTS = new int[] {
            R.id.row_layout_1, R.id.row_layout_2, R.id.row_layout_3, R.id.row_layout_4
    };
    private int[] BUTTON_VIEW_TITLE = new int[] {
            R.id.row_title_1, R.id.row_title_2, R.id.row_title_3, R.id.row_title_4
    };
    private int[] BUTTON_VIEW_BUTTONS = new int[] {
            R.id.row_button_1, R.id.row_button_2, R.id.row_button_3, R.id.row_button_4
    };
    private int[] BUTTON_REFS = new int[] {
            R.id.popup_window_button_1,
            R.id.popup_window_button_2,
            R.id.popup_window_button_3,
            R.id.popup_window_button_4
    };

    /**
     * Field initialisers run before the constructor bodies, so the first setupView call always
     * sees the default colour set.
     */
    private int mColorSet = COLOR_SET_DEFAULT;

    public AlertPopup(Context context, boolean sticky)
    {
        super(context);
        mContext = context;
        mViewType = 0;
        mSticky = sticky;
        mButtons = new ArrayList<>();
        setupView(mViewType);
    }

    public AlertPopup(Context context, int viewType, boolean sticky)
    {
        super(context);
        mContext = context;
        mViewType = viewType;
        mSticky = sticky;
        mButtons = new ArrayList<>();
        setupView(mViewType);
    }

    private void setupView(final int viewType)
    {
        try
        {
            // Window size in pixels. The popup width below is derived from its shorter side.
            Point size = LayoutHelper.getWindowSize(mContext, false);

            int layout = R.layout.popup_window;
            switch(mColorSet)
            {
                case COLOR_SET_DEFAULT:
                    // viewType 1 changes the layout only in the default set. For example, the
                    // default set with type 1 inflates popup_window_right_buttons, while the dark
                    // and transparent sets ignore the type.
                    if (viewType == 1)
                        layout = R.layout.popup_window_right_buttons;
                    break;
                case COLOR_SET_DARK:
                    layout = R.layout.popup_window_dark;
                    break;
                case COLOR_SET_TRANSPARENT:
                    layout = R.layout.popup_window_transparent;
                    break;
            }

            mPopupView = LayoutInflater
                    .from(mContext)
                    .inflate(layout, null);

            PopupWindow popWindow = new PopupWindow(mPopupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popWindow.setAnimationStyle(R.style.PopupAnimation);

            // The width is the shorter screen side minus 160 px. For example, a 1080 x 2340 screen
            // gives 920 px in either orientation.
            if (size.x > size.y)
                popWindow.setWidth(size.y - 160); // for landscape
            else
                popWindow.setWidth(size.x - 160);

            if (mSticky)
            {
                Drawable transparent = new ColorDrawable(
                        ContextCompat.getColor(mContext, R.color.md_clear_1000));
                popWindow.setBackgroundDrawable(transparent);
                // The interceptor returns true for every event, so each touch is consumed. Outside
                // touches are only logged, while any other touch posts an OnTouchEvent tagged
                // ACTION_OUTSIDE with 0 on the default EventBus.
                popWindow.setTouchInterceptor(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() ==
                                MotionEvent.ACTION_OUTSIDE)
                        {
                            Log.i(TAG, "/TOUCH_OUTSIDE");
                            return true;
                        }
                        else
                        {
                            EventBus.getDefault().post(
                                    new ApplicationEvent.OnTouchEvent(MotionEvent.ACTION_OUTSIDE,
                                            0));
                        }
                        return true;
                    }
                });

            }
            mPopupWindow = popWindow;

            mPopupWindow.getContentView().bringToFront();

            // findViewById returns null when the chosen layout lacks an ID, and the setters that
            // use that view then throw NullPointerException.
            mProgressBar = (ProgressBar) mPopupView.findViewById(R.id.popup_window_progress_bar);
            mImage = (ImageView) mPopupView.findViewById(R.id.popup_window_image);
            mTitle = (TextView) mPopupView.findViewById(R.id.popup_window_title);
            mMessage = (TextView) mPopupView.findViewById(R.id.popup_window_message);
            mFooter = (TextView) mPopupView.findViewById(R.id.popup_window_footer);

        }
        catch (Exception e)
        {
            Log.e(TAG, "setupView failed", e);
            // Wrapping the failure in a RuntimeException makes a failed inflate abort the
            // constructor or setColorSet, rather than leaving the fields half set.
            throw new RuntimeException(e);
        }
    }

    public void setDrawable(Drawable drawable)
    {
        mImage.setImageDrawable(drawable);
    }

    public void setImage(int drawableId)
    {
        mImage.setImageResource(drawableId);
    }

    public void setImage(Bitmap bitmap)
    {
        mImage.setImageBitmap(bitmap);
    }

    public void setImageSize(int width, int height)
    {
        ViewGroup.LayoutParams params = mImage.getLayoutParams();
        params.height = height;

        mImage.setLayoutParams(params);
        mImage.requestLayout();
    }

    public void setColorSet(int color_set)
    {
        mColorSet = color_set;
        // Inflating again replaces every view, so any title, image, message or button settings
        // made before this call are lost.
        setupView(mViewType);
    }
    public void setImageColor(String color)
    {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on text it cannot parse.
        mImage.setColorFilter(Color.parseColor(color));
    }
    public void setImageColor(int color)
    {
        // Here color is a colour resource ID resolved through the context, not an ARGB value.
        mImage.setColorFilter(ContextCompat.getColor(mContext, color));
    }
    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    public void setFooter(String text)
    {
        // A null footer is set to GONE, so it takes no space in the layout.
        if (text != null)
        {
            mFooter.setText(text);
            mFooter.setVisibility(View.VISIBLE);
        }
        else
        {
            mFooter.setVisibility(View.GONE);
        }
    }
    public void setTitleWithColor(String title, Integer color)
    {
        mTitle.setText(title);
        // color is a resource ID. A null value leaves the layout's text colour unchanged.
        if (color != null)
            mTitle.setTextColor(ContextCompat.getColor(mContext, color));
    }

    public void setMessage(String messageString)
    {
        mMessage.setText(messageString);
        // With no message, the title gets 18 dp of bottom padding to stand in for the missing
        // text. With a message, that bottom padding is dropped.
        if (messageString == null)
        {
            mMessage.setVisibility(View.GONE);
            mTitle.setPadding(0,(int)Utils.convertDpToPixel(10),0,(int)Utils.convertDpToPixel(18));
        }
        else
        {
            mTitle.setPadding(0,(int)Utils.convertDpToPixel(10),0,0);
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills titled row button_index in the type 1 layouts. The title and the text must both be
     * non-null, or the row is hidden. The colour arguments are resource IDs, and when the row is
     * shown, fillColor and borderColor must be non-null, because unboxing null throws
     * NullPointerException. Buttons set here are not added to mButtons.
     */
    public void setButtonText(int button_index, Integer icon, String buttonTitle, String buttonText, Integer textColor, Integer borderColor, Integer fillColor)
    {
        TextView titleTextView = (TextView) mPopupView.findViewById(BUTTON_VIEW_TITLE[button_index]);
        Button button = (Button)mPopupView.findViewById(BUTTON_VIEW_BUTTONS[button_index]);
        if (buttonTitle != null && buttonText != null)
        {
            titleTextView.setText(LayoutHelper.getSpannableTitle(mContext, buttonTitle, 0.9f));
            button.setText(buttonText);

            int color;

            // A null textColor falls back to textColorPrimary.
            if (textColor != null)
                color = textColor;
            else
                color = R.color.textColorPrimary;

            button.setTextColor(ContextCompat.getColor(mContext, color));

            // The border is 1 sp converted to pixels, for example 2 px at density 2.0 with a font
            // scale of 1.
            int thick = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,  1,  mContext.getResources().getDisplayMetrics());

            // The cast requires the button's background in the layout to be a GradientDrawable,
            // such as a shape. Any other drawable throws ClassCastException.
            GradientDrawable drawable = (GradientDrawable) button.getBackground();
            drawable.setColor(ContextCompat.getColor(mContext, fillColor));
            drawable.setStroke(thick, ContextCompat.getColor(mContext, borderColor));

            button.setBackground(drawable);


            // drawable image header
            if (icon != null)
            {
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,icon), null, null, null);
                // The icon sits to the left of the title, with 16 sp between them.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,  16,  mContext.getResources().getDisplayMetrics());
                titleTextView.setCompoundDrawablePadding(padding);
            }

            titleTextView.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);

            LinearLayout layoutView = (LinearLayout) mPopupView.findViewById(BUTTON_VIEW_LAYOUTS[button_index]);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutView.getLayoutParams();
            // Each shown row gets a top margin of 16, converted by LayoutHelper.px. Hidden rows
            // keep their layout margins.
            layoutParams.setMargins(0, (int)LayoutHelper.px(mContext,16),0,0);
            layoutView.setLayoutParams(layoutParams);
        }
        else
        {
            titleTextView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Every call appends to mButtons, including calls that hide the button and repeated indexes.
     * formatButtons shapes the visible buttons of that list once each, in list order.
     */
    public void setButtonText(int button_index, String text)
    {
        Button button = (Button)mPopupView.findViewById(BUTTON_REFS[button_index]);
        // A layout without this ID yields null, and the call then does nothing.
        if (button != null)
        {
            mButtons.add(button);
            if (text != null)
            {
                button.setText(text);
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }
    public void setButtonTextWithColor(int button_index, String text, Integer color)
    {
        Button button = (Button)mPopupView.findViewById(BUTTON_REFS[button_index]);
        // This also appends to mButtons, so formatButtons shapes the button too. color is a
        // resource ID, and null keeps the current text colour.
        mButtons.add(button);
        if (text != null)
        {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
        else
        {
            button.setVisibility(View.GONE);
        }
        if (color != null)
            button.setTextColor(ContextCompat.getColor(mContext, color));
    }

    public void setButtonOnClickListener(final int button_index, View.OnClickListener clickListener)
    {
        Button button = null;
        // The ID array follows mViewType. Any other type leaves button null, so no listener is
        // set.
        switch(mViewType)
        {
            case 0: button = (Button)mPopupView.findViewById(BUTTON_REFS[button_index]); break;
            case 1: button = (Button)mPopupView.findViewById(BUTTON_VIEW_BUTTONS[button_index]); break;
        }
        if (button != null)
            button.setOnClickListener(clickListener);

    }

    /**
     * Adds mPopupView straight to the WindowManager as an application window and bypasses
     * mPopupWindow, so formatButtons does not run on this path.
     */
    public void showAtLocation(int gravity, int x, int y)
    {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        WindowManager.LayoutParams db = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        db.gravity = gravity;
        db.x = x;
        db.y = y;
        // This assignment replaces the FLAG_LAYOUT_IN_SCREEN passed to the constructor. The window
        // dims what lies behind it and is told about touches outside its bounds.
        db.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        db.dimAmount = 0.3f;
        wm.addView(mPopupView, db);
        // Recording the manager is what lets hide() remove this view later.
        mWindowManager = wm;
    }

    public void showProgressBar()
    {
        // The progress bar and the image share a slot: whenever one is shown, the other is GONE.
        mImage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
    }

    public void show()
    {
        // Buttons are shaped before the window is shown, so the first frame already has the
        // rounded backgrounds.
        formatButtons();
        mPopupWindow.showAtLocation(mPopupView, Gravity.CENTER, 0, 0);

        WindowManager wm;
        View container;
        // With no background, the content view's parent is the window root. When a background is
        // set, as sticky popups do, PopupWindow wraps the content once more, so the root is two
        // parents up.
        if (mPopupWindow.getBackground() == null)
        {
            container = (View)mPopupWindow.getContentView().getParent();
        }
        else
        {
            container = (View)mPopupWindow.getContentView().getParent().getParent();
        }

        wm = (WindowManager)mPopupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);

        // These window params exist only after showAtLocation above has added the window, so this
        // order is required.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)container.getLayoutParams();

        // The assignment replaces every flag PopupWindow had set with dim-behind alone. A
        // dimAmount of 0.3 darkens what lies behind, on a scale where 1 is fully dark.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;

        wm.updateViewLayout(container, params);

        mShowing = true;
    }

    public void hide()
    {
        // A second hide, including the one from setTimeout, finds mPopupWindow null and does
        // nothing.
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            if (mWindowManager != null)
            {
                mWindowManager.removeView(mPopupView);
                mWindowManager = null;
            }
            mPopupWindow = null;
            // Clearing the view and the context makes the instance single-use: any setter or
            // show() after this throws NullPointerException.
            mPopupView = null;
            mContext = null;
            mShowing = false;
        }
    }


    @Override
    public boolean isShowing()
    {
        // Reports the inner window, not the PopupWindow this class extends.
        return mPopupWindow != null && mPopupWindow.isShowing();
    }
    public void setTimeout(Integer timeout)
    {
        // Runs hide() on the main thread after timeout milliseconds, for example 3000 for three
        // seconds. A null timeout throws NullPointerException when unboxed, and the posted task is
        // never cancelled.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                hide();
            }
        }, timeout);
    }

    public void formatButtons()
    {
        // Only stacked-button layouts (type 0) are shaped. Rows filled by the seven-argument
        // setButtonText are left as they are.
        if (mViewType == 0)
        {
            // Keeps each visible button once, in the order it was first registered, so repeats and
            // hidden buttons in mButtons drop out.
            ArrayList<Button> buttons = new ArrayList<>();
            for (Button b : mButtons)
                if (b.getVisibility() == View.VISIBLE && !buttons.contains(b))
                    buttons.add(b);
            int count = buttons.size();
            // With zero or one visible button nothing changes, and the layout's own background
            // stays.
            if (count > 1)
            {


                // For example, with buttons 1 and 3 visible and button 2 hidden, button 1 gets the
                // top shape and button 3 gets the bottom shape plus a 10 px top margin. A third
                // visible button between them would get the mid shape. The margins are raw pixels,
                // not dp.
                for(int i = 0; i < count; i++)
                {
                    Button button = buttons.get(i);
                    if (i == 0)
                    {
                        button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_popup_rounded_button_top));
                    }
                    else
                    {
                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) button.getLayoutParams();
                        p.setMargins(0,10,0,0);
                        button.setLayoutParams(p);
                        if (i == count - 1)
                            button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_popup_rounded_button_bottom));
                        else
                            button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_popup_rounded_button_mid));
                    }
                }
            }
        }

    }
}
