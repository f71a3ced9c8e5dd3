package se.jalnobex.espressolog.android.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base of the tab pagers' adapters. Subclasses give the pages (getItem), their number (getCount)
 * and the tab titles (getPageTitle). Each page fragment is made once and kept by the fragment
 * manager while the pager lives.
 */
public abstract class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = CustomFragmentPagerAdapter.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
