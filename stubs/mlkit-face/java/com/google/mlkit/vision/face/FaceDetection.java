/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served here).
 * Only what EyeSession and EyeInputEngine call; FaceDetector reads the face from gray levels.
 */
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
