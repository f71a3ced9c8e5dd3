/*
 * Hosts the grinders and machines lists as two tabs of a pager with swiping turned off, so pages
 * change only through tab selection. Selecting a tab records its index, posts an OnTabEvent and
 * moves the pager. The add menu item opens the grinder or machine editor depending on that index,
 * and the help item opens the help screen. Both pages stay alive because the offscreen limit
 * equals the page count.
 */
package se.jalnobex.espressolog.android.ui.hardware;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.CustomFragmentPagerAdapter;
import se.jalnobex.espressolog.android.ui.CustomViewPager;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.grinder.GrinderActivity;
import se.jalnobex.espressolog.android.ui.machine.MachineActivity;

public class HardwareActivity extends AppCompatActivity
{
    private static final String TAG = "HardwareActivity";
    private CustomViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Fixed at 2; used both as the adapter's count and as the offscreen page limit.
     */
    private int mPageCount;
    private View mRootView;
    private Menu mToolbarMenu;
    /**
     * Index of the last selected tab. It starts at 0, so the add action opens the grinder editor
     * until another tab is chosen.
     */
    private int mSelectedTab;

    public HardwareActivity()
    {
        mPageCount = 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An empty title leaves only the close icon and the menu in the toolbar.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Tapping outside an input clears focus and hides the soft keyboard.
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getWindow().getDecorView().clearFocus();
                LayoutHelper.hideKeyboardFromView(HardwareActivity.this, mRootView);
            }
        });

        // Create the adapter that will return a fragment for each of the primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (CustomViewPager) mRootView.findViewById(R.id.pager_hardware);
        // With swiping disabled, the pager moves only when a tab is selected.
        mViewPager.setPagingEnabled(false);

        //Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit equal to the page count keeps either fragment from being destroyed while its tab
        // is hidden.
        mViewPager.setOffscreenPageLimit(mPageCount);

        //Set tab layout
        mTabLayout = mRootView.findViewById(R.id.tab_layout);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int index = tab.getPosition();
                mSelectedTab = index;

                // The event is posted before the pager moves, with the new tab index.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hardware, menu);

        mToolbarMenu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        int id = item.getItemId();

        if (id == R.id.action_add)
        {
            intent = null;

            // Both editors receive -1 in their id extra. CLEAR_TOP with SINGLE_TOP reuses an
            // instance already on the back stack instead of stacking a new one.
            if (mSelectedTab == 0)
            {
                intent = new Intent(this, GrinderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_GRINDER_ID", -1);
            }

            if (mSelectedTab == 1)
            {
                intent = new Intent(this, MachineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_MACHINE_ID", -1);
            }

            startActivity(intent);
            return true;
        }

        if (id == R.id.show_help)
        {
            // Passes EXTRA_HIDE_MENU as true and section 6 to the help screen.
            intent = new Intent(this, HelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_HIDE_MENU", true);
            intent.putExtra("EXTRA_SECTION", 6);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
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
         * Builds a new fragment for each requested page; positions other than 0 and 1 yield null.
         */
        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            switch (position)
            {
                case 0:
                    return new GrindersFragment();
                case 1:
                    return new MachinesFragment();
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
            // Titles follow the same position order as getItem.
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
