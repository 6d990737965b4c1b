/*
 * Stand-in for OpenCV's Android-only OpenCVLoader, which is not served for a JVM. It loads the
 * OpenCV Java library (opencv_java4, put on java.library.path by build/aar.sh from openpnp's
 * OpenCV jar) and reports whether that worked. Only the member the app calls is here.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
