/*
 * Adapts a list of strings to popup rows that each have one title TextView. The optional icon list
 * is matched to rows by position, and a tap on a title reports the row's position to the listener
 * given at construction. Rows are reused through a tag holding a ViewHolder, so each bind resets
 * the text, click handler and, when icons are set, the icon.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.R;

public class ListPopupWindowAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<String> mDataSource = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private List<Integer> mIcons;
    private OnMenuItemClickListener mListener;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuItem);
    }

    public class ViewHolder {
        private TextView title;
    }

    public ListPopupWindowAdapter(Activity activity, List<String> list,
                                  OnMenuItemClickListener listener) {
        this.mActivity = activity;
        this.mDataSource = list;
        this.mLayoutInflater = activity.getLayoutInflater();
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public String getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must identify rows by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Only a new row is inflated, and it stores its holder in the tag. A recycled row gets
            // its holder back from the tag below.
            convertView = mLayoutInflater.inflate(R.layout.list_item_popup_window, null);
            viewHolder.title = convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.title.setText(getItem(position));
        // The listener is replaced on every bind so that a recycled row reports its current
        // position, not the one it was first built for.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMenuItemClick(position);
            }
        });

        if (mIcons != null) {
            // When icons are set, the list needs one drawable id per row position.
            int iconId = mIcons.get(position);
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(mActivity, iconId), null, null, null);
        }

        return convertView;
    }

    public void setIcons(List<Integer> iconResourceIds) {
        this.mIcons = iconResourceIds;
    }
}
