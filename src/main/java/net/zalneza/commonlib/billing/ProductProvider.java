/*
 * Supplies the catalogue the billing manager works from. Subclasses give a prefix, a getSku value
 * used as the helper's key, and the product list, which loadProducts builds. The SKU list is a
 * mutable list handed out directly, so whatever callers put in it is what refreshInventory
 * queries.
 */
package net.zalneza.commonlib.billing;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public abstract class ProductProvider {

	static final KProperty[] propertyDelegates = new KProperty[] {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ProductProvider.class), "productList", "getProductList()Ljava/util/List;"))};

	private final ArrayList<String> skuList = new ArrayList<>();
	/**
	 * loadProducts runs at most once, on the first getProductList call; later calls return that
	 * same list.
	 */
	private final Lazy productListLazy = LazyKt.lazy(new ProductListLoader());

	public final ArrayList<String> getSkuList() {
		return this.skuList;
	}

	public abstract String getSku();

	public abstract String getPrefix();

	protected abstract List<ProductProvider.ProductEntry> loadProducts();

	@SuppressWarnings("unchecked")
	public final List<ProductProvider.ProductEntry> getProductList() {
		Lazy lazy = this.productListLazy;
		return (List<ProductProvider.ProductEntry>) lazy.getValue();
	}

	final class ProductListLoader extends Lambda implements Function0 {

		@Override
		public Object invoke() {
			return this.loadProductList();
		}

		public final List<ProductProvider.ProductEntry> loadProductList() {
			return ProductProvider.this.loadProducts();
		}

		ProductListLoader() {
			super(0);
		}
	}

	public static final class ProductEntry {

		private String sku;

		public final String getSku() {
			return this.sku;
		}
	}
}
