package net.zalneza.gogame.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcomes of one timed challenge. Each problem ends solved at attempt 0, 1 or 2 (scored by the
 * attempt scores, e.g. 3/2/1) or failed (-1). The score is the sum of those points plus the streak
 * bonus, times the challenge multiplier (count, time and monocolor).
 */
public class ChallengeResults implements Parcelable {

    private final int totalProblems;
    private final int totalSeconds;
    private final double[] attemptScores;
    private boolean monocolor;
    private int elapsedSeconds;
    // One entry per finished problem: the attempt index it was solved at, or -1 when failed.
    private final List<Integer> outcomes = new ArrayList<>();

    public ChallengeResults(int totalProblems, int totalSeconds, double[] attemptScores) {
        this.totalProblems = totalProblems;
        this.totalSeconds = totalSeconds;
        this.attemptScores = attemptScores.clone();
    }

    public boolean isMonocolor() {
        return monocolor;
    }

    public void setMonocolor(boolean monocolor) {
        this.monocolor = monocolor;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public void markFailed() {
        outcomes.add(-1);
    }

    public void recordAttempt(int attemptIndex) {
        outcomes.add(attemptIndex);
    }

    public int tsumegoCount() {
        return totalProblems;
    }

    public double[] multipliers() {
        return attemptScores.clone();
    }

    /** Solved counts by attempt: index 0 = solved at the first try. */
    public int[] solvedCounts() {
        int[] counts = new int[Math.max(3, attemptScores.length)];
        for (int outcome : outcomes) {
            if (outcome >= 0 && outcome < counts.length)
                counts[outcome]++;
        }
        return counts;
    }

    /** Longest run of problems solved in a row at the first try. */
    public int streak() {
        int best = 0;
        int run = 0;
        for (int outcome : outcomes) {
            run = outcome == 0 ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    /** The streak adds 1 for its 2nd problem, 2 for its 3rd, and so on. */
    public int streakScore() {
        int streak = streak();
        return streak * (streak - 1) / 2;
    }

    /** Seconds per finished problem, 0 before any. */
    public int averageTime() {
        return outcomes.isEmpty() ? 0 : elapsedSeconds / outcomes.size();
    }

    public double multiplier() {
        return calculateMultiplier(totalProblems, totalSeconds, monocolor);
    }

    public int score() {
        int[] counts = solvedCounts();
        double points = streakScore();
        for (int i = 0; i < attemptScores.length; i++)
            points += counts[i] * attemptScores[i];
        return (int) Math.round(points * multiplier());
    }

    /**
     * 1 plus a quarter per problem asked per minute, times 1.5 in monocolor, to two decimals:
     * 10 problems in 5 minutes give 1.5, and 2.25 in monocolor.
     */
    public static double calculateMultiplier(int count, int seconds, boolean monocolor) {
        double multiplier = seconds > 0 ? 1.0 + count * 60.0 / seconds / 4.0 : 1.0;
        if (monocolor)
            multiplier *= 1.5;
        return Math.round(multiplier * 100.0) / 100.0;
    }

    protected ChallengeResults(Parcel in) {
        totalProblems = in.readInt();
        totalSeconds = in.readInt();
        attemptScores = in.createDoubleArray();
        monocolor = in.readInt() != 0;
        elapsedSeconds = in.readInt();
        for (int outcome : in.createIntArray())
            outcomes.add(outcome);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalProblems);
        dest.writeInt(totalSeconds);
        dest.writeDoubleArray(attemptScores);
        dest.writeInt(monocolor ? 1 : 0);
        dest.writeInt(elapsedSeconds);
        int[] values = new int[outcomes.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = outcomes.get(i);
        dest.writeIntArray(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChallengeResults> CREATOR = new Creator<ChallengeResults>() {
        @Override
        public ChallengeResults createFromParcel(Parcel in) {
            return new ChallengeResults(in);
        }

        @Override
        public ChallengeResults[] newArray(int size) {
            return new ChallengeResults[size];
        }
    };
}
