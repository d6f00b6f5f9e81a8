package net.zalneza.commonlib.util;

import java.io.File;

/** Folder clean-up: DownloadService empties its temporary folder of earlier downloads' files with deleteContents(). */
public final class FolderCleaner {

    private FolderCleaner() {
    }

    /** Deletes everything inside dir (files and sub-folders); dir itself stays. */
    public static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
