/*
 * Offers one static method whose body is empty, so calling it has no effect.
 */
package com.hw.hanvonpentech;

public final class NoOps {
    public static void doNothing() {
    }
}
