/*
 * Store product record. Its natural order compares titles only, and compareTo casts its argument
 * to StoreProduct.
 */
package net.zalneza.gogame.android.solver;

public final class StoreProduct implements java.lang.Comparable<java.lang.Object> {
    public int productId;
    public String sku;
    public String title;
    public int rank;

    @Override
    public int compareTo(Object other) {
        return compareByTitle((StoreProduct) other);
    }

    public int compareByTitle(StoreProduct another) {
        return title.compareTo(another.title);
    }
}
