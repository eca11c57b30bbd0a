/*
 * Shows one live strip chart per channel in a swipeable pager, starting on the page whose index
 * arrives in the launching intent. onCreate picks the channel list once, builds a
 * SectionsPagerAdapter that makes a StripChartFragment per channel, and keeps the action-bar title
 * in step with the visible channel; the options menu opens settings or the help screen.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * StripChartActivity serves as a holding structure for the viewPager, which will hold all the StripChartFragments
 */
public class StripChartActivity extends Activity {
    ViewPager mViewPager;
    SectionsPagerAdapter mPagerAdapter;
    private int mPosition;
    private ArrayList<Channel> mChannels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Despite the extra's key, the value read is a page index into mChannels, not a name; it
        // is 0 when the intent lacks it.
        mPosition = getIntent().getIntExtra("com.obteza.hbm.edaqconnect.channel_name", 0);

        setContentView(R.layout.activity_strip_chart);

        // The user's chosen channels win; only when none are chosen is every channel of the test
        // paged. The adapter and the page listener both index this same list, so it must hold more
        // than mPosition entries.
        if (SelectedChannels.get(getBaseContext()).getChannels().isEmpty()){
            mChannels = Test.get(getBaseContext()).getChannels();
        } else {
            mChannels = SelectedChannels.get(getBaseContext()).getChannels();
        }

        mPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setCurrentItem(mPosition);

        // The first title is set here because the listener below is registered after
        // setCurrentItem, so onPageSelected fires only on later page changes.
        if (mPagerAdapter.getItem(mPosition) != null){
            setTitle(mPagerAdapter.getPageTitle(mPosition));
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTitle(mChannels.get(position).getChannelName());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Pager adapter that creates a StripChartFragment for each channel.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this whenever a page needs a fragment, so each call
            // makes a new StripChartFragment bound to that position's channel.
            return StripChartFragment.newInstance(mChannels.get(position));
        }

        @Override
        public int getCount() {
            return mChannels.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mChannels.get(position).getChannelName();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.strip_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, BlankActivity.class);
            startActivity(intent);
            result = true;
        } else if (id == R.id.help_setting) {
            Intent intent = new Intent(this, HelpFileActivity.class);
            intent.putExtra("Page_Number", 1);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
