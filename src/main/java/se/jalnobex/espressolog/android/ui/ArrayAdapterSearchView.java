/*
 * Makes the search field inside SearchView an array-backed autocomplete: suggestions come from an
 * ArrayAdapter, and the cursor-adapter setter is blocked. Both constructors run initialize, which
 * captures that inner field and resizes its dropdown before each text change. The resizing uses a
 * window size that setPointSize must supply first.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import se.jalnobex.espressolog.android.R;

public class ArrayAdapterSearchView extends SearchView
{
    private static final String TAG = "ArrayAdapterSearchView";

    private AutoCompleteTextView mSearchAutoComplete;
    private Context mContext;
    /**
     * Supplied by setPointSize and null until then. The dropdown width is taken from it on every
     * text change.
     */
    private Point mPointSize;

    public ArrayAdapterSearchView(Context context)
    {
        super(context);
        mContext = context;
        initialize();
    }

    public ArrayAdapterSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    /**
     * Each call adds another TextWatcher to the inner field, so calling it again after
     * construction stacks watchers.
     */
    public void initialize()
    {
        final Drawable dropdownBackground = ContextCompat.getDrawable(mContext,
                R.drawable.shape_dropdown_background);

        // search_src_text is SearchView's own query field, which the super constructor has already
        // inflated.
        final AutoCompleteTextView searchView = (AutoCompleteTextView) findViewById(R.id.search_src_text);

        //
        // Adjust the autocomplete dropdown position to match the searchview
        //
        searchView.setThreshold(1);

        // The threshold of 1 lists suggestions from the first typed character. beforeTextChanged
        // runs before every edit, including setText, so mPointSize must be set first or this
        // throws NullPointerException. For example, a width of 1080 gives a 540 px dropdown
        // shifted 23 px to the left.
        searchView.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                searchView.setDropDownWidth(mPointSize.x / 2);
                searchView.setDropDownHorizontalOffset(-23);
                searchView.setDropDownBackgroundDrawable(dropdownBackground);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mSearchAutoComplete = searchView;

        // The inner field starts with no adapter and no item-click handler until a caller supplies
        // them.
        setAutoCompleteSuggestionsAdapter(null);
        setOnItemClickListener(null);
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter)
    {
        // Throwing here keeps suggestions on the ArrayAdapter path only.
        throw new UnsupportedOperationException(
                "Please use setAutoCompleteSuggestionsAdapter(ArrayAdapter<?> adapter) instead");
    }


    public void setAutoCompleteSuggestionsAdapter(ArrayAdapter<?> adapter)
    {
        mSearchAutoComplete.setAdapter(adapter);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener l)
    {
        mSearchAutoComplete.setOnItemClickListener(l);
    }

    public void setPointSize(Point size)
    {
        mPointSize = size;
        // A null size throws NullPointerException here when size.x is read.
        Log.v(TAG,"/POINT_SIZE " + size.x);

    }

    public void setText(String value)
    {
        // Writes the inner field directly, which also fires the dropdown-resizing watcher.
        mSearchAutoComplete.setText(value);
    }
}
