/*
 * Holds only a static copy helper and cannot be instantiated; copy streams a document's content
 * into a file and closes both streams on every path.
 */
package net.zalneza.gogame.android;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zalneza.commonlib.util.StreamUtils;

public final class Files {

    private Files() {
    }

    /** Copies a Storage Access Framework document into a local file, replacing it. */
    public static void copy(Context context, DocumentFile source, File destination) throws IOException {
        if (source == null)
            throw new FileNotFoundException("No source document");
        // openInputStream can return null; that case is reported as a missing file named by the
        // document's URI.
        InputStream in = context.getContentResolver().openInputStream(source.getUri());
        if (in == null)
            throw new FileNotFoundException(source.getUri().toString());
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                StreamUtils.copy(in, out);
            } finally {
                // The output is closed with close(), so a failure to finish writing the file is
                // thrown, while the input is closed quietly.
                out.close();
            }
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
