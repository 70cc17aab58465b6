/*
 * Holds the tuning values an EyeSession and its EyeInputEngine read, as public mutable fields.
 * Only sensitivity and the two inversion flags are stored: load() reads them from a private
 * SharedPreferences file and save() writes them back, so every other field starts at its declared
 * default each time a config is loaded. The effective yaw and pitch ranges are derived on each
 * call by dividing the base ranges by the clamped sensitivity.
 */
package cn.ixveren.eyetrace.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gesture tuning values; sensitivity and inversion flags are persisted.
 */
public final class GestureConfig {
    /**
     * Preference file name shared by load and save, opened in private mode.
     */
    private static final String PREFS = "eyetrace_gesture_config";
    private static final String KEY_SENSITIVITY = "sensitivity";
    private static final String KEY_INVERT_PITCH = "invert_pitch";
    private static final String KEY_INVERT_YAW = "invert_yaw";

    /** Divides the base head-angle ranges; larger = less head movement needed. */
    public float sensitivity = 1.0f;
    /** Invert vertical direction. */
    public boolean invertPitch = false;
    /** Invert horizontal direction. */
    public boolean invertYaw = false;

    // Head pose tuning. Base ranges are at sensitivity=1.0.
    public float deadzoneDeg = 1.2f;
    /**
     * Divided by the clamped sensitivity in yawRangeDeg and pitchRangeDeg.
     */
    public float baseYawRangeDeg = 26.0f;
    public float basePitchRangeDeg = 21.0f;
    public float frontalYawLimitDeg = 10.0f;
    public float frontalPitchLimitDeg = 8.0f;

    // Eye gaze contribution to the cursor.
    public float eyeTravelX = 0.12f;
    public float eyeTravelY = 0.10f;
    public float eyeWeight = 0.65f;

    // Neutral-offset adaptation.
    public float neutralAdaptRate = 0.15f;
    public float neutralAdaptWindowDeg = 5.0f;
    public long neutralAdaptDelayMs = 2500;

    // One-Euro filter.
    public double filterMinCutoff = 1.6;
    public double filterBeta = 0.02;

    // Blink detection hysteresis.
    public float eyeClosedProbability = 0.36f;
    /**
     * The closed probability sits below the open one, and the band between them forms the
     * hysteresis gap.
     */
    public float eyeOpenProbability = 0.60f;
    public int minBlinkFrames = 1;
    public int maxBlinkFrames = 10;
    public long blinkRefractoryMs = 260;
    public long doubleBlinkWindowMs = 380;

    // Click timing.
    public long clickDelayMs = 400;
    public long headSettleBeforeClickMs = 120;

    // Continuous scroll hold.
    public float scrollThresholdDeg = 16.0f;
    public float scrollReleaseDeg = 9.0f;
    public long scrollHoldMs = 750;
    public long scrollRepeatMs = 420;

    // Back/forward turn hold.
    public float turnThresholdDeg = 23.0f;
    public float turnReleaseDeg = 9.0f;
    public long turnHoldMs = 350;
    public long turnRefractoryMs = 1000;

    // Run face detection on every Nth delivered frame.
    public int processEveryNFrames = 2;

    /**
     * Sensitivity is clamped to 0.4..3.0 first: 2.0 gives 26 / 2 = 13 degrees, 10 clamps to 3 for
     * about 8.67, and 0.1 clamps to 0.4 for 65.
     */
    public float yawRangeDeg() {
        return baseYawRangeDeg / clamp(sensitivity, 0.4f, 3.0f);
    }

    /**
     * Same clamp as for yaw: 1.0 gives 21 degrees and the lowest value 0.4 gives 52.5.
     */
    public float pitchRangeDeg() {
        return basePitchRangeDeg / clamp(sensitivity, 0.4f, 3.0f);
    }

    /**
     * Missing keys fall back to the same defaults as the field initializers, so a first launch
     * matches a fresh instance.
     */
    public static GestureConfig load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        GestureConfig config = new GestureConfig();
        config.sensitivity = preferences.getFloat(KEY_SENSITIVITY, 1.0f);
        config.invertPitch = preferences.getBoolean(KEY_INVERT_PITCH, false);
        config.invertYaw = preferences.getBoolean(KEY_INVERT_YAW, false);
        return config;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public void save(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit()
                .putFloat(KEY_SENSITIVITY, sensitivity)
                .putBoolean(KEY_INVERT_PITCH, invertPitch)
                .putBoolean(KEY_INVERT_YAW, invertYaw)
                .apply();
    }

    private static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
