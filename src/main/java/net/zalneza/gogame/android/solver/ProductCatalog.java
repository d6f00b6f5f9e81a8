/*
 * Finds a product by numeric id or by sku with a linear scan and returns the first match, or null.
 * Sku matching uses Objects.equals, so a null sku matches a product whose sku is null.
 */
package net.zalneza.gogame.android.solver;

import java.util.ArrayList;
import java.util.Objects;

public final class ProductCatalog {
    private ArrayList<StoreProduct> products;

    public final StoreProduct findById(int productId) {
        for (StoreProduct product : products) {
            if (product.productId == productId) {
                return product;
            }
        }
        return null;
    }

    public final StoreProduct findBySku(String sku) {
        for (StoreProduct product : products) {
            if (Objects.equals(product.sku, sku)) {
                return product;
            }
        }
        return null;
    }
}
