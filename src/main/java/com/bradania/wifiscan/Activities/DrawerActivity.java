/*
 * Wraps every subclass screen in a shared navigation drawer: the overridden setContentView
 * inflates a base layout, puts the subclass layout inside its container, then wires the drawer,
 * toolbar and menu buttons through setupDrawer. The drawerToggle made there is used by the
 * configuration, options-menu and post-create callbacks, so a subclass must call setContentView
 * before onPostCreate runs.
 */
package com.bradania.wifiscan.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.bradania.wifiscan.R;

public class DrawerActivity extends AppCompatActivity {
    public androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    /**
     * Created only in setupDrawer, so it stays null until a subclass calls setContentView.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Expects the combined view to contain drawer_layout, toolbar and the three menu buttons,
     * because each findViewById result is used without a null check.
     */
    protected void setupDrawer() {

        // Have access to The Layout
        drawerLayout = findViewById(R.id.drawer_layout);

        // Setup drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);

        // Find Toolbar / ActionBar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar set just above makes getSupportActionBar non-null here, and enabling the
        // home button sends its taps to onOptionsItemSelected, where the toggle opens or closes
        // the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");

        // Setup menu item selection
        findViewById(R.id.button_menuStartScan).setOnClickListener(v -> {
            // Skips the launch when the current screen already is the target type, so tapping the
            // current entry starts nothing and leaves the drawer as it is.
            if (!(DrawerActivity.this instanceof IntroActivity)) {
                // Launch the new activity
                Intent i = new Intent(DrawerActivity.this, IntroActivity.class);
                startActivity(i);
                drawerLayout.closeDrawers();
                drawerToggle.syncState();
            }
        });

        findViewById(R.id.button_menuWiFiCare).setOnClickListener(v -> {
            if (!(DrawerActivity.this instanceof WiFiCareActivity)) {
                // Launch the new activity
                Intent i = new Intent(DrawerActivity.this, WiFiCareActivity.class);
                startActivity(i);
                drawerLayout.closeDrawers();
                drawerToggle.syncState();
            }
        });

        findViewById(R.id.button_menuSettings).setOnClickListener(v -> {
            if (!(DrawerActivity.this instanceof SettingsActivity)) {
                // Launch the new activity
                Intent i = new Intent(DrawerActivity.this, SettingsActivity.class);
                startActivity(i);
                drawerLayout.closeDrawers();
                drawerToggle.syncState();
            }
        });
    }

    //Pass configuration changes on to the drawer toggle
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            drawerToggle.onConfigurationChanged(newConfig);
    }

    //Let the drawer toggle handle the item first
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon into line with the drawer's restored open or closed state once
        // creation has finished.
        drawerToggle.syncState();
    }

    @Override
    public void setContentView(int layoutResID) {
        //Get the fullscreen view (i.e. drawer area plus child view area)
        View fullScreenView = getLayoutInflater().inflate(R.layout.activity_base, null);
        //Set the child layout
        android.widget.FrameLayout frameLayout = fullScreenView.findViewById(R.id.main_container);
        // The child layout is inflated with no parent, so its root's layout parameters are not
        // applied before it is added to main_container.
        frameLayout.addView(getLayoutInflater().inflate(layoutResID, null));
        //Delegate the combined view to the superclass
        super.setContentView(fullScreenView);
        // Runs after super.setContentView so the findViewById calls inside setupDrawer search the
        // combined view.
        setupDrawer();
    }
}
