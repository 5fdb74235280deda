/*
 * Shows a three-page ViewPager of help fragments and an action bar menu with an email action and
 * home navigation. onCreate attaches InfoPagerAdapter, whose getItem and getPageTitle map
 * positions 0 to 2 to the FAQ, how-to and about pages and throw for any other position. The email
 * action opens a chooser for a mailto intent built from string resources.
 */
package ru.solnonix.kiosk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class AInfo extends ActionBarActivity {
    private ViewPager mPager;
    private InfoPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_info);

        mPager = (ViewPager)findViewById(R.id.pager);
        mAdapter = new InfoPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        // Page titles come from the adapter's getPageTitle, so the activity title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.a_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean res;

        if (id == R.id.action_send_email) {
            startSendEmailActivity();
            res = true;
        } else if (id == android.R.id.home) {
            // Home starts AMain explicitly and finishes this activity instead of relying on the
            // back stack.
            startActivity(new Intent(this, AMain.class));
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void startSendEmailActivity() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        // The recipient and subject are URI-encoded so that spaces, '?' or '&' in the resource
        // strings cannot break the mailto query.
        emailIntent.setData(Uri.parse(String.format(
                "mailto:%s?subject=%s",
                Uri.encode(getString(R.string.email_to)),
                Uri.encode(getString(R.string.email_subject)))));
        // Clears this task's mail activity when the task is reset, so returning to the app does
        // not land in the mail client.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // A chooser is shown every time rather than letting a default mail app open.
        startActivity(Intent.createChooser(
                emailIntent,
                getString(R.string.email_intent_title)));
    }

    private class InfoPagerAdapter extends FragmentPagerAdapter {
        public InfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle, which throw for any
            // position outside 0 to 2.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new FInfoFaq();
                    break;
                case 1:
                    fragment = new FInfoHowto();
                    break;
                case 2:
                    fragment = new FInfoAbout();
                    break;
                default:
                    throw new IllegalArgumentException("position");
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.info_tab_faq);
                    break;
                case 1:
                    title = getString(R.string.info_tab_howto);
                    break;
                case 2:
                    title = getString(R.string.info_tab_about);
                    break;
                default:
                    throw new IllegalArgumentException("position");
            }
            return title;
        }
    }
}
