/*
 * A FrameLayout that zooms and pans its first child by setting scale and translation, with no
 * relayout. Every touch event goes to both a scale detector and a double-tap detector. Intercept
 * takes over multi-finger gestures and horizontal drags while zoomed, and onTouchEvent then
 * applies the pan. aturSkala and terapkan share the skala and geser state, keeping scale within 1
 * to MAKS and the pan within bounds that keep the frame covered.
 */
package id.go.velralor.serentak;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pinch-to-zoom, ketuk ganda, dan geser untuk anak tunggal.
 */
final class ZoomFrame extends FrameLayout {

    private static final float MAKS = 4f;

    private final ScaleGestureDetector cubit;
    private final GestureDetector ketuk;
    /**
     * The system touch slop in pixels; a drag must move farther than this before it counts as
     * panning.
     */
    private final int ambang;

    private float skala = 1f;
    private float geserX, geserY;
    /**
     * The last pointer position. It is reset after every applied move, so each pan step adds only
     * the latest delta.
     */
    private float awalX, awalY;
    private boolean menggeser;

    ZoomFrame(Context context) {
        super(context);
        ambang = ViewConfiguration.get(context).getScaledTouchSlop();
        cubit = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // Scaling is multiplicative: at 2 with factor 1.5 it becomes 3, and at 3
                        // it would become 4.5 but is clamped to MAKS, 4.
                        aturSkala(skala * d.getScaleFactor());
                        return true;
                    }
                });
        ketuk = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // The 1.05 margin treats almost-unzoomed as unzoomed: near 1 it jumps to
                        // 2.5, otherwise it resets to 1.
                        aturSkala(skala > 1.05f ? 1f : 2.5f);
                        return true;
                    }
                });
    }

    private View anak() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void aturSkala(float nilai) {
        skala = Math.max(1f, Math.min(MAKS, nilai));
        // Returning to 1 also clears the pan, so the next zoom starts centred.
        if (skala == 1f) {
            geserX = 0;
            geserY = 0;
        }
        terapkan();
    }

    private void terapkan() {
        View view = anak();
        if (view == null) return;
        // Geser dibatasi agar anak yang diperbesar tetap menutupi bingkai.
        float batasX = (skala - 1f) * getWidth() / 2f;
        float batasY = (skala - 1f) * getHeight() / 2f;
        geserX = Math.max(-batasX, Math.min(batasX, geserX));
        geserY = Math.max(-batasY, Math.min(batasY, geserY));

        view.setPivotX(getWidth() / 2f);
        view.setPivotY(getHeight() / 2f);
        view.setScaleX(skala);
        view.setScaleY(skala);
        view.setTranslationX(geserX);
        view.setTranslationY(geserY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        cubit.onTouchEvent(e);
        ketuk.onTouchEvent(e);
        // Two or more fingers are always taken from the child, so a pinch reaches the detectors
        // here.
        if (e.getPointerCount() > 1) return true;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                awalX = e.getX();
                awalY = e.getY();
                menggeser = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // The drag is claimed only while zoomed, past the slop, and more horizontal than
                // vertical; other drags stay with the child.
                if (skala > 1f
                        && Math.abs(e.getX() - awalX) > ambang
                        && Math.abs(e.getX() - awalX) > Math.abs(e.getY() - awalY)) {
                    menggeser = true;
                    // The anchor is reset where the drag is claimed, so the first pan delta does
                    // not jump by the slop distance.
                    awalX = e.getX();
                    awalY = e.getY();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        cubit.onTouchEvent(e);
        ketuk.onTouchEvent(e);

        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Panning also runs when zoomed without menggeser, covering moves that reach this
            // method without passing the intercept check.
            if (e.getPointerCount() == 1 && (menggeser || skala > 1f)) {
                geserX += e.getX() - awalX;
                geserY += e.getY() - awalY;
                awalX = e.getX();
                awalY = e.getY();
                terapkan();
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            awalX = e.getX();
            awalY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The finger that stays becomes the anchor, so the pan goes on from where it is.
            int tetap = e.getActionIndex() == 0 ? 1 : 0;
            awalX = e.getX(tetap);
            awalY = e.getY(tetap);
        }
        // Always consuming keeps this view receiving the rest of the gesture, which the detectors
        // need.
        return true;
    }
}
