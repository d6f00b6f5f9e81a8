/*
 * Reads an LRP pack file into memory and serves its problems by index. The file begins with a
 * 4-byte big-endian length and a UTF-8 JSON header giving version, name, id, problem count and
 * level. It goes on to a table of 4-byte offsets that point to LRF-encoded boards within the same
 * bytes. load parses the header and keeps a DataInputStream over the byte array. getTsumego seeks
 * within it by resetting to the start and skipping forward.
 */
package net.zalneza.gogame.android.solver;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.zalneza.commonlib.util.StreamUtils;
import net.zalneza.gogame.Level;
import net.zalneza.gogame.lrf.GameTree;
import net.zalneza.gogame.lrf.LrfFileReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class LrpPack extends TsumegoPack {
    public static final LrpPack.Companion Companion = new LrpPack.Companion();
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private long packId;
    private Level minLevel;
    private Level maxLevel;
    private int tsumegoCount;
    private int version;
    private int startIdx;
    /**
     * mark is never called, so reset always returns this stream to the first byte of data.
     */
    private DataInputStream stream;
    /**
     * Bytes before the offset table: the JSON length plus the 4 bytes of the length field.
     */
    private int headerSize;
    private byte[] data;
    private String name = "";

    public LrpPack(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getPackId() {
        return packId;
    }

    @Override
    public Level getLevel() {
        // Returns maxLevel, which load sets on every successful path.
        return maxLevel;
    }

    @Override
    public int getTsumegoCount() {
        return tsumegoCount;
    }

    @Override
    public void close() {
        StreamUtils.closeQuietly(stream);
        data = null;
    }

    @Override
    public ProblemSolver getTsumego(int index) throws IOException {
        if (index < 0 || index >= getTsumegoCount()) {
            throw new IllegalArgumentException("This problem number doesn't exist: " + index);
        }
        // The offset table follows the header, one int per problem
        stream.reset();
        // Example: a 100-byte JSON header gives headerSize 104; with startIdx 3 and index 2 the
        // offset is read at 104 + 5 * 4 = 124.
        stream.skip(headerSize + (index + startIdx) * 4);
        int offset = stream.readInt();
        stream.reset();
        // The offset counts from the start of the file, so the stream is reset again before
        // skipping to it.
        stream.skip(offset);
        GameTree tree = new LrfFileReader().readBoard(stream);
        ProblemSolver problem = new ProblemSolver(tree, 0, -1L);
        // A level stored in the problem itself wins, and the pack's level fills in only when it
        // has none.
        if (problem.getLevel() == null) {
            problem.setLevel(getLevel());
        }
        return problem;
    }

    @Override
    protected void load(Context context, DocumentFile file, int startIdx, int endIdx) throws IOException {
        this.startIdx = startIdx < 0 ? 0 : startIdx;
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(file.getUri(), "r");
        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
        try (descriptor; FileInputStream input = new FileInputStream(fileDescriptor)) {
            // The whole file is held as a byte array so that getTsumego can jump around with reset
            // and skip.
            try (ByteArrayOutputStream output = new ByteArrayOutputStream(8192)) {
                StreamUtils.copy(input, output);
                this.data = output.toByteArray();
            }
        }
        stream = new DataInputStream(new ByteArrayInputStream(data));
        // The file starts with the length of a JSON header, followed by the header itself
        int headerLength = stream.readInt();
        // The length must fit in the bytes after the 4-byte field: a 50-byte file allows at most
        // 46.
        if (headerLength < 0 || headerLength > data.length - 4) {
            close();
            throw new IOException("The LRP package is corrupted.");
        }
        byte[] header = new byte[headerLength];
        stream.read(header);
        // Adding the 4 length bytes makes headerSize an absolute position for the offset table.
        headerLength += 4;
        headerSize = headerLength;
        try {
            JSONObject json = new JSONObject(new String(header, CHARSET));
            version = json.getInt("version");
            name = json.getString("name");
            packId = json.getLong("id");
            int count = json.getInt("tsumegoCount");
            // Here endIdx is inclusive. With count 100, endIdx 9 and startIdx 0 the pack has
            // min(100, 10) = 10 problems. With endIdx -1 and startIdx 2 it has 98.
            tsumegoCount = (endIdx >= 0 ? Math.min(count, endIdx + 1) : count) - startIdx;
            // Both keys are needed for a range, and otherwise the single level key becomes
            // maxLevel. If that key is missing too, getInt throws and load fails as corrupted.
            if (json.has("minLevel") && json.has("maxLevel")) {
                minLevel = new Level((byte) json.getInt("minLevel"));
                maxLevel = new Level((byte) json.getInt("maxLevel"));
            } else {
                maxLevel = new Level((byte) json.getInt("level"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            close();
            throw new IOException("The LRP package is corrupted.");
        }
    }

    @Override
    public void reload() {
    }

    public static final class Companion {
        private Companion() {
        }

        public final PackInfo readInfo(Context context, DocumentFile packageFile) throws IOException {
            // The pack is fully loaded, including a copy of the whole file, just to read its
            // header, and then it is closed.
            TsumegoPack pack = TsumegoPack.Companion.create("lrp", context, packageFile, 0, -1);
            PackInfo info = new PackInfo();
            info.name = pack.getName();
            info.packId = pack.getPackId();
            info.level = pack.getLevel();
            info.problemCount = pack.getTsumegoCount();
            pack.close();
            return info;
        }
    }
}
