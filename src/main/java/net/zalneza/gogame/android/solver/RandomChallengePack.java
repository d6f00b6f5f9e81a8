package net.zalneza.gogame.android.solver;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Serves problems from a pack in random order. The number of draws is set by remaining, not by the
 * pack size.
 */
public final class RandomChallengePack extends PackNavigator {
    public static final RandomChallengePack.Companion Companion = new RandomChallengePack.Companion();
    private static final Random random = new Random();
    private final int problemCount;
    private int remaining;
    private final ArrayList<Integer> challengeList;

    @Override
    public ProblemSolver next() throws IOException {
        return next_problem();
    }

    public RandomChallengePack(Context context, DocumentFile file, String packName, int problemCount, int remaining) {
        // End index -1 makes the pack load every problem, so draws can cover the whole pack. A
        // folder is a folder pack, a file an LRP pack.
        super(context, "", file, file.isDirectory(), -1);
        this.problemCount = problemCount;
        this.remaining = remaining;
        challengeList = new ArrayList<>();
    }

    public final int getRemaining() {
        return remaining;
    }

    @Override
    public int getCount() {
        return problemCount;
    }

    @Override
    public boolean hasNext() {
        return remaining > 0;
    }

    @Override
    public ProblemSolver next_problem() throws IOException {
        // Refill the list of not yet drawn problems once every problem has been picked
        if (challengeList.size() == 0) {
            int count = getPack().getTsumegoCount();
            for (int i = 0; i < count; i++) {
                challengeList.add(i);
            }
        }
        // Draws without replacement: each index comes up once per pass, and a new pass starts only
        // when the list is empty. With an empty pack, nextInt(0) throws IllegalArgumentException.
        int randomPos = random.nextInt(challengeList.size());
        ProblemSolver problem = getPack().getTsumego(challengeList.get(randomPos));
        challengeList.remove(randomPos);
        remaining--;
        return problem;
    }

    @Override
    public boolean hasPrevious() {
        // A random order keeps no history to step back through.
        return false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
