/*
 * Turns per-frame ML Kit face detections into a cursor position and gestures that are reported to
 * a Listener. Each onFace call filters head yaw and pitch, finds the eye midpoint, and measures
 * both against a neutral pose taken from the first strictly frontal frame. It then updates cursor,
 * scroll, head-turn, blink and pending-click state, in that order, and publishes one shared Status
 * object. onNoFace clears gesture state and forces a new neutral capture. The public methods are
 * synchronized, so listener callbacks run while the engine's lock is held.
 */
package cn.ixveren.eyetrace.core;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

public final class EyeInputEngine {
    public interface Listener {
        void onCursor(float normalizedX, float normalizedY);

        void onClick(float normalizedX, float normalizedY);

        void onBack();

        void onForward();

        void onScroll(int direction);

        void onStatus(Status status);

        void onPauseToggled(boolean paused);

        void onDoubleBlink();
    }

    /**
     * One instance is mutated every frame and the same object is passed to every onStatus call, so
     * a receiver that keeps it will see later frames' values.
     */
    public static final class Status {
        public boolean faceVisible;
        public boolean frontal;
        public boolean eyesClosed;
        public boolean paused;
        public float yaw;
        public float pitch;
        public int blinkCount;
        public float cursorX;
        public float cursorY;
    }

    private final OneEuroFilter yawFilter;
    private final OneEuroFilter pitchFilter;
    private final Listener listener;
    private GestureConfig config;

    /**
     * Reference pose that head angles and the eye midpoint are measured against; eye values are
     * fractions of the frame size, and 0.5 means centre.
     */
    private float neutralYaw;
    private float neutralPitch;
    private float neutralEyeX = 0.5f;
    private float neutralEyeY = 0.5f;
    private float eyeX = 0.5f;
    private float eyeY = 0.5f;
    private float cursorX = 0.5f;
    private float cursorY = 0.5f;

    /**
     * While false, the next strictly frontal frame becomes the neutral pose and nothing else is
     * processed until then.
     */
    private boolean neutralReady;
    private boolean paused;
    private boolean eyesClosed;
    /**
     * Set after two consecutive open frames; a closure is a blink candidate only if it begins
     * while armed, and an accepted blink disarms it again.
     */
    private boolean blinkArmed;
    private boolean blinkCandidate;
    private int blinkCount;
    private int closedFrames;
    private int openFrames;
    private long lastFrameAt;
    private long lastBlinkAt;
    private long lastGestureAt;
    /**
     * Time of a single blink waiting clickDelayMs to become a click; 0 means none.
     */
    private long pendingClickAt;
    private long lastClickEmitAt;

    private int scrollDirection;
    private long scrollStartAt;
    private long lastScrollEmitAt;

    private boolean turnLatched;
    private long turnStartAt;
    private long turnEmittedAt;

    private float currentYaw;
    private float currentPitch;
    private float lastYawForMotion;
    private float lastPitchForMotion;
    private long lastHeadMoveAt;
    private long lastNeutralUpdateAt;
    private final Status status = new Status();

    /**
     * The filters are built once from this config, so a later setConfig does not change their
     * parameters.
     */
    public EyeInputEngine(GestureConfig config, Listener listener) {
        this.config = config;
        this.listener = listener;
        this.yawFilter = new OneEuroFilter(config.filterMinCutoff, config.filterBeta);
        this.pitchFilter = new OneEuroFilter(config.filterMinCutoff, config.filterBeta);
        status.cursorX = cursorX;
        status.cursorY = cursorY;
    }

    public synchronized void setConfig(GestureConfig config) {
        this.config = config;
    }

    public synchronized float getCursorX() {
        return cursorX;
    }

