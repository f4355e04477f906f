package com.telvodor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad: finger strokes are drawn into one Path. getSignature gives the drawing as a PNG
 * in Base64 with line breaks, which sConvertBadChars turns into "~" in the trans row (the LMR
 * screen finds a captured signature by that "~").
 */
public class Signature extends View {
	private static final float STROKE_WIDTH = 5f;

	private Path mPath = new Path();
	private final Paint mPaint = new Paint();
	private boolean bLines = false;

	public Signature(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(STROKE_WIDTH);
	}

	public void setPath(Path aPath) {
		mPath = aPath;
		bLines = !aPath.isEmpty();
		invalidate();
	}

	public Path getPath() {
		return mPath;
	}

	public void clear() {
		mPath.reset();
		bLines = false;
		invalidate();
	}

	public boolean hasLines() {
		return bLines;
	}

	/**
	 * The view's size is used; before the view is laid out, the size of the strokes.
	 */
	public String getSignature() {
		int iWidth = getWidth();
		int iHeight = getHeight();

		if (iWidth == 0 || iHeight == 0) {
			RectF bounds = new RectF();
			mPath.computeBounds(bounds, true);
			iWidth = (int) (bounds.right + STROKE_WIDTH) + 1;
			iHeight = (int) (bounds.bottom + STROKE_WIDTH) + 1;
		}

		Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(mPath, mPaint);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();

		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the stroke.
			getParent().requestDisallowInterceptTouchEvent(true);
			mPath.moveTo(x, y);
			// A tap without a move still leaves a dot.
			mPath.lineTo(x + 0.1f, y);
			bLines = true;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			for (int i = 0; i < event.getHistorySize(); i++) {
				mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			mPath.lineTo(x, y);
			break;
		default:
			return false;
		}

		invalidate();
		return true;
	}
}
