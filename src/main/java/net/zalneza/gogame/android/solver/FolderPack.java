/*
 * Presents a folder of SGF files, reached through a DocumentFile, as a pack of problems. load
 * lists the folder's .sgf children, sorts them by name and can cut them to an index range.
 * getTsumego opens one file through the content resolver and parses it into a ProblemSolver. The
 * pack id is the hash of the folder name, and every folder pack reports one fixed level. readInfo
 * counts the .sgf files without parsing any of them. load must run before the count or problem
 * accessors, since tsumegoList is null until then.
 */
package net.zalneza.gogame.android.solver;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalneza.gogame.Level;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.SgfCodec;

public final class FolderPack extends TsumegoPack {
    public static final FolderPack.Companion Companion = new FolderPack.Companion();
    /**
     * Shared by every folder pack and by readInfo, since nothing inside the folder is read to find
     * a level.
     */
    private static final Level LEVEL_FOLDER = new Level((byte) 0);
    private DocumentFile folder;
    private List<DocumentFile> tsumegoList;
    private int startIdx;
    private int endIdx;
    private String name = "";

    public FolderPack(Context context) {
        super(context);
    }

    public static final Level getLEVEL_FOLDER() {
        return LEVEL_FOLDER;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getPackId() {
        // Two folders with the same name get the same id; the int hash is widened to long.
        return getName().hashCode();
    }

    @Override
    public Level getLevel() {
        return LEVEL_FOLDER;
    }

    @Override
    public int getTsumegoCount() {
        return tsumegoList.size();
    }

    @Override
    public ProblemSolver getTsumego(int index) throws IOException {
        if (index >= 0 && index < tsumegoList.size()) {
            DocumentFile file = tsumegoList.get(index);
            if (!file.exists()) {
                throw new IOException("The specified SGF file doesn't exist anymore : " + file.getUri());
            }
            // Only the first game tree the file holds becomes the problem.
            return new ProblemSolver(loadSgf(file)[0], 0, -1L);
        }
        throw new IllegalArgumentException("This problem number doesn't exist.");
    }

    private GameTree[] loadSgf(DocumentFile file) throws IOException {
        ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(file.getUri(), "r");
        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
        // Both the descriptor and the stream built on it are closed when the block ends, whether
        // parsing returns or throws.
        try (descriptor; FileInputStream stream = new FileInputStream(fileDescriptor)) {
            // Read as a problem: each leaf is right or wrong.
            return new SgfCodec(true).read(stream);
        }
    }

    @Override
    protected void load(Context context, DocumentFile file, int startIdx, int endIdx) throws IOException {
        if (!file.isDirectory()) {
            throw new IOException("The specified folder isn't a directory : " + file.getUri());
        }
        this.folder = file;
        name = file.getName();
        // A negative start is treated as 0.
        this.startIdx = startIdx < 0 ? 0 : startIdx;
        this.endIdx = endIdx;
        this.tsumegoList = new ArrayList<>();
        for (DocumentFile f : folder.listFiles()) {
            // The suffix check is case-sensitive, so a file named with .SGF is left out.
            if (f.getName().endsWith(".sgf")) {
                tsumegoList.add(f);
            }
        }
        // Sorting comes before trimming, so the start and end indexes refer to name order.
        Collections.sort(tsumegoList, NameComparator.BY_NAME);
        // Keep only the files between the start index and the (exclusive) end index
        if (this.endIdx >= 0) {
            ArrayList<DocumentFile> list = new ArrayList<>();
            // Example: with startIdx 2 and endIdx 5, the sorted files at positions 2, 3 and 4 are
            // kept.
            for (int i = this.startIdx; i < this.endIdx; i++) {
                list.add(tsumegoList.get(i));
            }
            this.tsumegoList = list;
        }
    }

    @Override
    public void reload() {
        try {
            // The null context is ignored by load, because loadSgf uses the context given to the
            // constructor. Rescanning picks up files added to or removed from the folder since the
            // last load.
            load(null, folder, startIdx, endIdx);
        } catch (IOException e) {
            // sneakyThrow throws the IOException itself, so this throw statement only satisfies
            // the compiler and its value is never used.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T does nothing at run time, so the original checked
        // exception is thrown unchanged.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Uses the same .sgf filter as load but applies no index range and reads no file contents.
         */
        public final PackInfo readInfo(Context context, DocumentFile packageFolder) {
            PackInfo info = new PackInfo();
            info.name = packageFolder.getName();
            info.packId = info.name.hashCode();
            info.level = FolderPack.getLEVEL_FOLDER();
            int count = 0;
            for (DocumentFile f : packageFolder.listFiles()) {
                if (f.getName().endsWith(".sgf")) {
                    count++;
                }
            }
            info.problemCount = count;
            return info;
        }
    }
}
