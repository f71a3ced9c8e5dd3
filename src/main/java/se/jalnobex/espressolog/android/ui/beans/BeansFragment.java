/*
 * Hosts the beans screen as a two-page pager driven by a tab layout: page 0 is BeanCellarFragment
 * and page 1 is BeanArchiveFragment. Selecting a tab posts an OnTabEvent with its position and
 * moves the pager, and pager page changes feed back into the tab layout. The archive tab title
 * carries the second count from CoffeeDatabase.getCountCoffees. It is set when the view is created
 * and refreshed on coffee-table database events. EventBus registration spans onCreate to
 * onDestroy, longer than the view itself.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.CustomFragmentPagerAdapter;
import se.jalnobex.espressolog.android.ui.CustomViewPager;

/**
 * Fragment for table view and more of coffee beans.
 */
public class BeansFragment extends Fragment {

    private static final String TAG = BeansFragment.class.getSimpleName();

    private CustomViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Page count, also used as the pager's offscreen page limit.
     */
    private int mPageCount = 2;
    private View mRootView;
    private CoffeeDatabase mCoffeeDatabase;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCoffeeDatabase = new CoffeeDatabase(getContext());

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the beans layout with an inflater using the tab theme
        LayoutInflater newInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTabStyle));

        mRootView = newInflater.inflate(R.layout.fragment_beans, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onViewCreated()");
        SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = mRootView.findViewById(R.id.pager_beans);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOffscreenPageLimit(mPageCount);
        mTabLayout = mRootView.findViewById(R.id.tab_layout);
        // Only tab 1's text is set here, from the adapter title with the archive count; tab 0's
        // text is not set in this code.
        mTabLayout.getTabAt(1).setText(pagerAdapter.getPageTitle(1));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int resultCode = tab.getPosition();
                // Posts view 0 and the tab position before switching the page.
                EventBus.getDefault().post(new ApplicationEvent.OnTabEvent(0, resultCode));

                mViewPager.setCurrentItem(resultCode);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Keeps the selected tab in step when the pager's page changes.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {

        Object[] info = event.info;

        int table = Integer.parseInt(info[0].toString());
        int action = Integer.parseInt(info[1].toString());

        // Only datasets from coffee table is handled
        if (table == 1) {
            // Actions 1 to 5 on table 1 refresh the count; with values.second 3 the tab reads the
            // archive title followed by " (3)".
            if (action == 1 || action == 2 || action == 3 || action == 4 || action == 5) {
                Pair<Integer, Integer> values = mCoffeeDatabase.getCountCoffees();
                mTabLayout.getTabAt(1).setText(String.format("%s (%d)", getString(R.string.title_bean_archive), values.second));
            }
        }
    }

    /*********************************************************
     * ViewPager adapter                                     *
     *********************************************************/
    public class SectionsPagerAdapter extends CustomFragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment for position 0 or 1; any other position gives null.
            switch(position) {
                case 0: return new BeanCellarFragment();
                case 1: return new BeanArchiveFragment();
                default: return null;
            }
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Queries the coffee counts on every call; only position 1 uses them, showing the
            // second value.
            Pair<Integer, Integer> values = mCoffeeDatabase.getCountCoffees();

            switch(position) {
                case 0: return getString(R.string.title_bean_cellar);
                case 1: return String.format("%s (%d)", getString(R.string.title_bean_archive), values.second);
                default: return null;
            }
        }
    }
}