    public synchronized float getCursorY() {
        return cursorY;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * The early return keeps onPauseToggled from firing twice for the same state; unpausing also
     * drops the neutral pose and re-centres the cursor, so the next strictly frontal frame
     * recalibrates.
     */
    public synchronized void setPaused(boolean value) {
        if (paused == value) {
            return;
        }
        paused = value;
        resetGestures();
        if (!paused) {
            neutralReady = false;
            status.frontal = false;
            cursorX = 0.5f;
            cursorY = 0.5f;
            listener.onCursor(cursorX, cursorY);
        }
        listener.onPauseToggled(paused);
    }

    public synchronized void togglePause() {
        setPaused(!paused);
    }

    public synchronized void onNoFace(long timestampMs) {
        // Acts only on the visible-to-missing transition, so a run of empty frames publishes
        // status once.
        if (!status.faceVisible) {
            return;
        }
        status.faceVisible = false;
        status.frontal = false;
        status.eyesClosed = false;
        resetGestures();
        eyesClosed = false;
        blinkArmed = false;
        closedFrames = 0;
        openFrames = 0;
        neutralReady = false;
        publishStatus();
    }

    public synchronized void onFace(Face face, int width, int height, long timestampMs) {
        float rawYaw = face.getHeadEulerAngleY();
        float rawPitch = face.getHeadEulerAngleX();
        // The first frame assumes a 30 fps interval; later frames use the gap between timestamps
        // in seconds.
        double dt = lastFrameAt == 0 ? 1.0 / 30.0 : (timestampMs - lastFrameAt) / 1000.0;
        lastFrameAt = timestampMs;
        if (lastNeutralUpdateAt == 0) {
            lastNeutralUpdateAt = timestampMs;
        }

        float yaw = (float) yawFilter.filter(rawYaw, dt);
        float pitch = (float) pitchFilter.filter(rawPitch, dt);
        updateEyeMid(face, width, height);

        // Both tests use absolute filtered angles: the tighter frontal limits gate neutral
        // capture, and once neutral exists the wider yaw and pitch ranges decide whether the face
        // counts as frontal.
        boolean frontalStrict = Math.abs(yaw) <= config.frontalYawLimitDeg
                && Math.abs(pitch) <= config.frontalPitchLimitDeg;
        boolean frontalSoft = Math.abs(yaw) <= config.yawRangeDeg()
                && Math.abs(pitch) <= config.pitchRangeDeg();

        status.faceVisible = true;
        status.frontal = neutralReady ? frontalSoft : frontalStrict;
        status.yaw = yaw;
        status.pitch = pitch;
        status.paused = paused;

        if (!neutralReady) {
            if (!frontalStrict) {
                publishStatus();
                return;
            }
            neutralYaw = yaw;
            neutralPitch = pitch;
            neutralEyeX = eyeX;
            neutralEyeY = eyeY;
            neutralReady = true;
            status.frontal = frontalSoft;
            lastYawForMotion = yaw;
            lastPitchForMotion = pitch;
            lastHeadMoveAt = timestampMs;
        }

        float dyaw = yaw - neutralYaw;
        float dpitch = pitch - neutralPitch;
        float deyeX = eyeX - neutralEyeX;
        float deyeY = eyeY - neutralEyeY;
        // Pitch is negated by default, so a pitch 10° above neutral gives directionalPitch -10,
        // which means scroll direction -1 and a cursor above centre.
        float directionalYaw = config.invertYaw ? -dyaw : dyaw;
        float directionalPitch = config.invertPitch ? dpitch : -dpitch;

        currentYaw = yaw;
        currentPitch = pitch;
        // The motion anchor moves only when an angle strays more than 0.7° from it, so slow drift
        // also counts once it adds up; updatePendingClick uses lastHeadMoveAt to require a settled
        // head.
        if (Math.abs(yaw - lastYawForMotion) > 0.7f || Math.abs(pitch - lastPitchForMotion) > 0.7f) {
            lastHeadMoveAt = timestampMs;
            lastYawForMotion = yaw;
            lastPitchForMotion = pitch;
        }

        // Blinks are still read while paused so that a double blink can unpause, but
        // updatePendingClick drops single clicks while paused.
        if (!paused) {
            updateCursor(deyeX, deyeY, directionalYaw, directionalPitch);
            updateScroll(directionalPitch, timestampMs);
            updateHeadTurn(directionalYaw, timestampMs);
        }
        updateBlink(face, directionalYaw, directionalPitch, timestampMs);
        updatePendingClick(timestampMs);
        updateNeutral(dyaw, dpitch, deyeX, deyeY, timestampMs, dt);
        publishStatus();
    }

    private void updateEyeMid(Face face, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        FaceLandmark left = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark right = face.getLandmark(FaceLandmark.RIGHT_EYE);
        if (left != null && right != null) {
            PointF l = left.getPosition();
            PointF r = right.getPosition();
            eyeX = ((l.x + r.x) * 0.5f) / width;
            eyeY = ((l.y + r.y) * 0.5f) / height;
        } else {
            // Estimate eye line from the face box when landmarks are missing
            Rect box = face.getBoundingBox();
            eyeX = box.centerX() / (float) width;
            eyeY = (box.top + box.height() * 0.38f) / (float) height;
        }
        eyeX = clamp01(eyeX);
        eyeY = clamp01(eyeY);
    }

    /**
     * Example with eyeWeight 0.5, eyeTravelX 0.1, yaw range 20°, deadzone 2°, deyeX -0.02 and yaw
     * 10: eye 0.2 and head 0.5 give raw 0.35, the deadzone leaves 0.25, the curve gives about
     * 0.154, and cursorX comes out at about 0.577.
     */
    private void updateCursor(float deyeX, float deyeY, float yaw, float pitch) {
        // Eye x is negated by default, the opposite of head yaw, so that both push the cursor the
        // same way.
        float eyeNormX = -deyeX;
        if (config.invertYaw) {
            eyeNormX = -eyeNormX;
        }
        float eyeNormY = config.invertPitch ? -deyeY : deyeY;
        eyeNormX /= Math.max(0.01f, config.eyeTravelX);
        eyeNormY /= Math.max(0.01f, config.eyeTravelY);

        float headNormX = yaw / Math.max(1f, config.yawRangeDeg());
        float headNormY = pitch / Math.max(1f, config.pitchRangeDeg());
        float eyeWeight = Math.max(0f, Math.min(1f, config.eyeWeight));
        float headWeight = 1f - eyeWeight;
        float deadzoneNormX = config.deadzoneDeg / Math.max(1f, config.yawRangeDeg());
        float deadzoneNormY = config.deadzoneDeg / Math.max(1f, config.pitchRangeDeg());

        float rawX = eyeNormX * eyeWeight + headNormX * headWeight;
        float rawY = eyeNormY * eyeWeight + headNormY * headWeight;
        rawX = curve(applyDeadzone(rawX, deadzoneNormX));
        rawY = curve(applyDeadzone(rawY, deadzoneNormY));

        cursorX = clamp01(0.5f + rawX * 0.5f);
        cursorY = clamp01(0.5f + rawY * 0.5f);
        // Keeps the cursor at least 2% away from every edge.
        cursorX = Math.max(0.02f, Math.min(0.98f, cursorX));
        cursorY = Math.max(0.02f, Math.min(0.98f, cursorY));
        status.cursorX = cursorX;
        status.cursorY = cursorY;
        listener.onCursor(cursorX, cursorY);
    }

    private void updateBlink(Face face, float yaw, float pitch, long timestampMs) {
        Float left = face.getLeftEyeOpenProbability();
        Float right = face.getRightEyeOpenProbability();
        // If either probability is missing, the frame counts neither as open nor as closed.
        if (left == null || right == null) {
            return;
        }
        boolean effectiveClosed = left < config.eyeClosedProbability
                && right < config.eyeClosedProbability;
        status.eyesClosed = effectiveClosed;
        if (effectiveClosed) {
            if (!eyesClosed) {
                eyesClosed = true;
                closedFrames = 0;
                blinkCandidate = blinkArmed;
            }
            closedFrames++;
            openFrames = 0;
            return;
        }
        openFrames++;
        if (openFrames >= 2) {
            blinkArmed = true;
        }
        if (!eyesClosed) {
            return;
        }

        eyesClosed = false;
        int blinkFrames = closedFrames;
        closedFrames = 0;
        if (!blinkCandidate) {
            return;
        }
        blinkCandidate = false;
        blinkArmed = false;
        openFrames = 0;
        // Length is measured in frames, not time; a blink made while turned more than 24° yaw or
        // 20° pitch from neutral, or inside the refractory period, is discarded.
        if (blinkFrames < config.minBlinkFrames || blinkFrames > config.maxBlinkFrames) {
            return;
        }
        if (Math.abs(yaw) > 24f || Math.abs(pitch) > 20f) {
            return;
        }
        if (timestampMs - lastBlinkAt < config.blinkRefractoryMs) {
            return;
        }
        lastBlinkAt = timestampMs;
        blinkCount++;
        status.blinkCount = blinkCount;
        // The first accepted blink starts a pending click. A second blink before that click is
        // consumed becomes a double blink that toggles pause, and resetGestures in setPaused then
        // clears all blink state.
        if (pendingClickAt > 0 && timestampMs - pendingClickAt <= config.doubleBlinkWindowMs) {
            pendingClickAt = 0;
            listener.onDoubleBlink();
            togglePause();
        } else {
            pendingClickAt = timestampMs;
        }
    }

    private void updatePendingClick(long timestampMs) {
        // The pending click is cleared whether or not it fires, so a blocked click is dropped
        // rather than retried; clicks are also kept at least 500 ms apart.
        if (pendingClickAt <= 0 || timestampMs - pendingClickAt < config.clickDelayMs) {
            return;
        }
        boolean safe = !paused
                && scrollDirection == 0
                && !turnLatched
                && timestampMs - lastHeadMoveAt >= config.headSettleBeforeClickMs
                && timestampMs - lastClickEmitAt >= 500;
        pendingClickAt = 0;
        if (!safe) {
            return;
        }
        lastClickEmitAt = timestampMs;
        listener.onClick(cursorX, cursorY);
    }

    /**
     * Hysteresis: scrolling starts at scrollThresholdDeg and continues until pitch falls below
     * scrollReleaseDeg. With a 400 ms hold and 250 ms repeat, holding -15° emits -1 at 400 ms and
     * then every 250 ms. Tilting past the threshold the other way restarts the hold.
     */
    private void updateScroll(float pitch, long timestampMs) {
        float absPitch = Math.abs(pitch);
        if (scrollDirection != 0 && absPitch < config.scrollReleaseDeg) {
            scrollDirection = 0;
            scrollStartAt = 0;
            lastScrollEmitAt = 0;
            return;
        }
        int direction = pitch > 0 ? 1 : -1;
        if (absPitch < config.scrollThresholdDeg && direction != scrollDirection) {
            scrollDirection = 0;
            scrollStartAt = 0;
            lastScrollEmitAt = 0;
            return;
        }
        if (direction != scrollDirection) {
            scrollDirection = direction;
            scrollStartAt = timestampMs;
            lastScrollEmitAt = 0;
            return;
        }
        if (timestampMs - scrollStartAt < config.scrollHoldMs) {
            return;
        }
        if (lastScrollEmitAt != 0 && timestampMs - lastScrollEmitAt < config.scrollRepeatMs) {
            return;
        }
        lastScrollEmitAt = timestampMs;
        lastGestureAt = timestampMs;
        listener.onScroll(direction);
    }

    /**
     * The first frame past the threshold only records the start time. After turnHoldMs the turn
     * fires once, with negative yaw meaning onBack, and it stays latched until yaw drops below
     * turnReleaseDeg.
     */
    private void updateHeadTurn(float yaw, long timestampMs) {
        if (turnLatched) {
            if (Math.abs(yaw) < config.turnReleaseDeg) {
                turnLatched = false;
                turnStartAt = 0;
            }
            return;
        }
        if (Math.abs(yaw) < config.turnThresholdDeg) {
            turnStartAt = 0;
            return;
        }
        if (turnStartAt == 0) {
            turnStartAt = timestampMs;
            return;
        }
        if (timestampMs - turnStartAt < config.turnHoldMs) {
            return;
        }
        if (timestampMs - turnEmittedAt < config.turnRefractoryMs) {
            return;
        }
        turnLatched = true;
        turnEmittedAt = timestampMs;
        lastGestureAt = timestampMs;
        if (yaw < 0) {
            listener.onBack();
        } else {
            listener.onForward();
        }
    }

    /**
     * The neutral pose drifts toward the current pose only while unpaused, frontal and near
     * neutral, and not within neutralAdaptDelayMs of a scroll or turn; clicks do not set
     * lastGestureAt. With a rate of 0.5 and dt of 0.033 s, alpha is about 0.0165, so each frame
     * closes about 1.65% of the gap.
     */
    private void updateNeutral(float dyaw, float dpitch, float deyeX, float deyeY, long timestampMs, double dt) {
        if (paused || !neutralReady || !status.frontal) {
            return;
        }
        if (Math.abs(dyaw) > config.neutralAdaptWindowDeg
                || Math.abs(dpitch) > config.neutralAdaptWindowDeg
                || Math.abs(deyeX) > config.eyeTravelX * 0.35f
                || Math.abs(deyeY) > config.eyeTravelY * 0.35f) {
            return;
        }
        if (timestampMs - lastGestureAt < config.neutralAdaptDelayMs) {
            return;
        }
        double alpha = 1.0 - Math.exp(-config.neutralAdaptRate * Math.max(0.001, dt));
        neutralYaw += (currentYaw - neutralYaw) * (float) alpha;
        neutralPitch += (currentPitch - neutralPitch) * (float) alpha;
        neutralEyeX += (eyeX - neutralEyeX) * (float) alpha;
        neutralEyeY += (eyeY - neutralEyeY) * (float) alpha;
    }

    /**
     * Neutral pose and cursor are left alone; callers reset those themselves.
     */
    private void resetGestures() {
        pendingClickAt = 0;
        scrollDirection = 0;
        scrollStartAt = 0;
        lastScrollEmitAt = 0;
        turnLatched = false;
        turnStartAt = 0;
        eyesClosed = false;
        blinkCandidate = false;
        blinkArmed = false;
        closedFrames = 0;
        openFrames = 0;
    }

    private void publishStatus() {
        status.paused = paused;
        listener.onStatus(status);
    }

    /**
     * Subtracting the deadzone makes the output grow from zero at the deadzone edge instead of
     * jumping, so 0.35 with a deadzone of 0.1 gives 0.25.
     */
    private static float applyDeadzone(float value, float normalizedDeadzone) {
        if (Math.abs(value) <= normalizedDeadzone) {
            return 0f;
        }
        return value - Math.signum(value) * normalizedDeadzone;
    }

    /**
     * The input is clamped to -1..1 and raised to the power 1.35, which damps small movements
     * while ±1 stays unchanged; 0.5 becomes about 0.39.
     */
    private static float curve(float value) {
        value = Math.max(-1f, Math.min(1f, value));
        return (float) (Math.signum(value) * Math.pow(Math.abs(value), 1.35));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
