/*
 * Stand-in for Tencent's TBS (X5) SDK document reader view, a renderer that can't be had here. It
 * renders nothing: it accepts the office document types and shows the opened file's name and size,
 * so a run can see which file was opened.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TbsReaderView extends TextView {
    private static final List<String> TYPES =
            Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        // The callback is not kept, so this stub never calls onCallBackAction, which the SDK's
        // reader uses to report its actions.
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF333333);
    }

    /** Whether this reader can show files of the given extension. */
    public boolean preOpen(String fileExt, boolean download) {
        return fileExt != null && TYPES.contains(fileExt.toLowerCase(Locale.ROOT));
    }

    /** Shows the file named by the "filePath" entry. */
    public void openFile(Bundle bundle) {
        File file = new File(bundle.getString("filePath"));
        setText(file.getName() + "\n" + file.length() + " bytes");
    }

    public void onStop() {
        setText("");
    }
}
