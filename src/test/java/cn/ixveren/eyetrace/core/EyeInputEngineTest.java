/*
 * Checks the gesture rules of EyeInputEngine by feeding it synthetic faces on a simulated clock
 * and recording what its listener hears. Each frame advances the clock by 33 ms. Event names go
 * into a list in order, and the latest Status and cursor position are kept for the assertions. The
 * rules covered are neutral capture, cursor deadzone and inversion, blink timing, clicks,
 * double-blink pause, scrolling, turns and neutral drift.
 */
package cn.ixveren.eyetrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.Faces;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The gesture rules of EyeInputEngine, fed measured faces at 30 frames a second. */
public class EyeInputEngineTest {
    private final List<String> events = new ArrayList<>();
    /**
     * A one-element array so the anonymous listener can replace the latest status.
     */
    private final EyeInputEngine.Status[] last = new EyeInputEngine.Status[1];
    private float cursorX = 0.5f;
    private float cursorY = 0.5f;
    private int cursorMoves;
    private final GestureConfig config = new GestureConfig();
    private final EyeInputEngine engine = new EyeInputEngine(config, new EyeInputEngine.Listener() {
        @Override public void onCursor(float x, float y) { cursorX = x; cursorY = y; cursorMoves++; }
        @Override public void onClick(float x, float y) { events.add("click"); }
        @Override public void onBack() { events.add("back"); }
        @Override public void onForward() { events.add("forward"); }
        @Override public void onScroll(int direction) { events.add("scroll" + direction); }
        @Override public void onStatus(EyeInputEngine.Status status) { last[0] = status; }
        @Override public void onPauseToggled(boolean paused) { events.add(paused ? "pause" : "resume"); }
        @Override public void onDoubleBlink() { events.add("double"); }
    });
    /**
     * The clock starts at 100 000 ms and moves 33 ms per frame; all timing below is measured in
     * these frames.
     */
    private long now = 100_000;

    private void feed(float yaw, float pitch, boolean open, int frames) {
        // One face is built per call and reused for every frame. The eyes sit at (50, 43) in a 100
        // x 100 image, with both open probabilities set to 1 or 0.
        Face face = Faces.face(yaw, pitch, 50, 43, open);
        for (int i = 0; i < frames; i++) {
            engine.onFace(face, 100, 100, now);
            now += 33;
        }
    }

    private void ahead(int frames) {
        feed(0, 0, true, frames);
    }

    private void blink() {
        // A blink is one closed frame of 33 ms followed by one open frame.
        feed(0, 0, false, 1);
        ahead(1);
    }

    @Test
    public void theNeutralIsTakenOnlyFromAFrontalFrame() {
        // While the head is turned 20°, nothing sets the neutral: the blink is not counted and the
        // cursor never moves.
        feed(20, 0, true, 3);
        feed(20, 0, false, 1);
        feed(20, 0, true, 3);
        assertFalse(last[0].frontal);
        assertEquals(0, last[0].blinkCount);
        assertEquals(0, cursorMoves);
        feed(0, 0, true, 20);
        assertTrue(last[0].frontal);
        assertTrue(cursorMoves > 0);
    }

    @Test
    public void theCursorHasADeadzoneAndFollowsTheInvertSettings() {
        ahead(3);
        // A 1° yaw stays inside the deadzone, so the cursor stays exactly at the centre.
        feed(1, 0, true, 10);
        assertEquals(0.5f, cursorX, 0f);
        feed(12, -14, true, 20);
        float right = cursorX;
        assertTrue(right > 0.52f);
        assertTrue(cursorY > 0.54f);
        config.invertYaw = true;
        config.invertPitch = true;
        // With both axes inverted, the same pose mirrors the cursor about 0.5: x becomes 1 −
        // right.
        feed(12, -14, true, 2);
        assertEquals(1f - right, cursorX, 0.001f);
        assertTrue(cursorY < 0.46f);
    }

