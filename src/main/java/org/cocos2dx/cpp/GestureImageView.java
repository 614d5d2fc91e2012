/*
 * Shows one bitmap through an image matrix, with the page fitted to the view, pinch zoom and
 * one-finger drag. setImageBitmap and onSizeChanged both rebuild the fit scale. A pinch scales
 * around its focus, clamped between the fit scale and KMaxScale times it. A one-finger move
 * translates the page. Every change ends in keepInView, which centres a page smaller than the
 * view, closes any gap at an edge and pushes the matrix to the view. The matrix field is the only
 * transform state, and getCurrentScale reads the zoom back from it.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

//显示pdf页面：整页适配居中，双指缩放，单指拖动
public class GestureImageView extends ImageView {

	static float KMaxScale = 4.0f;
	Matrix matrix = new Matrix();
	//整页适配视图时的缩放
	float fitScale = 1.0f;
	float lastX, lastY;
	ScaleGestureDetector scaleDetector;

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				//缩放限制在适配大小与其KMaxScale倍之间
				float curScale = getCurrentScale();
				// The factor is clamped so curScale * factor stays within fitScale and fitScale *
				// KMaxScale. For example, with fit 0.5, current 1.9 and detector 1.2, the factor
				// is min(1.2, 2/1.9 ≈ 1.05) ≈ 1.05, so the zoom stops at 2.0.
				float factor = Math.max(fitScale / curScale, Math.min(detector.getScaleFactor(), fitScale * KMaxScale / curScale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Only uniform scaling and translation are ever applied to the matrix, so the X scale is
		// the page's zoom.
		return values[Matrix.MSCALE_X];
	}

	//整页适配视图并居中
	private void fitToView() {
		Drawable drawable = getDrawable();
		// Skipped until both a drawable and a laid-out size exist. setImageBitmap and
		// onSizeChanged each retry, so whichever of them comes last fits the page.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		keepInView();
	}

	//页面不离开视图，小于视图时居中
	private void keepInView() {
		// Callers reach this only with a drawable set: fitToView checks for it, and touch handling
		// returns early without one.
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		matrix.postTranslate(offsetInView(rect.left, rect.right, getWidth()), offsetInView(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float offsetInView(float start, float end, int size) {
		if (end - start <= size) {
			// Moves the page's centre to size/2. For example, a span of 100..300 in a view of 600
			// gives (600 - 300 - 100) / 2 = 100, so the span becomes 200..400.
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		int index = 0;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			//单指拖动
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			//抬起一指后以留下的手指为准
			index = event.getActionIndex() == 0 ? 1 : 0;
			break;
		default:
			break;
		}
		// Recorded on every event, DOWN included, so the next MOVE measures its delta from a
		// finger still on screen. After POINTER_UP the index picks the other pointer, so the page
		// does not jump.
		lastX = event.getX(index);
		lastY = event.getY(index);
		return true;
	}
}
