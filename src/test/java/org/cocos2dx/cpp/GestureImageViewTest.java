/*
 * Drives GestureImageView with synthetic touch events inside a real AppActivity that has a
 * one-page pdf open. page() maps the 200x300 page rectangle through the view's image matrix to
 * find where it is drawn. touch builds multi-pointer MotionEvents, and pinch spreads or closes two
 * fingers over ten moves so ScaleGestureDetector reports scaling. The single test checks the
 * centred fit, growth and the upper bound of zoom, and that a drag stops at the page edge.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureImageViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    GestureImageView view;
    long time = 0;

    //页面在视图中的位置
    RectF page() {
        // 200x300 matches makePdf's page size, which the reader renders one to one.
        RectF rect = new RectF(0, 0, 200, 300);
        view.getImageMatrix().mapRect(rect);
        return rect;
    }

    //按 x,y 坐标对发出多指触摸事件
    void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event is 10 ms after the last, so the stream stays ordered in time for the
        // detector.
        time += 10;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    void pinch(float cx, float cy, float fromHalf, float toHalf) {
        touch(MotionEvent.ACTION_DOWN, cx - fromHalf, cy);
        // The second finger goes down as pointer index 1, encoded in the action bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - fromHalf, cy, cx + fromHalf, cy);
        for (int step = 1; step <= 10; step++) {
            float half = fromHalf + (toHalf - fromHalf) * step / 10;
            touch(MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy);
        }
        // Lifting index 1 leaves pointer 0, whose position the view keeps for the next drag.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - toHalf, cy, cx + toHalf, cy);
        touch(MotionEvent.ACTION_UP, cx - toHalf, cy);
    }

    @Test
    public void pageFitsThenPinchZoomsWithinBoundAndDragStopsAtEdge() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivityTest.open(activity, AppActivityTest.makePdf(tmp.newFile("g.pdf"), 1), "100", "g.pdf");
        view = activity.pdfImageView;
        int width = view.getWidth();
        int height = view.getHeight();
        assertTrue(width > 0 && height > 0);
        //整页适配并居中
        RectF fitted = page();
        float fit = Math.min(width / 200f, height / 300f);
        assertEquals(200 * fit, fitted.width(), 0.5);
        assertEquals(300 * fit, fitted.height(), 0.5);
        assertEquals(width - fitted.right, fitted.left, 0.5);
        assertEquals(height - fitted.bottom, fitted.top, 0.5);

        pinch(width / 2f, height / 2f, 100, 150);
        // Going from 100 to 150 half-width asks for about 1.5x, so more than 1.2x shows the zoom
        // was applied.
        assertTrue(page().width() > fitted.width() * 1.2);
        for (int i = 0; i < 6; i++) {
            pinch(width / 2f, height / 2f, 90, 160);
        }
        // Six pinches of 160/90 ≈ 1.78x each ask for far more than 4x, so the width ends exactly
        // at the fitted width times KMaxScale.
        assertEquals(fitted.width() * GestureImageView.KMaxScale, page().width(), 0.5);
        assertTrue(page().left < 0);

        //向右拖到底，页面左边停在视图左边
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        // The first move drags 90 px. The second drags 4900 px, far past the margin, so keepInView
        // pins the left edge at 0.
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 5000, 100);
        touch(MotionEvent.ACTION_UP, 5000, 100);
        assertEquals(0, page().left, 0.5);
        // Dragging changes only the translation, never the zoom.
        assertEquals(fitted.width() * GestureImageView.KMaxScale, page().width(), 0.5);
    }
}
