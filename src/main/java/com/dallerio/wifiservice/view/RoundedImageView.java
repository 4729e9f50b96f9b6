/*
 * Draws its image clipped to a rounded rectangle or an oval, with an optional stroked border; the
 * attributes are read once in the constructor. onDraw maps the whole bitmap onto the view's bounds
 * through a BitmapShader and fills the shape with it. It then strokes the same shape when
 * borderWidth is positive. A drawable that is not a BitmapDrawable with a bitmap goes through the
 * plain ImageView path, without rounding or border.
 */
package com.dallerio.wifiservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dallerio.wifiservice.R;

/**
 * 以圆角(或椭圆)和边框画出图片的ImageView: corner_radius, border_width, border_color, oval。
 */
public class RoundedImageView extends ImageView {
	private float cornerRadius = 0;
	private float borderWidth = 0;
	private boolean isOval = false;
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF drawRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
		isOval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		// The rect is inset by half the stroke because a stroke is centered on its path. For
		// example, border 4 on a 100 by 100 view gives (2,2,98,98); the stroke then covers 0 to 4
		// and 96 to 100 and stays inside the view.
		float half = borderWidth / 2;
		drawRect.set(half, half, getWidth() - half, getHeight() - half);
		Matrix matrix = new Matrix();
		// FILL scales each axis separately, so the aspect ratio is not kept. A 200 by 100 bitmap
		// into that 96 by 96 rect scales by 0.48 horizontally and 0.96 vertically. The ImageView
		// scale type is not applied on this path.
		matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), drawRect, Matrix.ScaleToFit.FILL);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		if (isOval) {
			canvas.drawOval(drawRect, bitmapPaint);
			if (borderWidth > 0) canvas.drawOval(drawRect, borderPaint);
		} else {
			canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
			if (borderWidth > 0) canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, borderPaint);
		}
	}
}
