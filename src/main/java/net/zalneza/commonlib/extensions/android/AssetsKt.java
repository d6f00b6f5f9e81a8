/*
 * Helpers on AssetManager for testing whether an asset can be opened and for copying the files
 * listed in one asset folder into a directory on disk. copyFolder works through the names one at a
 * time, opening an output file and then the matching asset, and copies between them through
 * StreamUtils. Both streams are closed by closeFinally, so a close error is attached to the
 * primary exception rather than replacing it. Any failure stops the loop, leaving the files copied
 * so far in place.
 */
package net.zalneza.commonlib.extensions.android;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import net.zalneza.commonlib.util.StreamUtils;

public final class AssetsKt {

    public static final boolean exists(final AssetManager assetManager, final String path) {
        Intrinsics.checkParameterIsNotNull(assetManager, "receiver$0");
        Intrinsics.checkParameterIsNotNull(path, "path");
        try {
            // Opening then closing is the whole test; any IOException, such as a missing path,
            // yields false.
            StreamUtils.closeQuietly(assetManager.open(path));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static final void copyFolder(final AssetManager assetManager, final String fromFolder, final File destDir,
                                        final boolean overwrite) throws IOException {
        Intrinsics.checkParameterIsNotNull(assetManager, "receiver$0");
        Intrinsics.checkParameterIsNotNull(fromFolder, "fromFolder");
        Intrinsics.checkParameterIsNotNull(destDir, "destDir");
        for (final String name : assetManager.list(fromFolder)) {
            final File file = new File(destDir, name);
            // Existing files are skipped when overwrite is false; otherwise they are deleted
            // before being rewritten.
            if (file.exists()) {
                if (!overwrite) {
                    continue;
                }
                file.delete();
            }
            // Only names directly under fromFolder are handled, and destDir must already exist or
            // FileOutputStream throws FileNotFoundException.
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            Throwable exception = null;
            try {
                final InputStream inputStream = assetManager.open(fromFolder + "/" + name);
                Throwable inputException = null;
                try {
                    StreamUtils.copy(inputStream, fileOutputStream, 4096);
                } catch (Throwable t) {
                    inputException = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(inputStream, inputException);
                }
            } catch (Throwable t) {
                exception = t;
                throw t;
            } finally {
                // Runs after the input stream is closed, so the output file is always closed as
                // well, even when the copy throws.
                CloseableKt.closeFinally(fileOutputStream, exception);
            }
        }
    }

}
