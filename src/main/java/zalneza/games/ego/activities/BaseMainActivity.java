/*
 * Hosts the main screen. onCreate shows a scrolling fragment container, turns off the action bar's
 * home and up buttons, and on a fresh start inserts the home fragment that the application
 * instance supplies. The options menu is inflated from one resource and then trimmed: the debug
 * entry stays only in debug mode, and the settings entry is dropped when the app reports a full
 * build. Choosing an entry dispatches on its id to debugging, the preferences screen or the about
 * dialog.
 */
package zalneza.games.ego.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import zalneza.games.ego.BaseApp;
import zalneza.games.ego.R;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.helpers.AppDialogs;
import net.zalneza.gogame.android.activities.Preferences;
import net.zalneza.gogame.android.activities.BaseActivity2;

public class BaseMainActivity extends BaseActivity2 {
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_fragment_container_scroll);
        final ActionBar supportActionBar = this.getSupportActionBar();
        // A missing action bar fails fast here rather than at the setters below.
        if (supportActionBar == null) {
            throw new NullPointerException();
        }
        supportActionBar.setHomeButtonEnabled(false);
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        // After recreation the fragment manager restores the existing home fragment, so adding
        // another here would stack a duplicate.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, BaseApp.Companion.instance().instantiateHomeFragment()).commit();
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.activity_main, menu);
        if (!CommonApplication.Companion.isDebugMode()) {
            menu.removeItem(R.id.menu_debug);
        }
        if (BaseApp.Companion.instance().isFull()) {
            menu.removeItem(R.id.menu_settings);
        }
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
            case R.id.menu_debug:
                this.doDebug();
                return true;
            case R.id.menu_settings:
                final Intent intent = new Intent(this, Preferences.class);
                // An existing Preferences instance is reused rather than stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                return true;
            case R.id.menu_about:
                this.showAboutDialog();
                return true;
        }
    }

    private void doDebug() {
    }

    private void showAboutDialog() {
        AppDialogs.INSTANCE.showAboutDialog(this, R.mipmap.ic_launcher);
    }
}
