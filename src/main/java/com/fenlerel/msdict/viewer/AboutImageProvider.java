/*
 * Supplies and draws the images for about pages: loadImage maps a name, ignoring case, to one of
 * five drawables, and drawImage paints the resulting bitmap onto a canvas. Loaded bitmaps wider
 * than four fifths of the display width are scaled down to that width. drawImage accepts only
 * ImageData produced by this class, because it casts the data to BitmapHolder.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.layout.ImageData;
import com.fenlerel.layout.ImageLoader;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class AboutImageProvider implements ImageLoader, ArticleView.ImageDrawer
{
	Context appContext;
	int maxWidth;
	int screenHeight;

	public AboutImageProvider(Context context, Display display)
	{
		super();
		this.appContext = context.getApplicationContext();
		// Multiplying before dividing keeps integer precision: a 1080-pixel display gives 1080*4/5
		// = 864.
		this.maxWidth = display.getWidth() * 4 / 5;
		this.screenHeight = display.getHeight();
	}
	
	@Override
	public ImageData loadImage(String imageName) throws Exception
	{
		if (imageName.equalsIgnoreCase("Collins"))
			return loadBitmap(R.drawable.collins_about);
		else if (imageName.equalsIgnoreCase("WordNet"))
			return loadBitmap(R.drawable.wn_about);
		else if (imageName.equalsIgnoreCase("Catalana"))
			return loadBitmap(R.drawable.catalana_about);
		else if (imageName.equalsIgnoreCase("Vox"))
			return loadBitmap(R.drawable.vox_about);
		else if (imageName.equalsIgnoreCase("Handmark"))
			return loadBitmap(R.drawable.about);
		else {
			// one-pixel-high transparent placeholder
			int width = 320;
			// Any unknown name yields a 320-by-1 placeholder, narrowed to maxWidth on small
			// displays, for example 288 on a 360-pixel display.
			if (width > this.maxWidth)
				width = this.maxWidth;
			int[] colors = new int[width];
			Arrays.fill(colors, 0xffffff);
			Bitmap bitmap = Bitmap.createBitmap(colors, width, 1, Bitmap.Config.ARGB_8888);
			return new BitmapHolder(bitmap);
		}
	}

	BitmapHolder loadBitmap(int resourceId)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(this.appContext.getResources(), resourceId);
		if (bitmap.getWidth() > this.maxWidth) {
			// Keeps the aspect ratio: with maxWidth 864, a 1200x600 bitmap becomes 864x432
			// (600*864/1200).
			int height = bitmap.getHeight() * this.maxWidth / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, this.maxWidth, height, true);
		}
		return new BitmapHolder(bitmap);
	}

	@Override
	public void drawImage (Canvas canvas, Paint paint, int left, int top, ImageData imageData)
	{
		BitmapHolder holder = (BitmapHolder) imageData;
		canvas.drawBitmap(holder.bitmap, left, top, paint);
	}
}
