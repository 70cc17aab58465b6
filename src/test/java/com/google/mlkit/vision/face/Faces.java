package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

/** Test fixture: a measured face, as the face detector reports it, in a 100 x 100 image. */
public final class Faces {
    private Faces() {}

    public static Face face(float yaw, float pitch, float eyeX, float eyeY, boolean eyesOpen) {
        Float open = eyesOpen ? 1f : 0f;
        return new Face(new Rect(30, 20, 70, 80), pitch, yaw,
                new FaceLandmark(new PointF(eyeX + 8, eyeY)), new FaceLandmark(new PointF(eyeX - 8, eyeY)), open, open);
    }
}
