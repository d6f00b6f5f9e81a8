package zalneza.games.ego.activities;

import android.os.Bundle;

import zalneza.games.ego.R;
import zalneza.games.ego.fragments.PatternSearchFragment;

import net.zalneza.gogame.android.activities.BaseActivity2;

/**
 * The phone host of PatternSearchFragment, started by DatabaseActivity with the database file as
 * data; the large layout shows the same fragment in place of the search form.
 */
public class PatternSearchActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PatternSearchFragment.Companion.newInstance(getIntent().getData().getPath()))
                    .commit();
    }
}
