/*
 * A plain mutable holder that BookmarkDbHelper reads when it inserts a bookmark.
 */
package net.zalneza.problemappslib.db.model;

public final class Bookmark {

    public int sku;
    public int problemNumber;
    public String title;
    public String memo;
    public int tag;

}
