/*
 * Keeps one content frame and puts the navigation, markers or statistics screen into it, whichever
 * is picked in the side drawer. It also sends the go-to and fast-step menu items to the navigation
 * fragment. onCreate has to run first, because showFragment and onOptionsItemSelected use the
 * drawer, views and fragments it sets up. Going back to navigation or markers reuses the same
 * instances, so their state survives a screen switch.
 */
package com.braveria.camerastopwatch;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Joins the three screens with a navigation drawer. The fragments read navigationFragment and
 * markersFragment, so both live as long as the activity and keep the frame and the markers.
 */
public class StopwatchActivity extends AppCompatActivity {

    NavigationFragment navigationFragment;
    MarkersFragment markersFragment;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stopwatch);

        navigationFragment = new NavigationFragment();
        markersFragment = new MarkersFragment();

        drawerLayout = findViewById(R.id.drawerLayout);
        // The toggle puts the drawer icon in the action bar and opens or closes the drawer when it
        // is pressed. The two strings are the accessibility descriptions of those two actions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer);

        // As a listener, the toggle follows the drawer's slide and animates its icon to match.
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerToggle.syncState();

        navigationView = findViewById(R.id.navigationView);

        // Returning true marks the tapped item as the selected one.
        navigationView.setNavigationItemSelectedListener((item) -> {
            showFragment(item.getItemId());

            return true;
        });

        showFragment(R.id.nav_navigation);
    }

    /**
     * Statistics are made anew each time, so they read the markers as they are then.
     */
    public void showFragment(int id) {
        Fragment fragment;

        // Any id other than markers or statistics, an unknown one included, shows the navigation
        // screen.
        if (id == R.id.nav_markers)
            fragment = markersFragment;
        else if (id == R.id.nav_statistics)
            fragment = new StatisticsFragment();
        else
            fragment = navigationFragment;

        // replace removes whatever fragment is in contentFrame, so only one screen is attached at
        // a time. commit is posted to the main looper rather than run at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();

        // Checking here also covers calls that don't come from the drawer, such as the first
        // screen set in onCreate.
        navigationView.setCheckedItem(id);

        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The fragments inflate the menus, and their items are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes to the toggle, which opens or closes the drawer. Only other items
        // reach the switch below.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_go_to:
                // The actions always go to the one navigationFragment made in onCreate.
                navigationFragment.showGoToMenu();
                return true;
            case R.id.action_fast_rewind:
                navigationFragment.fastRewind();
                return true;
            case R.id.action_fast_forward:
                navigationFragment.fastForward();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
