/*
 * Declares a final class with no fields, constructors or methods at all.
 */
package com.hw.hanvonpentech;

public final class EmptyIvoryLantern {}
