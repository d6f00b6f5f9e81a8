/*
 * Hosts a TsumegoListFragment created with false in a single container. It is added only on first
 * creation, because a restored state already brings the fragment back.
 */
package zalneza.games.ego.activities;

import android.os.Bundle;

import zalneza.games.ego.R;
import zalneza.games.ego.fragments.TsumegoListFragment;

import net.zalneza.gogame.android.activities.BaseActivity2;

public final class TsumegoListActivity extends BaseActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tsumego_list);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, TsumegoListFragment.Companion.newInstance(false))
                    .commit();
        }
    }
}
