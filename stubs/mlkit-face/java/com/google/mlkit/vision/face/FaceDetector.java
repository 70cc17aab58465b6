/*
 * Stand-in for ML Kit face detection. It reads the face from the frame's gray levels:
 * - the face is the bounding box of the pixels with gray >= 128; none, or a box narrower than
 *   minFaceSize x the image width, is no face;
 * - pixels inside the box darker than 128 are eye pixels, split midway between the leftmost and
 *   the rightmost of them (the image's left part is the subject's right eye); a landmark is the
 *   centroid of its eye's pixels;
 * - an eye's open probability is the share of its pixels darker than 64 (null without pixels);
 * - yaw = (box centre x - eye midpoint x) / (box width / 2) x 60 degrees: eyes left of the box
 *   centre in the image are a head turned to the subject's right, a positive yaw as the app reads
 *   it; pitch = (box top + 0.38 x box height - eye midpoint y) / (box height / 2) x 60 degrees;
 *   both 0 without landmarks.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector implements Closeable {
    private static final int FACE_GRAY = 128;
    private static final int OPEN_EYE_GRAY = 64;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<Face> faces = new ArrayList<>();
        Rect box = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] & 0xFF) >= FACE_GRAY) {
                    if (box == null) box = new Rect(x, y, x + 1, y + 1);
                    else box.union(x, y, x + 1, y + 1);
                }
            }
        }
        if (box != null && box.width() >= options.minFaceSize * width) {
            int darkLeft = box.right;
            int darkRight = box.left;
            for (int y = box.top; y < box.bottom; y++) {
                for (int x = box.left; x < box.right; x++) {
                    if ((pixels[y * width + x] & 0xFF) >= FACE_GRAY) continue;
                    darkLeft = Math.min(darkLeft, x);
                    darkRight = Math.max(darkRight, x);
                }
            }
            // [0] image-left part (subject's right eye), [1] image-right part; sum x, sum y, count, dark count
            float[][] eyes = new float[2][4];
            for (int y = box.top; y < box.bottom; y++) {
                for (int x = box.left; x < box.right; x++) {
                    int gray = pixels[y * width + x] & 0xFF;
                    if (gray >= FACE_GRAY) continue;
                    float[] eye = eyes[x * 2 < darkLeft + darkRight ? 0 : 1];
                    eye[0] += x;
                    eye[1] += y;
                    eye[2]++;
                    if (gray < OPEN_EYE_GRAY) eye[3]++;
                }
            }
            FaceLandmark right = landmark(eyes[0]);
            FaceLandmark left = landmark(eyes[1]);
            float yaw = 0f;
            float pitch = 0f;
            if (left != null && right != null) {
                float midX = (left.getPosition().x + right.getPosition().x) / 2f;
                float midY = (left.getPosition().y + right.getPosition().y) / 2f;
                yaw = (box.exactCenterX() - midX) / (box.width() / 2f) * 60f;
                pitch = (box.top + 0.38f * box.height() - midY) / (box.height() / 2f) * 60f;
            }
            faces.add(new Face(box, pitch, yaw, left, right, openProbability(eyes[1]), openProbability(eyes[0])));
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }

    private static FaceLandmark landmark(float[] eye) {
        return eye[2] == 0 ? null : new FaceLandmark(new PointF(eye[0] / eye[2], eye[1] / eye[2]));
    }

    private static Float openProbability(float[] eye) {
        return eye[2] == 0 ? null : eye[3] / eye[2];
    }
}
