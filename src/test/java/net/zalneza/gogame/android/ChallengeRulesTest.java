/*
 * Checks the challenge scoring rules and the store of best scores per pack. The first test fills a
 * ChallengeResults, sends it through a Parcel and checks what the rebuilt copy reports. The second
 * writes scores for two packs to ChallengeScoresDB and reads back the best score and solved count
 * of each.
 */
package net.zalneza.gogame.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChallengeRulesTest {

    @Test
    public void scoreCountsAttemptsStreakAndMultiplierAfterTheResultIntent() {
        // 5 problems in 150 s: 2 a minute gives x1.5
        ChallengeResults results = new ChallengeResults(5, 150, new double[] { 3, 2, 1 });
        // Three attempts with argument 0 give three problems solved at the first try, so the
        // streak reaches 3.
        results.recordAttempt(0);
        results.recordAttempt(0);
        results.recordAttempt(0);
        // The expected counts {3, 1, 0} show markFailed followed by recordAttempt(1) ending as one
        // problem in the second slot.
        results.markFailed();
        results.recordAttempt(1);
        results.setElapsedSeconds(100);

        // The assertions read the copy rebuilt from the Parcel, so they also check that every
        // field survives the trip.
        Parcel parcel = Parcel.obtain();
        results.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ChallengeResults back = ChallengeResults.CREATOR.createFromParcel(parcel);

        assertArrayEquals(new int[] { 3, 1, 0 }, back.solvedCounts());
        assertEquals(3, back.streak());
        assertEquals(3, back.streakScore());
        assertEquals(1.5, back.multiplier(), 1e-9);
        // (3 x 3 + 1 x 2 + streak 3) x 1.5
        assertEquals(21, back.score());
        // 100 elapsed seconds over the 5 problems give 20. With the one-colour flag, 5 problems in
        // 150 s goes from 1.5 to 2.25, that is 1.5 × 1.5.
        assertEquals(20, back.averageTime());
        assertEquals(2.25, ChallengeResults.calculateMultiplier(5, 150, true), 1e-9);
    }

    @Test
    public void scoresDbKeepsTheBestScorePerPack() {
        ChallengeScoresDB db = ChallengeScoresDB.getInstance(RuntimeEnvironment.getApplication());
        // The lower second score for pack 7 (20 with 4 solved) leaves both the best score and its
        // solved count at 30 and 6.
        db.update(7L, 30, 10, 6);
        db.update(7L, 20, 10, 4);
        db.update(8L, 5, 5, 1);
        HashMap<Long, ChallengeScoresDB.ScoreEntry> scores = db.getScoresByPack();
        assertEquals(30, scores.get(7L).bestScore);
        assertEquals(6, scores.get(7L).solvedCount);
        assertEquals(5, scores.get(8L).bestScore);

        // A higher score replaces the best score and its solved count together.
        db.update(7L, 40, 10, 9);
        assertEquals(40, db.getScoresByPack().get(7L).bestScore);
        assertEquals(9, db.getScoresByPack().get(7L).solvedCount);
    }
}
