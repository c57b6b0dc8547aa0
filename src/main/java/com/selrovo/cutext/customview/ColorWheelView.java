/*
 * Draws and edits a colour in HSV form: a disc whose angle picks hue and whose radius picks
 * saturation, a right half-ring whose angle picks value, and a left half-ring filled with the
 * current colour. onSizeChanged must run before onDraw, because it sets the radii, the cached
 * wheel bitmap, the ring paths and the rotation matrix. Touch events write into the shared
 * hsvColor array and invalidate, and onDraw reads that array to place the marker, the value line
 * and the pointer.
 */
package com.selrovo.cutext.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public final class ColorWheelView extends View {
	
	public ColorWheelView(Context context) {
		super(context);
		this.circlePaint = new Paint();
		this.circlePaint.setStyle(Paint.Style.STROKE);
		this.circlePaint.setStrokeWidth(strokeThin);
		this.circlePaint.setARGB(128, 0, 0, 0);
		this.linePaint = new Paint();
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setStrokeWidth(strokeThin);
		this.pointerPaint = new Paint();
		this.wheelPaint = new Paint();
		this.wheelPaint.setAntiAlias(true);
		this.wheelPaint.setDither(true);
		this.valuePaint = new Paint();
		this.valuePaint.setAntiAlias(true);
		this.valuePaint.setDither(true);
		this.selectedPaint = new Paint();
		this.selectedPaint.setAntiAlias(true);
		this.outerPath = new Path();
		this.innerPath = new Path();
		this.pointerPath = new Path();
		this.outerRect = new RectF();
		this.innerRect = new RectF();
		this.markerRect = new RectF();
	}
	
	private final int strokeThin = 2, strokeThick = 5, textSize = 10;
	private final int pointerCount = 4;
	private int ringGap;
	private int innerRadius, outerRadius, wheelRadius, outerMargin;
	private int pointerGap, pointerWidth;
	/**
	 * Hue in degrees, with saturation and value in 0..1. It starts as white, with no saturation
	 * and full value.
	 */
	private float[] hsvColor = new float[] {
			0, 0, 1
	};
	private Path outerPath, innerPath, pointerPath;
	private RectF outerRect, innerRect, markerRect;
	private Bitmap wheelBitmap;
	private Matrix rotationMatrix;
	private Paint circlePaint, linePaint, pointerPaint, wheelPaint;
	private Paint valuePaint, selectedPaint;
	/**
	 * Converts the current hue, saturation and value to an opaque ARGB int.
	 */
	public final int getColor() {
		return Color.HSVToColor(this.hsvColor);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected final void onDraw(Canvas canvas) {
		int centerY = this.getHeight() / 2;
		int centerX = this.getWidth() / 2;
		canvas.drawBitmap(this.wheelBitmap, centerX - this.wheelRadius, centerY
				- this.wheelRadius, null);
		this.selectedPaint.setColor(Color.HSVToColor(this.hsvColor));
		canvas.drawPath(this.outerPath, this.selectedPaint);
		float[] hsvColor = new float[] {
				this.hsvColor[0], this.hsvColor[1], 1f
		};
		SweepGradient valueGradient = new SweepGradient(centerX, centerY,
				new int[] {
						Color.BLACK, Color.HSVToColor(hsvColor), Color.WHITE
				}, null);
		// Rotating the sweep by 270 degrees moves its start to the top. The right half-ring shows
		// only the first half of the sweep, from black at the top to the full-value colour at the
		// bottom, which matches the value mapping in onTouchEvent.
		valueGradient.setLocalMatrix(this.rotationMatrix);
		this.valuePaint.setShader(valueGradient);
		canvas.drawPath(this.innerPath, this.valuePaint);
		float radian = (float) Math.toRadians(this.hsvColor[0]);
		// Reverses the touch mapping: the angle is the hue minus 180 degrees, and the distance is
		// saturation times wheelRadius. For hue 180 and saturation 1, cos is -1, so the marker
		// sits wheelRadius to the right of centre.
		int cx = centerX
				+ (int) (Math.cos(radian) * this.hsvColor[1] * this.wheelRadius * -1);
		int cy = centerY
				+ (int) (Math.sin(radian) * this.hsvColor[1] * this.wheelRadius * -1);
		float diameter = this.wheelRadius * 0.075f;
		int left = (int) (cx - diameter / 2);
		int top = (int) (cy - diameter / 2);
		this.markerRect.set(left, top, left + diameter, top + diameter);
		canvas.drawOval(this.markerRect, this.circlePaint);
		// The greyscale line has inverted brightness so it stays visible: a value of 0.2 gives a
		// grey of 0.8.
		this.linePaint.setColor(Color.HSVToColor(new float[] {
				0, 0, 1 - this.hsvColor[2]
		}));
		// Value 0 maps to -pi/2 (top), 0.5 to 0 (right) and 1 to pi/2 (bottom).
		double valueAngle = (this.hsvColor[2] - 0.5f) * Math.PI;
		float cos = (float) Math.cos(valueAngle);
		float sin = (float) Math.sin(valueAngle);
		canvas.drawLine(centerX + cos * this.innerRadius, centerY + sin
				* this.innerRadius, centerX + cos * this.outerRadius, centerY + sin
				* this.outerRadius, this.linePaint);
		// A triangle whose tip touches the outer radius at the value angle, with its base
		// pointerWidth further out and pi/96 to either side. It is filled with the current colour,
		// then outlined in black.
		if (this.pointerWidth > 0) {
			cx = this.getWidth() / 2;
			cy = this.getHeight() / 2;
			double angle = (this.hsvColor[2] - 0.5f) * Math.PI;
			double maxangle = angle + Math.PI / 96;
			double minangle = angle - Math.PI / 96;
			double x0 = Math.cos(angle) * this.outerRadius;
			double y0 = Math.sin(angle) * this.outerRadius;
			double x2 = Math.cos(maxangle)
					* (this.outerRadius + this.pointerWidth);
			double y2 = Math.sin(maxangle)
					* (this.outerRadius + this.pointerWidth);
			double x1 = Math.cos(minangle)
					* (this.outerRadius + this.pointerWidth);
			double y1 = Math.sin(minangle)
					* (this.outerRadius + this.pointerWidth);
			this.pointerPath.reset();
			this.pointerPath.moveTo(cx + (float) x0, cy + (float) y0);
			this.pointerPath.lineTo(cx + (float) x2, cy + (float) y2);
			this.pointerPath.lineTo(cx + (float) x1, cy + (float) y1);
			this.pointerPath.lineTo(cx + (float) x0, cy + (float) y0);
			this.pointerPaint.setColor(Color.HSVToColor(this.hsvColor));
			this.pointerPaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(this.pointerPath, this.pointerPaint);
			this.pointerPaint.setStyle(Paint.Style.STROKE);
			this.pointerPaint.setStrokeJoin(Paint.Join.ROUND);
			this.pointerPaint.setColor(Color.BLACK);
			canvas.drawPath(this.pointerPath, this.pointerPaint);
		}
	}
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Forces a square from the smaller offered size, so onSizeChanged can derive every radius
		// from width alone.
		int d = Math.min(width, height);
		this.setMeasuredDimension(d, d);
	}
	@Override
	protected final void onRestoreInstanceState(Parcelable state) {
		if ((state instanceof Bundle)) {
			Bundle b = (Bundle) state;
			// Replaces the array with the saved one and unwraps the super state from the same
			// Bundle that onSaveInstanceState builds.
			this.hsvColor = b.getFloatArray("color");
			super.onRestoreInstanceState(b.getParcelable("super"));
		} else
			super.onRestoreInstanceState(state);
	}
	@Override
	protected final Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putFloatArray("color", this.hsvColor);
		b.putParcelable("super", super.onSaveInstanceState());
		return b;
	}
	@Override
	protected final void onSizeChanged(int width, int height, int oldw, int oldh) {
		int cx = width / 2;
		int cy = height / 2;
		// Sizes are percentages of width. For width 400: ringGap 20, outerMargin 8, pointerWidth
		// 16 and pointerGap 40, so outerRadius is 176, innerRadius 136 and wheelRadius 116, giving
		// a 232-pixel bitmap.
		this.ringGap = width * 5 / 100;
		this.outerMargin = width * 2 / 100;
		this.pointerWidth = width * 4 / 100;
		this.pointerGap = width * 10 / 100;
		this.outerRadius = cx - this.outerMargin - this.pointerWidth;
		this.innerRadius = this.outerRadius - this.pointerGap;
		this.wheelRadius = this.innerRadius - this.ringGap;
		this.outerRect.set(cx - this.outerRadius, cy - this.outerRadius, cx
				+ this.outerRadius, cy + this.outerRadius);
		this.innerRect.set(cx - this.innerRadius, cy - this.innerRadius, cx
				+ this.innerRadius, cy + this.innerRadius);
		// Twelve hue stops 30 degrees apart. They start at 180 so the sweep's zero angle, pointing
		// right, shows hue 180, as the touch formula expects. The last stop repeats the first to
		// close the seam.
		int stops = 12;
		float[] hsv = new float[] {
				0, 1, 1
		};
		int[] stopColors = new int[stops + 1];
		for (int i = 0; i < stops; i++) {
			hsv[0] = (i * (360 / stops) + 180) % 360;
			stopColors[i] = Color.HSVToColor(hsv);
		}
		stopColors[stops] = stopColors[0];
		
		/** Create a wheel bitmap */
		int wheelWidth = this.wheelRadius * 2;
		int wheelHeight = this.wheelRadius * 2;
		Bitmap wheel = Bitmap.createBitmap(wheelWidth, wheelHeight,
				Bitmap.Config.ARGB_8888);
		SweepGradient sweep = new SweepGradient(wheelWidth / 2, wheelHeight / 2,
				stopColors, null);
		// The radial layer over the hue sweep starts at white in the centre, where touches give
		// low saturation.
		RadialGradient radial = new RadialGradient(wheelWidth / 2,
				wheelHeight / 2, this.wheelRadius, Color.WHITE, 16777215,
				Shader.TileMode.CLAMP);
		ComposeShader shader = new ComposeShader(sweep, radial,
				PorterDuff.Mode.SRC_OVER);
		this.wheelPaint.setShader(shader);
		Canvas c = new Canvas(wheel);
		c.drawCircle(wheelWidth / 2, wheelHeight / 2, this.wheelRadius,
				this.wheelPaint);
		this.wheelBitmap = wheel;
		
		/** Create matrix */
		this.rotationMatrix = new Matrix();
		this.rotationMatrix.preRotate(270, cx, cy);
		
		/** Create other paths */
		this.outerPath.reset();
		this.innerPath.reset();
		// outerPath runs from the top counter-clockwise along the outer circle to the bottom, then
		// back along the inner circle, which makes the left half-ring. innerPath mirrors it as the
		// right half-ring.
		this.outerPath.arcTo(this.outerRect, 270, -180);
		this.outerPath.arcTo(this.innerRect, 90, 180);
		this.innerPath.arcTo(this.outerRect, 270, 180);
		this.innerPath.arcTo(this.innerRect, 90, -180);
	}
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// If on the hue wheel
			int x = (int) e.getX() - this.getWidth() / 2;
			int y = (int) e.getY() - this.getHeight() / 2;
			double r = Math.sqrt(x * x + y * y);
			// Inside the disc, hue is the touch angle plus 180 degrees and saturation is distance
			// over wheelRadius, clamped to 1. A touch straight below centre gives an atan2 of 90,
			// so hue 270.
			if (r <= this.wheelRadius) {
				this.hsvColor[0] = (float) (Math.toDegrees(Math.atan2(y, x)) + 180);
				this.hsvColor[1] = Math.max(
						0f,
						Math.min(1f, (float) (r / this.wheelRadius)));
				this.invalidate();
				return true;
			}
			// If on the value ring
			else if (((int) e.getX() >= this.getWidth() / 2)
					&& (r >= innerRadius)) {
				this.hsvColor[2] = (float) Math.max(
						0,
						Math.min(1,
								(Math.atan2(y, x) / Math.PI + .5)));
				this.invalidate();
				return true;
			}
			// Down and move events anywhere else are still consumed, so the rest of the gesture
			// keeps arriving here.
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}
	public final void setColor(int color) {
		// Fills the array in place from an ARGB int. Alpha is dropped and no redraw is requested.
		Color.colorToHSV(color, this.hsvColor);
	}
	
}