    @Test
    public void blinksCountOnlyWithinTheirLengthAndRefractoryTime() {
        ahead(3);
        // Eyes closed for 11 frames is 363 ms, too long to count as a blink.
        feed(0, 0, false, 11);
        ahead(3);
        assertEquals("closed too long", 0, last[0].blinkCount);
        blink();
        assertEquals(1, last[0].blinkCount);
        ahead(2);
        // This closure starts 132 ms after the previous one, inside the refractory time.
        blink();
        assertEquals("inside the refractory time", 1, last[0].blinkCount);
    }

    @Test
    public void aClickWaitsForTheDelayAndASettledHead() {
        ahead(3);
        blink();
        // The reopening frame is followed here by frames up to 330 ms later, then up to 429 ms
        // later, so the click comes after the first wait and by the second.
        ahead(10);
        assertTrue(events.isEmpty());
        ahead(3);
        assertEquals(List.of("click"), events);

        ahead(20);
        blink();
        // Yaw climbs 1° per frame through the click delay, so the head never settles.
        for (int yaw = 0; yaw < 14; yaw++) feed(yaw, 0, true, 1);
        assertEquals("a moving head drops the click", List.of("click"), events);
    }

    @Test
    public void aDoubleBlinkTogglesPauseInsteadOfClicking() {
        ahead(3);
        blink();
        ahead(6);
        // A second blink six frames after the first makes a double blink, which toggles pause in
        // place of the click.
        blink();
        ahead(20);
        assertEquals(List.of("double", "pause"), events);
        assertTrue(engine.isPaused());
        // Pitching down for 40 frames produces no scroll while paused.
        feed(0, -25, true, 40);
        assertEquals("paused: no gestures", 2, events.size());
        ahead(20);
        blink();
        ahead(6);
        blink();
        assertEquals(List.of("double", "pause", "double", "resume"), events);
        assertEquals(0.5f, cursorX, 0f);
    }

    @Test
    public void scrollingWaitsForTheHoldRepeatsAndStopsWhenReleased() {
        ahead(3);
        // After 20 frames (660 ms) of pitch −20 there is still no scroll; by 30 frames one scroll
        // of direction 1 fires, and 13 more frames repeat it.
        feed(0, -20, true, 20);
        assertTrue(events.isEmpty());
        feed(0, -20, true, 10);
        assertEquals(List.of("scroll1"), events);
        feed(0, -20, true, 13);
        assertEquals(List.of("scroll1", "scroll1"), events);
        // −12° is still past the release angle, so scrolling goes on.
        feed(0, -12, true, 13);
        assertEquals("held above the release angle", 3, events.size());
        ahead(30);
        assertEquals(3, events.size());
        // Raised pitch scrolls the other way, direction −1.
        feed(0, 20, true, 30);
        assertEquals("scroll-1", events.get(3));
    }

    @Test
    public void aTurnFiresOnceWhileHeldAndRestsForTheRefractoryTime() {
        ahead(3);
        // Holding the turn for 40 frames fires back only once.
        feed(-30, 0, true, 40);
        assertEquals(List.of("back"), events);
        ahead(10);
        // Ten neutral frames release the turn, so holding it again fires back a second time.
        feed(-30, 0, true, 15);
        assertEquals(List.of("back", "back"), events);
        ahead(5);
        // The opposite turn after 5 neutral frames is held off by the refractory time until the
        // further 12 frames.
        feed(30, 0, true, 16);
        assertEquals("inside the refractory time", 2, events.size());
        feed(30, 0, true, 12);
        assertEquals(List.of("back", "back", "forward"), events);
    }

    @Test
    public void theNeutralFollowsASmallLastingOffset() {
        ahead(3);
        feed(4, 0, true, 10);
        float before = cursorX;
        // 600 frames is about 20 s; the neutral drifts toward the 4° offset, so the cursor creeps
        // back toward the centre.
        feed(4, 0, true, 600);
        assertTrue(before > 0.5f);
        assertTrue(cursorX < before);
    }
}
