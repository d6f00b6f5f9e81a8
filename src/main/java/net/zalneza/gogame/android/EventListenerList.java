package net.zalneza.gogame.android;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * A list of listeners kept by type, as DownloadServiceHelper uses it: add(type, listener) adds
 * a listener, remove(type, listener) removes one and getListeners(type) gives a snapshot of those
 * of that type, safe to iterate while listeners are added or removed.
 */
public class EventListenerList {

    private final List<Object[]> entries = new ArrayList<>();

    public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
        if (listener != null)
            entries.add(new Object[] { type, listener });
    }

    public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object[] entry = entries.get(i);
            if (entry[0] == type && entry[1] == listener) {
                entries.remove(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends EventListener> T[] getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object[] entry : entries) {
            if (entry[0] == type)
                found.add((T) entry[1]);
        }
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }
}
