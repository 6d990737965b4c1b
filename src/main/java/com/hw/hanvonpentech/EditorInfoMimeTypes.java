/*
 * Sets the content MIME types an EditorInfo advertises by assigning the given array reference.
 */
package com.hw.hanvonpentech;

import android.view.inputmethod.EditorInfo;

public final class EditorInfoMimeTypes {
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
