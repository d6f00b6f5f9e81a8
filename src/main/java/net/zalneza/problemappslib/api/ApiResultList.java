package net.zalneza.problemappslib.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a results upload: a batch of queued problem results.
 */
public class ApiResultList {
    public int version;
    public String uid;
    public List<Entry> results = new ArrayList<>();

    /**
     * One queued problem result, as read back from a line of the results file.
     */
    public static class Entry {
    }
}
