/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.milera.plugins.utils;

import androidx.core.content.FileProvider;

public class WmProvider extends FileProvider {
}
