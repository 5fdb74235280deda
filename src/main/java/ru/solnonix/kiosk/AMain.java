/*
 * Main screen that switches between the kiosk and library sections, keeps the current Coordinates,
 * whose region id and date filter the dialogs and engine change, and offers region, period,
 * subscription and retry actions from the options menu. It starts the SEngine service and, while
 * resumed, listens for its local state broadcasts; each one re-reads the running engine, copies
 * its region into the coordinates, may open the region dialog and rebuilds the menu. Changed
 * coordinates are pushed to an FMain in the container, while a section change replaces that
 * fragment with a new FMainPager. Section and coordinates survive recreation through the
 * saved-instance bundle.
 */
package ru.solnonix.kiosk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import ru.solnonix.kiosk.data.Coordinates;
import ru.solnonix.kiosk.data.DateFilter;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Region;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.data.Subscription;
import ru.solnonix.kiosk.engine.PeriodHelper;
import ru.solnonix.kiosk.engine.SEngine;

/**
 * Главная активность: разделы киоска и библиотеки, выбор региона и периода, подписка.
 */
public class AMain extends ActionBarActivity {
    /**
     * Request code passed with each purchase launched from the subscribe dialog.
     */
    private static final int REQUEST_SUBSCRIPTION = 2;
    private static final String STATE_COORDINATES = "coordinates";
    private static final String STATE_SECTION = "section";

    private Coordinates mCoordinates;
    private Section mSection;
    /**
     * Kept only so a second region dialog is not stacked on one already showing, since engine
     * broadcasts can ask for it repeatedly.
     */
    private AlertDialog mRegionDialog;

    /**
     * Registered in onResume and unregistered in onPause; changes made while paused are picked up
     * by the direct onEngineStateChanged call on resume.
     */
    private final BroadcastReceiver mEngineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEngineStateChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        // Started rather than bound; code below treats a null running instance as an engine that
        // is not ready.
        startService(new Intent(this, SEngine.class));

