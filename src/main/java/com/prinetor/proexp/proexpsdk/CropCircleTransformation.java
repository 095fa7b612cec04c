/*
 * A Picasso transformation that takes the centered largest square of the source and draws it as an
 * antialiased circle into a new ARGB_8888 bitmap.
 */
package com.prinetor.proexp.proexpsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation
{

	@Override
	public Bitmap transform(Bitmap source)
	{
		int size = Math.min(source.getWidth(), source.getHeight());

		// For a 400x300 source, size is 300, x is 50 and y is 0. The shader is then shifted left
		// by 50, so the middle square starts at the origin.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		if (x != 0 || y != 0)
		{
			Matrix matrix = new Matrix();
			matrix.setTranslate(-x, -y);
			shader.setLocalMatrix(matrix);
		}
		paint.setShader(shader);
		paint.setAntiAlias(true);

		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		// Picasso requires the source to be recycled when a transformation returns a different
		// bitmap.
		source.recycle();

		return output;
	}

	@Override
	public String key()
	{
		// Picasso uses this key to build cache keys. It is a constant because the transformation
		// takes no parameters.
		return "CropCircleTransformation()";
	}
}
