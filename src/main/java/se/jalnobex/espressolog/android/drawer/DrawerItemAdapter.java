/*
 * Turns a list of DrawerItem objects into rows for a drawer list. For each position, getView
 * inflates either the progress layout, for TYPE_PROGRESS, or the layout passed to the constructor.
 * It then shows, hides or restyles the icon, title, badge and divider according to the item type.
 * The context must be an Activity, because the inflater is taken from it.
 */
package se.jalnobex.espressolog.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.LayoutHelper;

public class DrawerItemAdapter extends ArrayAdapter<DrawerItem>
{

    private static final String TAG         = DrawerItemAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * The same list handed to ArrayAdapter; getView reads items from it directly by position.
     */
    private ArrayList<DrawerItem> mData     = null;
    private int mLayoutResourceId;

    public DrawerItemAdapter(Context context, int layoutResourceId, ArrayList<DrawerItem> data)
    {
        super(context, layoutResourceId, data);
        mLayoutResourceId   = layoutResourceId;
        mContext            = context;
        mData               = data;
    }

    /**
     * A new row is inflated on every call rather than reusing convertView, so styling from one
     * type never carries over into another row. Types outside the six constants get the default
     * layout with no changes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DrawerItem item     = mData.get(position);
        View rowView;
        int type            = item.getType();

        ImageView rowIcon   = null;
        ImageView rowBadge  = null;
        TextView rowTitle   = null;
        ProgressBar progress= null;
        View divider        = null;

        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();

        if (type == DrawerItem.TYPE_PROGRESS)
        {
            rowView         = layoutInflater.inflate(R.layout.drawer_row_item_progress, parent, false);
            rowTitle        = rowView.findViewById(R.id.row_title);
            progress        = rowView.findViewById(R.id.progress);
        }
        else
        {
            // This layout must contain row_icon, row_badge, row_title and divider, because every
            // case below except TYPE_PROGRESS uses them without null checks.
            rowView         = layoutInflater.inflate(mLayoutResourceId, parent, false);
            rowIcon         = rowView.findViewById(R.id.row_icon);
            rowBadge        = rowView.findViewById(R.id.row_badge);
            rowTitle        = rowView.findViewById(R.id.row_title);
            divider         = rowView.findViewById(R.id.divider);
            // The badge is only ever made visible here, so its hidden state comes from the layout.
            if (item.hasBadge())
            {
                rowBadge.setVisibility(View.VISIBLE);
            }
        }

        switch (type)
        {
            // Header rows size the icon to LayoutHelper.px(44f) in both width and height, push the
            // title down by LayoutHelper.px(10f), and use an 18sp regular font.
            case DrawerItem.TYPE_HEADER:
                ViewGroup.LayoutParams layoutParams = rowIcon.getLayoutParams();
                layoutParams.width          = (int) LayoutHelper.px(mContext, 44f);
                layoutParams.height         = (int) LayoutHelper.px(mContext, 44f);
                rowIcon.setLayoutParams(layoutParams);
                rowIcon.setImageDrawable(ContextCompat.getDrawable(mContext, item.getIcon()));
                
                ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) rowTitle.getLayoutParams();

                titleParams.setMargins(0, (int) LayoutHelper.px(mContext, 10f), 0, 0);

                rowTitle.setLayoutParams(titleParams);
                rowTitle.setTypeface(ResourcesCompat.getFont(mContext,
                        R.font.google_sans_regular));
                rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                rowTitle.setText(item.getName());
                break;

            // Section headers drop the icon and show the title in capitals at 13sp in the
            // secondary text colour, offset left and top by LayoutHelper.px(12f).
            case DrawerItem.TYPE_SECTION_HEADER:
                rowIcon.setVisibility(View.GONE);

                ConstraintLayout.LayoutParams headerParams = (ConstraintLayout.LayoutParams) rowTitle.getLayoutParams();

                headerParams.setMargins((int) LayoutHelper.px(mContext, 12f),
                        (int) LayoutHelper.px(mContext, 12f),
                        0,
                        0);

                rowTitle.setLayoutParams(headerParams);
                rowTitle.setAllCaps(true);
                rowTitle.setTextColor(ContextCompat.getColor(mContext, R.color.textColorSecondary));
                rowTitle.setTypeface(ResourcesCompat.getFont(mContext,
                        R.font.google_sans_regular));
                rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                rowTitle.setText(item.getName());
                break;

            case DrawerItem.TYPE_BUTTON:
                rowIcon.setImageResource(item.getIcon());
                rowTitle.setText(item.getName());
                break;

            // Dividers keep only the divider view; spacers hide that too, which leaves an empty
            // row.
            case DrawerItem.TYPE_DIVIDER:
                rowIcon.setVisibility(View.GONE);
                rowTitle.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                break;

            case DrawerItem.TYPE_SPACER:
                rowIcon.setVisibility(View.GONE);
                rowTitle.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                break;

            // The maximum is set before the progress because ProgressBar clamps progress to its
            // current maximum. Example: with max 200 and progress 150, setting progress first
            // would clamp it to the default 100.
            case DrawerItem.TYPE_PROGRESS:
                progress.setMax(item.getProgressMax());
                progress.setProgress(item.getProgress());
                rowTitle.setText(item.getName());
                break;
        }

        return rowView;
    }
}
