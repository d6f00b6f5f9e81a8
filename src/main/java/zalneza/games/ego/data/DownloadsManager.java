/*
 * Keeps an in-memory table of download entries keyed by their internal name and maps internal
 * names to the names shown to the user.
 */
package zalneza.games.ego.data;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class DownloadsManager {
    private final HashMap<String, Entry> _downloadsList = new HashMap<>();


    public final Map<String, Entry> getDownloadsList() {
        return _downloadsList;
    }


    /**
     * A later entry with the same internal name replaces the earlier one.
     */
    public final void addDownload(Entry entry) {
        _downloadsList.put(entry.internalName, entry);
    }

    public final boolean hasDownload(String name) {
        return _downloadsList.containsKey(name);
    }

    /**
     * Falls back to the given name when no entry matches or the entry's name is null.
     */
    public final String getDisplayName(String name) {
        DownloadsManager.Entry entry = _downloadsList.get(name);
        if (entry != null) {
            if (entry.name != null) {
                return entry.name;
            }
        }

        return name;
    }


    public static final class Entry {
        public final Uri uri;
        public final String name;
        public final String internalName;
        public final long fileSize;

        public Entry(Uri uri, String name, String internalName, long fileSize) {
            this.uri = uri;
            this.name = name;
            this.internalName = internalName;
            this.fileSize = fileSize;
        }
    }
}
