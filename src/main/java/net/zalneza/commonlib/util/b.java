package net.zalneza.commonlib.util;

import java.io.File;

/** Folder clean-up: DownloadService empties its temporary folder of earlier downloads' files with a(). */
public final class b {

    private b() {
    }

    /** Deletes everything inside dir (files and sub-folders); dir itself stays. */
    public static void a(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                a(child);
            }
            child.delete();
        }
    }
}
