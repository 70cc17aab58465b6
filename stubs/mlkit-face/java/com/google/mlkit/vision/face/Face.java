/*
 * Stand-in for ML Kit face detection: the values FaceDetector measured for one face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public final class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final FaceLandmark leftEye;
    private final FaceLandmark rightEye;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, FaceLandmark leftEye,
         FaceLandmark rightEye, Float leftEyeOpenProbability, Float rightEyeOpenProbability) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Pitch in degrees, positive when the head is raised. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Yaw in degrees. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    /**
     * In this stub every type other than the two eye types gives null. ML Kit also reports other
     * landmarks, such as the nose base and the mouth, when landmark detection is on.
     */
    public FaceLandmark getLandmark(int type) {
        return type == FaceLandmark.LEFT_EYE ? leftEye : type == FaceLandmark.RIGHT_EYE ? rightEye : null;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
