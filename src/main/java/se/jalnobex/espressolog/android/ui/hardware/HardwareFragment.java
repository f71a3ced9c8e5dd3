/*
 * Fragment form of the hardware screen: a toolbar and a two-tab pager holding one grinders and one
 * machines fragment, nested through the child fragment manager. The layout is inflated with the
 * AppTabStyle theme, and the close icon is forwarded to the host activity. Selecting a tab posts
 * an OnTabEvent and moves the pager. Both child fragments are created in the constructor and
 * handed out by the adapter, so each HardwareFragment keeps the same two instances.
 */
package se.jalnobex.espressolog.android.ui.hardware;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.CustomFragmentPagerAdapter;
import se.jalnobex.espressolog.android.ui.CustomViewPager;
import se.jalnobex.espressolog.android.ui.LayoutHelper;

public class HardwareFragment extends Fragment
{
    private static final String TAG = "HardwareFragment";
    private CustomViewPager mViewPager;
    private TabLayout mTabLayout;
    private GrindersFragment mGrindersFragment;
    private MachinesFragment mMachinesFragment;
    /**
     * Fixed at 2; used as the adapter's count and as the offscreen limit.
     */
    private int mPageCount;
    private View mRootView;

    public HardwareFragment()
    {
        mPageCount = 2;
        // Created once here; getItem returns these same objects rather than new ones.
        mGrindersFragment = new GrindersFragment();
        mMachinesFragment = new MachinesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTabStyle);
        // Cloning the inflater with a theme wrapper applies AppTabStyle to this layout only.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_hardware, container, false);

        mRootView = view;

        //Hide soft keyboard if clicking outside of an EditTextView.
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the background hides the soft keyboard.
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        // The host activity must implement OnHardwareFragmentInteractionListener; otherwise the
        // cast throws ClassCastException on click.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((OnHardwareFragmentInteractionListener) getActivity()).onHardwareFragmentTitleClick();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.v(TAG, "onViewCreated()");

        // Create the adapter that will return a fragment for each of the primary sections of the activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // The child fragment manager ties the pages to this fragment's lifecycle, and mRootView
        // comes from onCreateView, which runs before this method.
        mViewPager = (CustomViewPager) mRootView.findViewById(R.id.pager_hardware);
        mViewPager.setPagingEnabled(false);

        //Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(sectionsPagerAdapter);
        // Equal to the page count, so neither page is torn down while hidden.
        mViewPager.setOffscreenPageLimit(mPageCount);

        //Set tab layout
        mTabLayout = mRootView.findViewById(R.id.tab_layout);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int index = tab.getPosition();

                // Posts the same tab event as HardwareActivity and then moves the pager; the index
                // is not stored.
                EventBus.getDefault().post(new ApplicationEvent.OnTabEvent(0, index));

                mViewPager.setCurrentItem(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        //Handle ViewPager scroll state
        TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout);
        // Keeps the tab indicator in step with the pager's page changes.
        mViewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
    }

    /**
     * Interfaces
     */
    public interface OnHardwareFragmentInteractionListener
    {
        void onHardwareFragmentTitleClick();
    }

    /**
     * A {@link CustomFragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends CustomFragmentPagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Returns the fragments built in the constructor; other positions yield null.
         */
        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            switch (position)
            {
                case 0:
                    return mGrindersFragment;
                case 1:
                    return mMachinesFragment;
            }

            return null;
        }

        @Override
        public int getCount()
        {
            // Show 2 total pages.
            return mPageCount;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return "Grinders";
                case 1:
                    return "Machines";
            }
            return null;
        }
    }
}
