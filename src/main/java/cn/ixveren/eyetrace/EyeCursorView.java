/*
 * Draws the gaze cursor as a filled dot inside a stroked ring, with every size taken as a fraction
 * of the view's smaller side. Two short effects are animated on top: a fading ring that grows
 * outward after pulseClick, and a pair of direction arrows for a short window after
 * setScrollDirection. The setters only mark the view dirty when state changes. onDraw reads the
 * clock each frame and keeps requesting animation frames until the pulse or arrow window ends. The
 * paused and tracking flags change colors, dash the ring when tracking is lost and add a two-bar
 * pause mark.
 */
package cn.ixveren.eyetrace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

/**
 * 眼控光标。描边环 + 中心圆点表示视线位置，
 * 点击时扩散脉冲，滚动时在上下显示方向箭头。
 */
public class EyeCursorView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // 中心圆点
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);    // 外环
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // 点击脉冲
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // 滚动箭头
    private final Path arrowPath = new Path();

    private boolean paused;
    private boolean tracking = true;
    private int scrollDirection; // -1 上滚 1 下滚 0 无
    /**
     * -1 means no pulse is running; onDraw sets it back to -1 once 320 ms have passed.
     */
    private long pulseStart = -1;
    /**
     * Uptime deadline for showing the scroll arrows. scrollDirection itself is never cleared; it
     * just stops being drawn once this time passes.
     */
    private long scrollUntil;

    private final DashPathEffect dashedEffect;

    public EyeCursorView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStyle(Paint.Style.FILL);
        float d = getResources().getDisplayMetrics().density;
        // Dashes of 5 dp on and 4 dp off, scaled by density so the pattern looks the same across
        // screens.
        dashedEffect = new DashPathEffect(new float[]{5 * d, 4 * d}, 0);
        setContentDescription("眼控光标");
    }

    public void setPaused(boolean value) {
        if (paused != value) {
            paused = value;
            invalidate();
        }
    }

    public void setTracking(boolean value) {
        if (tracking != value) {
            tracking = value;
            invalidate();
        }
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
        // Arrows stay for 360 ms after each scroll, and a new call restarts that window.
        scrollUntil = SystemClock.uptimeMillis() + 360;
        invalidate();
    }

    public void pulseClick() {
        pulseStart = SystemClock.uptimeMillis();
        // Requests the first animation frame; onDraw keeps posting frames while the pulse lasts.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // r is the smaller side, not a radius, and every size is a fraction of it. For example, a
        // 154 px view gives a dot radius of about 32 px and a ring radius of about 51 px.
        float r = Math.min(getWidth(), getHeight());
        if (r <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();

        float dotR = r * 0.21f;
        float ringR = r * 0.33f;

        // 中心圆点：未跟踪人脸半透明红色，暂停黄色
        int fill = Color.parseColor(paused ? "#FFB020" : "#FF3B30");
        // Lost tracking overrides both colors with a translucent red, even while paused.
        if (!tracking) fill = Color.argb(150, 255, 59, 48);
        dotPaint.setColor(fill);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, dotR, dotPaint);

        // 圆点内高光
        dotPaint.setColor(Color.argb(70, 255, 255, 255));
        // Small highlight set up and to the left of center, about a third of the dot's radius.
        canvas.drawCircle(cx - dotR * 0.28f, cy - dotR * 0.30f, dotR * 0.36f, dotPaint);

        // 外描边环
        ringPaint.setStrokeWidth(r * 0.035f);
        if (tracking) {
            ringPaint.setColor(Color.argb(paused ? 180 : 230, 255, 255, 255));
            ringPaint.setPathEffect(null);
        } else {
            ringPaint.setColor(Color.argb(120, 200, 200, 200));
            ringPaint.setPathEffect(dashedEffect);
        }
        canvas.drawCircle(cx, cy, ringR, ringPaint);
        // Cleared after drawing so the shared paint holds no dash between frames.
        ringPaint.setPathEffect(null);

        // 暂停标记：中心竖线（暂停符号 ||）
        if (paused) {
            // Bars sit on either side of center, 0.045 r wide and 0.18 r tall, with 0.06 r from
            // center to each inner edge; the last pass paints them white.
            float bar = r * 0.045f;
            float gap = r * 0.06f;
            float barH = r * 0.18f;
            canvas.drawRect(cx - gap - bar, cy - barH / 2, cx - gap, cy + barH / 2, dotPaint);
            canvas.drawRect(cx + gap, cy - barH / 2, cx + gap + bar, cy + barH / 2, dotPaint);
            dotPaint.setColor(Color.WHITE);
            canvas.drawRect(cx - gap - bar, cy - barH / 2, cx - gap, cy + barH / 2, dotPaint);
            canvas.drawRect(cx + gap, cy - barH / 2, cx + gap + bar, cy + barH / 2, dotPaint);
        }

        // 点击脉冲扩散环
        if (pulseStart > 0) {
            // t runs from 0 to 1 over 320 ms; alpha falls from 200 to 0 while the radius grows by
            // up to 0.25 r. For example, at 160 ms t is 0.5, alpha is 100 and the radius is ringR
            // + 0.125 r.
            float t = (now - pulseStart) / 320f;
            if (t >= 1f) {
                pulseStart = -1;
            } else {
                pulsePaint.setColor(Color.argb((int) ((1f - t) * 200), 255, 59, 48));
                pulsePaint.setStrokeWidth(r * 0.03f);
                canvas.drawCircle(cx, cy, ringR + t * r * 0.25f, pulsePaint);
                postInvalidateOnAnimation();
            }
        }

        // 上下滚动箭头
        if (scrollDirection != 0 && now < scrollUntil) {
            // Both arrows, above and below the ring, point the same way. A new frame is requested
            // on each draw until scrollUntil passes, and after that none is scheduled.
            arrowPaint.setColor(Color.argb(230, 255, 255, 255));
            float ay = ringR + r * 0.12f;
            drawArrow(canvas, cx, cy - ay, scrollDirection, r);
            drawArrow(canvas, cx, cy + ay, scrollDirection, r);
            postInvalidateOnAnimation();
        }
    }

    private void drawArrow(Canvas canvas, float x, float y, int direction, float r) {
        // The tip lies d = direction × s from y, and the base lies 0.55 d on the other side, so
        // direction 1 points down and -1 points up; the base is 1.6 s wide.
        float s = r * 0.09f;
        float d = direction * s;
        arrowPath.reset();
        arrowPath.moveTo(x, y + d);
        arrowPath.lineTo(x - s * 0.8f, y - d * 0.55f);
        arrowPath.lineTo(x + s * 0.8f, y - d * 0.55f);
        arrowPath.close();
        canvas.drawPath(arrowPath, arrowPaint);
    }
}
