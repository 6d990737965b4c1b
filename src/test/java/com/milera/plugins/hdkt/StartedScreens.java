/*
 * Starts each activity through Robolectric's full setup from the intent the app sent, checking
 * that the intent names that activity. It keeps every controller so tests can destroy screens
 * early, and destroys the rest newest first afterwards.
 */
package com.milera.plugins.hdkt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The screens a test started from the intents the app sent, destroyed newest first after it. */
final class StartedScreens {
    final List<ActivityController<?>> started = new ArrayList<>();

    <T extends Activity> T start(Class<T> type, Intent intent) {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        // setup runs create, start and resume; the idle then runs work the screen posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Destroying MainActivity also unregisters HdktPlugin from the process-wide EventBus. */
    void destroyAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            // Skips screens a test already destroyed itself.
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
    }
}