        findViewById(R.id.section_kiosk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(Section.KIOSK);
            }
        });
        findViewById(R.id.section_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(Section.LIBRARY);
            }
        });

        // Fresh start: recent issues for the newsstand alias with no region yet, and the kiosk
        // fragment is added. On recreation the fragment manager restores the fragment itself, so
        // only the two fields are read back.
        if (savedInstanceState == null) {
            mCoordinates = new Coordinates(getString(R.string.newsstand_alias), null, DateFilter.RECENT);
            showSection(Section.KIOSK);
        } else {
            mCoordinates = savedInstanceState.getParcelable(STATE_COORDINATES);
            // mSection is never null at save time, because both branches set it before
            // onSaveInstanceState can run.
            mSection = Section.valueOf(savedInstanceState.getString(STATE_SECTION));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_COORDINATES, mCoordinates);
        outState.putString(STATE_SECTION, mSection.name());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mEngineStateReceiver,
                new IntentFilter(SEngine.ACTION_ENGINE_STATE_CHANGED));
        // Catches up on any broadcast missed while paused.
        onEngineStateChanged();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEngineStateReceiver);
        super.onPause();
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public Section getSection() {
        return mSection;
    }

    private void showSection(Section section) {
        mSection = section;
        // The button of the shown section is disabled, so it cannot be chosen again; after
        // showSection(LIBRARY) only the kiosk button is enabled.
        findViewById(R.id.section_kiosk).setEnabled(section != Section.KIOSK);
        findViewById(R.id.section_library).setEnabled(section != Section.LIBRARY);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FMainPager.newInstance(section))
                .commit();
    }

    private void setCoordinates(Coordinates coordinates) {
        // Equal coordinates are ignored, so repeated broadcasts with the same region do not reload
        // the fragment. The field is set before the fragment is told, so FMain sees the new value
        // through getCoordinates().
        if (!coordinates.equals(mCoordinates)) {
            mCoordinates = coordinates;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof FMain) ((FMain) fragment).onCoordinatesChanged();
        }
    }

    private void onEngineStateChanged() {
        SEngine engine = SEngine.getRunningInstance();
        // Nothing is synced until the engine can work locally; a region that is not picked yet
        // becomes a null region id.
        if (engine != null && engine.canWorkLocally()) {
            Region region = engine.getSelectedRegion();
            setCoordinates(mCoordinates.withRegionId(region == null ? null : region.getId()));
            // The dialog opens by itself only when the engine asks for a region and is not busy;
            // the menu is refreshed in every case so item visibility follows the engine.
            if (engine.needsRegionSelection() && !engine.isInProgress()) showRegionDialog();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SEngine engine = SEngine.getRunningInstance();
        // The short-circuit keeps a null engine from being touched. A single region offers no
        // choice, so the region item needs more than one; retry shows whenever the engine is idle
        // and not fully functional, even if it cannot work locally.
        boolean usable = engine != null && engine.canWorkLocally();
        menu.findItem(R.id.action_region).setVisible(usable && engine.getRegions().size() > 1);
        menu.findItem(R.id.action_period).setVisible(usable && !engine.getPeriods().isEmpty());
        menu.findItem(R.id.action_subscribe).setVisible(usable && !engine.getSubscriptions().isEmpty());
        menu.findItem(R.id.action_retry).setVisible(engine != null && !engine.isFullyFunctional() && !engine.isInProgress());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SEngine engine = SEngine.getRunningInstance();
        int id = item.getItemId();
        // Info works without the engine; every other item falls to the default handling while no
        // engine is running.
        if (id == R.id.action_info) {
            startActivity(new Intent(this, AInfo.class));
        } else if (engine == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_region) {
            showRegionDialog();
        } else if (id == R.id.action_period) {
            showPeriodDialog(engine);
        } else if (id == R.id.action_subscribe) {
            showSubscribeDialog(engine);
        } else if (id == R.id.action_retry) {
            engine.retryInit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showRegionDialog() {
        if (mRegionDialog != null && mRegionDialog.isShowing()) return;
        // The click indexes this same captured list and records the choice both in the engine and
        // in the coordinates.
        final List<Region> regions = SEngine.getRunningInstance().getRegions();
        String[] titles = new String[regions.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = regions.get(i).getTitle();
        mRegionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_region)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SEngine.getRunningInstance().setSelectedRegionId(regions.get(which).getId());
                        setCoordinates(mCoordinates.withRegionId(regions.get(which).getId()));
                    }
                })
                .show();
    }

    private void showPeriodDialog(SEngine engine) {
        final List<Period> periods = engine.getPeriods();
        PeriodHelper periodHelper = new PeriodHelper(this);
        // Two fixed entries come before the engine's periods: with three periods there are five
        // titles.
        String[] titles = new String[periods.size() + 2];
        titles[0] = getString(R.string.period_recent);
        titles[1] = getString(R.string.period_all);
        for (int i = 0; i < periods.size(); i++) titles[i + 2] = periodHelper.getPeriodTitle(periods.get(i));
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_period)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 maps to RECENT, 1 to ALL and n from 2 up to periods[n-2], so item
                        // 4 picks periods.get(2).
                        DateFilter filter = which == 0 ? DateFilter.RECENT
                                : which == 1 ? DateFilter.ALL
                                : new DateFilter(periods.get(which - 2));
                        setCoordinates(mCoordinates.withDateFilter(filter));
                    }
                })
                .show();
    }

    private void showSubscribeDialog(SEngine engine) {
        final List<Subscription> subscriptions = engine.getSubscriptions();
        String[] titles = new String[subscriptions.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = subscriptions.get(i).getTitle();
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_subscribe)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The engine is looked up again at click time, not the one the dialog was
                        // built from.
                        SEngine.getRunningInstance().launchPurchase(AMain.this, REQUEST_SUBSCRIPTION, subscriptions.get(which));
                    }
                })
                .show();
    }
}
