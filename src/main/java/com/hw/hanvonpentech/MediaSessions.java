/*
 * Builds a platform MediaSession from a context, a tag and a Bundle, passing all three to the
 * constructor unchanged.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;

public final class MediaSessions {
    public static MediaSession newMediaSession(Context context, String tag, Bundle bundle) {
        return new MediaSession(context, tag, bundle);
    }
}
