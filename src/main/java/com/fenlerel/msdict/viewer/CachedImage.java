/*
 * Image record whose size and data fall back to one process-wide shared image. Width and height
 * use the shared size when their own is not positive, and getData returns the shared data when the
 * image holds none and does not own data. ownsData starts true only for non-null constructor data,
 * and reset clears both, so the image falls back to the shared one.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.ImageData;

public class CachedImage implements ImageData
{
	private static Object sSharedData;
	private static int sSharedWidth;
	private static int sSharedHeight;

	/**
	 * Each constructor increments it, so instance ids run 1, 2, 3 in creation order.
	 */
	private static int sCounter;

	private int instanceId = 0;

	private int width = 0;
	private int height = 0;
	private int count = 0;
	private boolean ownsData = false;
	private Object data = null;
	private String label;

	private static int sDefaultSize = 1;

	public CachedImage(Object data_, int width_, int height_, int count_, String label_)
	{
		width = width_;
		height = height_;
		count = count_;
		data = data_;
		label = label_;
		
		if (data != null)
			ownsData = true;
		
		sCounter++;
		instanceId = sCounter;
	}
	
	public CachedImage(String label)
	{
		width = 0;
		height = 0;
		data = null;
		this.label = label;
		
		sCounter++;
		instanceId = sCounter;
	}

	/**
	 * Only the first call with non-null data takes effect; later calls are ignored while shared
	 * data is set.
	 */
	public static void initShared(Object data, int width, int height)
	{
		if (sSharedData == null)
		{
			sSharedData = data;
			sSharedWidth = width;
			sSharedHeight = height;
		}
	}

	public static Object getShared()
	{
		return sSharedData;
	}

	@Override
    public int getWidth()
	{
		if (width > 0)
			return width;

		if (sSharedData != null)
			return sSharedWidth;
		
		return 0;
	}
	
	public void setWidth(int w)
	{
		width = w; 
	}

	public void toggleData(Object data_)
	{
		// Alternates: with no data it stores the argument, and with data it drops it, whatever the
		// argument.
		data = (data == null) ? data_ : null;
	}
	
	void setOwnsData(boolean val)
	{
		ownsData = val;
	}

	@Override
    public int getHeight()
	{
		if (height > 0)
			return height;

		if (sSharedData != null)
			return sSharedHeight;

		return 0;
	}
	
	public void setHeight(int h)
	{
		height = h; 
	}

	public Object getData() 
	{
		if (data != null)
			return data;

		if (!ownsData)
			return sSharedData;
		
		return null;
	}

	public void setCount(int count_)
	{
		count = count_;
	}

	/**
	 * Reads 0 while data is null, though the stored count is kept for when data returns.
	 */
	public int getCount()
	{
		if (data != null)
			return count;
		return 0;
	}

	public String getLabel() {
		return label;
	}

	public boolean isOwnsData() {
		return ownsData;
	}

	void reset()
	{
		ownsData = false;
		count = 0;
		data = null;
	}
}
