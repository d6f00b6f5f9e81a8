/*
 * Base type for a pack of tsumego problems opened by index. The companion's create picks LrpPack
 * for the format "lrp" or FolderPack for "folder" and runs load before returning the pack, so its
 * name, count and problems are ready. readPackInfo returns summary data for the same two formats
 * and leaves no pack open for the caller. getProblemCount and loadProblem simply forward to
 * getTsumegoCount and getTsumego.
 */
package net.zalneza.gogame.android.solver;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

import net.zalneza.gogame.Level;

public abstract class TsumegoPack implements Closeable {
    public static final TsumegoPack.Companion Companion = new TsumegoPack.Companion();
    private static final Random random = new Random();
    private final Context context;

    protected TsumegoPack(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "[TsumegoPack] ID = " + getPackId() + ", name = " + getName() + ", tsumego count = " + getTsumegoCount();
    }

    public abstract String getName();

    public abstract ProblemSolver getTsumego(int index) throws IOException;

    /**
     * In both packs shown, a negative endIdx keeps every problem from the start index to the end.
     */
    protected abstract void load(Context context, DocumentFile file, int startIdx, int endIdx) throws IOException;

    public abstract long getPackId();

    public abstract Level getLevel();

    public abstract int getTsumegoCount();

    public abstract void reload();

    public final int getProblemCount() {
        return getTsumegoCount();
    }

    public final ProblemSolver loadProblem(int index) throws IOException {
        return getTsumego(index);
    }

    public static TsumegoPack createPack(String format, Context context, DocumentFile file) throws IOException {
        // A start of 0 and an end of -1 open the whole pack.
        return Companion.create(format, context, file, 0, -1);
    }

    public static TsumegoPack createPack(String format, Context context, DocumentFile file, int startIdx, int endIdx)
            throws IOException {
        return Companion.create(format, context, file, startIdx, endIdx);
    }

    public static final class Companion {
        private Companion() {
        }

        public final TsumegoPack create(String format, Context context, DocumentFile file, int startIdx, int endIdx)
                throws IOException {
            TsumegoPack pack;
            if ("lrp".equals(format)) {
                pack = new LrpPack(context);
            } else {
                // Any other string, null included, is rejected before a pack object is loaded.
                if (!"folder".equals(format)) {
                    throw new IllegalArgumentException("Unknown TsumegoPack format: " + format);
                }
                pack = new FolderPack(context);
            }
            // A failure in load propagates as IOException and no pack is returned.
            pack.load(context, file, startIdx, endIdx);
            return pack;
        }

        public final PackInfo readPackInfo(String format, Context context, DocumentFile packageFile) throws IOException {
            PackInfo info;
            if ("lrp".equals(format)) {
                // The LRP path reads the whole pack file to get its header, while the folder path
                // only counts .sgf entries.
                info = LrpPack.Companion.readInfo(context, packageFile);
            } else {
                if (!"folder".equals(format)) {
                    throw new IllegalArgumentException("Unknown TsumegoPack format: " + format);
                }
                info = FolderPack.Companion.readInfo(context, packageFile);
            }
            return info;
        }
    }
}
