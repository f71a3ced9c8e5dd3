/*
 * Supplies rows for a selection dialog built on the platform's select_dialog_item layout,
 * restyling each row's text1 view with a font, size, colour and a leading icon. getView lets the
 * base ArrayAdapter inflate or recycle the row, then hands its text view to updateListItem.
 * updateListItem counts a row as selected when it matches the single selectedItem index or is true
 * in the selectedItems flags, and tints the icon and text to match. The two selection setters
 * change shared state and ask the list to rebind, so the next getView pass shows the new state.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcons extends ArrayAdapter<String> {

    private final static String TAG = ArrayAdapterWithIcons.class.getSimpleName();

    /**
     * Per-position drawable ids; when non-null they replace the checkbox drawables for every row,
     * though the tint still follows the selection state.
     */
    private List<Integer> icons;
    /**
     * -1 matches no position, so no row is selected in single-select mode until a real index is
     * given.
     */
    private int selectedItem = -1;
    /**
     * Multi-select flags indexed by position; when non-null it must be at least as long as the
     * item list, or updateListItem reads past its end.
     */
    private boolean[] selectedItems;

    private int drawableItem = R.drawable.ic_checkbox_outline_24dp;
    private int drawableItemSelected = R.drawable.ic_checkbox_marked_outline_24dp;

    public ArrayAdapterWithIcons(@NonNull Context context, @NonNull List<String> objects, @Nullable List<Integer> icons, @Nullable Integer selectedItem) {
        super(context, android.R.layout.select_dialog_item, objects);
        if(icons != null) {
            this.icons = icons;
        }
        if(selectedItem != null) {
            this.selectedItem = selectedItem;
        }
    }

    public ArrayAdapterWithIcons(@NonNull Context context, @NonNull String[] objects, @Nullable Integer[] icons, @Nullable Integer selectedItem) {
        super(context, android.R.layout.select_dialog_item, objects);
        if(icons != null) {
            this.icons = Arrays.asList(icons);
        }
        if(selectedItem != null) {
            this.selectedItem = selectedItem;
        }
    }

    /**
     * Multi-select variant: selectedItem stays -1, so only the flags decide which rows are marked.
     */
    public ArrayAdapterWithIcons(@NonNull Context context, @NonNull String[] objects, @Nullable Integer[] icons, boolean[] selectedItems) {
        super(context, android.R.layout.select_dialog_item, objects);
        if(icons != null) {
            this.icons = Arrays.asList(icons);
        }
        this.selectedItems = selectedItems;
    }

    /**
     * Does not call notifyDataSetChanged, so the new drawables only appear when rows are next
     * bound.
     */
    public void setItemIcons(int drawableItem, int drawableItemSelected) {
        this.drawableItem = drawableItem;
        this.drawableItemSelected = drawableItemSelected;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    /**
     * Clears icons so the checkbox drawables, rather than custom icons, show the checked state of
     * each row.
     */
    public void setSelectedItems(boolean[] selectedItems) {
        this.icons = null;
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The base adapter may hand back a recycled row, so every style below is set again on each
        // call; otherwise a row could keep the previous position's icon or colour.
        View listItem = super.getView(position, convertView, parent);
        TextView text = listItem.findViewById(android.R.id.text1);
        updateListItem(position, text);
        return listItem;
    }

    public void updateListItem(int position, TextView text) {
        text.setTypeface(ResourcesCompat.getFont(getContext(), R.font.google_sans_regular));
        text.setTextSize(17);

        int icon;
        boolean selectedItemsExists = selectedItems != null;
        // Short-circuits so a null flag array never gets indexed.
        boolean isChecked = selectedItemsExists && selectedItems[position];
        boolean selected = position == selectedItem || isChecked;

        if(selected) {
            icon = drawableItemSelected;
        }
        else {
            icon = drawableItem;
        }

        // Custom icons win over the checkbox choice above, but the selected flag still drives the
        // tint further down.
        if(icons != null) {
            icon = icons.get(position);
        }

        Drawable img = ContextCompat.getDrawable(getContext(), icon);
        // Bounds are raw pixels, so the icon is 64 px square at any screen density;
        // setCompoundDrawablesRelative needs bounds to be set.
        img.setBounds(0, 0, 64, 64);

        if(!selected) {
            img.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(getContext(), R.color.textColorSecondaryAlt), BlendMode.SRC_IN));
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        }
        else {
            img.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight), BlendMode.SRC_IN));
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight));
        }

        text.setCompoundDrawablesRelative(img, null,null, null);
        // Converts 8 dp to pixels, for example 16 px on a screen with density 2.0.
        text.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
    }
}
