/*
 * Gives each thread its own value, which the stored supplier builds the first time that thread
 * reads the value without having set one.
 */
package com.hw.hanvonpentech;

import java.util.function.Supplier;

public final class SupplierThreadLocal<T> extends ThreadLocal<T> {
    public final Supplier<T> supplier;

    public SupplierThreadLocal(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }
}
