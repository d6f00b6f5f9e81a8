package zalneza.games.ego.activities;

import android.os.Bundle;

import net.zalneza.gogame.android.activities.BaseActivity2;

/**
 * The phone host of PatternSearchFragment, started by DatabaseActivity with the database file as
 * data. Not there yet: the pattern search job (issue 10) fills this screen.
 */
public class PatternSearchActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("PatternSearchActivity waits for the pattern search job (issue 10)");
    }
}
