/*
 * Stand-in for WebRTC's org.webrtc.Camera1Enumerator (no WebRTC build runs on a JVM; see
 * PeerConnection): lists the device's cameras through android.hardware.Camera.
 */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** Names the cameras ("Camera 0, Facing back") and makes capturers for them. */
public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // WebRTC's enumerator also appends the camera's orientation to each name; names here
            // end at the facing, which isBackFacing relies on.
            names.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"));
        }
        return names.toArray(new String[0]);
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.endsWith("Facing back");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        List<String> names = java.util.Arrays.asList(getDeviceNames());
        int index = names.indexOf(deviceName);
        return index < 0 ? null : new Camera1Capturer(index);
    }
}
