package zalneza.games.ego.activities;

import android.os.Bundle;

import net.zalneza.gogame.android.activities.BaseActivity2;

/**
 * The review board (opened from the game list, the database results and Review > New game).
 * Not there yet: the review job (issue 8) fills this screen.
 */
public class BoardReviewActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("BoardReviewActivity waits for the review job (issue 8)");
    }
}
