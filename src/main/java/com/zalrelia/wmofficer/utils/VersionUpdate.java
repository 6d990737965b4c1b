/*
 * Starts a version check by handing the url and name to the presenter's bindService.
 */
package com.zalrelia.wmofficer.utils;

import com.zalrelia.wmofficer.presenter.VersionUpdateImpl;

public class VersionUpdate {

    public static void checkVersion(VersionUpdateImpl impl, String url, String name) {
        impl.bindService(url, name);
    }
}
