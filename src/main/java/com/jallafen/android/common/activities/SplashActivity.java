package com.jallafen.android.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.splash.SplashFragment;

/**
 * The launcher: the walkthrough, then login or signup, all in R.id.container. A successful login
 * starts MainActivity and finishes this activity; logging out starts it again.
 */
public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // Replaced under the splash tag. The back stack starts empty, which onBackPressed
            // relies on.
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container, new SplashFragment(), getString(R.string.tag_splash))
                                       .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The login and signup screens show the up caret; it goes back like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Super pops one screen first. Once only the walkthrough is left, the up caret goes away;
        // some themes have no action bar.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }
}
