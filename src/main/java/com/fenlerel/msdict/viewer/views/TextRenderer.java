/*
 * Draws and measures article text on an Android canvas for a layout engine that works in integer
 * units, which are converted to pixels by multiplying by scale. Drawing calls made while no canvas
 * is attached draw nothing and set a pending-redraw flag. setFont caches the size index, style
 * bits and typeface index and rebuilds the paint only when these change; setZoom, setScale and
 * setDensity reset the caches to -1 to force a rebuild. In small-caps mode 1, runs of ASCII
 * lower-case letters are measured and drawn as capitals at a reduced size.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.DrawingContext;
import com.fenlerel.layout.ImageData;

public class TextRenderer implements DrawingContext
{
    protected char[] charBuffer;
    protected float[] charWidths;
    private Canvas canvas;
    float zoom;
    float density;
    private float scale;
    private int typefaceIndex;
    private Typeface fallbackTypeface;
    private int styleBits;
    private int smallCapsMode;
    private float smallCapsTextSize;
    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;
    protected int textColor;
    protected int lineColor;
    protected int fillColor;
    private int textSizeIndex;
    private boolean pendingRedraw;
    private ArticleView.ImageDrawer drawCallback;
    public boolean dimmed;
    private DisplayMetrics dm;
    
    public TextRenderer( Context context  ) 
    {
        zoom = 1f;
        density = 1f;
        textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // Refilled in place by setFont, so getLineHeight and getDescent reflect the last applied
        // font.
        fontMetrics = textPaint.getFontMetrics();
        textColor = Color.BLACK;
        fillColor = Color.WHITE;
        lineColor = Color.BLACK;
        // A cached -1 makes the next setFont rebuild unless -1 is itself passed.
        textSizeIndex = -1;  // invalidated
        styleBits = -1;  // invalidated
        typefaceIndex = -1;  // invalidated

        // One-character scratch arrays shared by every getCharWidth call.
        charBuffer = new char[1];
        charWidths = new float[1];
        scale = 1.0f;
        dimmed=false;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        dm = new DisplayMetrics();
        // Read once here; scaledDensity feeds every text size computed in setFont.
        wm.getDefaultDisplay().getMetrics(dm);
        fallbackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf"); //$NON-NLS-1$
    }
    
    @Override
    public int getLineHeight()
    {
        // Android ascent is negative, so this difference is the full line height in pixels before
        // conversion.
        return toUnits(fontMetrics.descent-fontMetrics.ascent);
    }


    @Override
    public int getCharWidth( char c )
    {
        // A lower-case letter is measured as its capital at the small-caps size, and the normal
        // size is restored afterwards so later measurements are unaffected.
        if( smallCapsMode == 1 && isAsciiLowerCase( c ) )
        {
            charBuffer[0] = toUpperAscii( c );
            final float textSize = textPaint.getTextSize();
            textPaint.setTextSize(smallCapsTextSize);
            textPaint.getTextWidths( charBuffer, 0, 1, charWidths );
            textPaint.setTextSize(textSize);
        }
        else
        {
            charBuffer[0] = c;
            textPaint.getTextWidths( charBuffer, 0, 1, charWidths );
        }
        return toUnits( charWidths[0] );   
    }

    @Override
    public int getTextWidth( char[] text, int offset, int length )
    {
        // advanceRun splits the text into alternating lower-case and other runs, and each
        // lower-case run is measured as capitals at the smaller size. For "abCD" at offset 0, the
        // first pass measures "AB" small and the second measures "CD" at normal size.
        if( smallCapsMode == 1 )
        {
            float lineWidth = 0f;
            
            AppConstants remaining = new AppConstants();
            remaining.value = length;
            AppConstants run = new AppConstants();
            run.value = offset;
            
            while( remaining.value > 0 )
            {
                boolean lower = advanceRun( text, run, remaining  );
                int endIndex = (int) run.value;
                int len = endIndex - offset;
                if( lower )
                {
                    final float textSize = textPaint.getTextSize();
                    textPaint.setTextSize(smallCapsTextSize);
                    lineWidth += textPaint.measureText( toUpperCaseCopy( text, offset, len ) , 0, len );
                    textPaint.setTextSize(textSize);
                }
                else
                    lineWidth += textPaint.measureText( text, offset, len );
                
                offset = endIndex;
            }
            
            return toUnits( lineWidth );
        }
        
        final float measureText = textPaint.measureText( text, offset, length );
        return toUnits( measureText );
    }

    protected static char[] toUpperCaseCopy( char[] text, int offset, int len )
    {
        char[] upper = new char[len];
        for( int i = len - 1; i >= 0; i-- )
            upper[i] = toUpperAscii( text[i+offset] );
        return upper;
    }

    // Advances offset past the run of characters sharing the first one's case, returns true for a lower-case run
    protected static boolean advanceRun( char[] text, AppConstants offset, AppConstants remaining )
    {
        // Callers must pass remaining above zero. Each call consumes at least one character, so
        // their loops end, and a run never passes offset plus remaining.
        int limit = (int) (offset.value + remaining.value);
        int end = (int) offset.value + 1;
        boolean lower = isAsciiLowerCase( text[(int) offset.value] );
        while( end < limit && isAsciiLowerCase( text[end] ) == lower )
            end++;
        remaining.value -= end - offset.value;
        offset.value = end;
        return lower;
    }

    protected static boolean isAsciiLowerCase( char c )
    {
        return 'a' <= c && c <= 'z';
    }

    protected static char toUpperAscii( char c )
    {
        // Only a to z are mapped; every other character, accented letters included, passes through
        // unchanged.
        return isAsciiLowerCase( c ) ? (char) ( 'A' + ( c - 'a' ) ) : c;
    }

    @Override
    public long getMarkColor( long x, long y )
    {
    	return -1L;
    }

    @Override
    public void setZoom( float zoom )
    {
        // An unchanged zoom keeps the cache. Otherwise only the size cache is reset, because the
        // typeface choice in setFont does not use zoom.
        if( this.zoom == zoom )
            return;
        this.zoom = zoom;
        textSizeIndex = -1;
    }

    @Override
    public void drawPoint( int x, int y )
    {
        if( canvas == null )
        {
            pendingRedraw = true;
            return;
        }
        textPaint.setColor( lineColor );
        canvas.drawPoint( toPixels( x ), toPixels( y ), textPaint );
    }

    @Override
    public void drawDot( int x, int y, int size )
    {
    }

    @Override
    public void fillRect( int x1, int y1, int x2, int y2 )
    {
        if( canvas == null )
        {
            pendingRedraw = true;
            return;
        }
        // The paint is shared with text and line drawing, so its style is restored afterwards.
        Paint.Style style = textPaint.getStyle();
        textPaint.setStyle( Paint.Style.FILL );
        textPaint.setColor( fillColor );
        canvas.drawRect( toPixels( x1 ), toPixels( y1 ), toPixels( x2 ), toPixels( y2 ), textPaint );
        textPaint.setStyle( style );
    }

    @Override
    public void drawImage( int dstX, int dstY, ImageData image, float displayScale )
    {
    	// Without an image drawer, nothing is drawn and no redraw is flagged.
    	if (drawCallback != null )
    	{
    		if( canvas == null )
    		{
    			pendingRedraw = true;
    			return;
    		}

    		// The canvas is scaled by scale times displayScale and the coordinates divided by
    		// displayScale, so the point lands at toPixels. For dstX 100, displayScale 2 and scale
    		// 1.5, the drawer gets 50, which maps to 150 pixels. The reciprocal then restores the
    		// canvas.
    		canvas.scale(scale*displayScale, scale*displayScale);
    		drawCallback.drawImage(canvas, textPaint, (int)((float)dstX/displayScale+0.5), (int)((float)dstY/displayScale+0.5), image);
    		canvas.scale(1/(scale*displayScale), 1/(scale*displayScale));
    	}
    }

    @Override
    public void setLineColor( long color )
    {
    	// Keeps the low 32 bits and forces the top byte to 0xFF, so lines are opaque; 0x336699
    	// becomes 0xFF336699.
    	lineColor = ( 0xFF << 24 ) | (int)color;
    }

    public void setCanvas( Canvas canvas )
    {
        // Also clears any flag set while no canvas was attached.
        this.canvas = canvas;
        pendingRedraw = false;
    }

    public void setImageDrawer( ArticleView.ImageDrawer drawer )
    {
    	this.drawCallback = drawer;
    }

    void drawTextRun( char[] text, int offset, int length, float x, float y )
    {
        canvas.drawText( text, offset, length, x, y, textPaint );
    }
    @Override
    public void drawText( char[] text, int offset, int length, int x, int y )
    {
        if( canvas == null )
        {
            pendingRedraw = true;
            return;
        }

        textPaint.setColor(textColor);
        // Runs are drawn at drawX, which advances by each run's measured pixel width, so runs of
        // different sizes sit side by side.
        if( smallCapsMode != 1 )
        {
            drawTextRun( text, offset, length, toPixels( x ), toPixels( y ) );
        }
        else
        {
            float drawX = toPixels( x );
            AppConstants remaining = new AppConstants();
            remaining.value = length;
            AppConstants run = new AppConstants();
            run.value = offset;
            while( remaining.value > 0 )
            {
                boolean lower = advanceRun( text, run, remaining  );
                int endIndex = (int) run.value;
                int len = endIndex - offset;
                if( lower )
                {
                    final float textSize = textPaint.getTextSize();
                    textPaint.setTextSize(smallCapsTextSize);

                    char[] upper = toUpperCaseCopy( text, offset, len );
                    canvas.drawText( upper, 0, len, drawX, toPixels(y), textPaint );

                    // Measured before the size is restored, so the advance matches the smaller
                    // glyphs.
                    drawX += textPaint.measureText( upper, 0, len );
                    textPaint.setTextSize(textSize);
                }
                else
                {
                    drawTextRun( text, offset, len, drawX, toPixels(y) );
                    drawX += textPaint.measureText( text, offset, len );
                }
                offset = endIndex;
            }
        }
    }

    @Override
    public int getDescent()
    {
        return toUnits( fontMetrics.descent );
    }

    @Override
    public long getLinkColor( long arg0, long arg1 )
    {
        return dimmed?-13082478L:-8355712L;
    }

    public void setScale( float scale )
    {
        // Pixel size depends on scale, so all three caches are reset.
        this.scale = scale;
        textSizeIndex = -1;  // invalidated
        styleBits = -1;  // invalidated
        typefaceIndex = -1;  // invalidated
    }


    @Override
    public void setFont( int typeNo, int size, int styleNo, int smallCapsNo )
    {
        // Set on every call, before the cache checks, so the mode can change without a font
        // rebuild.
        smallCapsMode = smallCapsNo;
        boolean flush = false;
        if( textSizeIndex != size )
        {
            // Size indexes 0 to 3 give 14, 16, 18 and 20 times this factor, and any other index
            // gives 16. For zoom 1, scale 1, scaledDensity 2, density 1 and size 2, the text size
            // is 36 pixels.
            final float pixelSize = zoom * scale * dm.scaledDensity * density;
            float textSize = 16 * pixelSize;
            switch( size )
            {
                case 0:
                    textSize = 14 * pixelSize;
                    break;
                case 1:
                	textSize = 16 * pixelSize;
                    break;
                case 2:
                    textSize = 18 * pixelSize;
                    break;
                case 3:
                    textSize = 20 * pixelSize;
                    break;
            }
            textPaint.setTextSize( textSize );
            textSizeIndex = size;
            flush = true;
        }

        int style = Typeface.NORMAL;
        // Bit 1 of styleNo requests bold and bit 2 requests italic; other bits are ignored.
        if( ( styleNo & ( 1 << 1 ) ) != 0 )
            style |= Typeface.BOLD;
        if( ( styleNo & ( 1 << 2 ) ) != 0 )
            style |= Typeface.ITALIC;

        Typeface face;
        if( styleBits != style || typefaceIndex != typeNo )
        {
        	// Types 1 to 3 share the asset font loaded in the constructor, types 4 to 8 pick
        	// system families, and any other type gets the default face for the style.
        	switch( typeNo )
            {
            	// serif
                case 4:
                	face = Typeface.create( Typeface.SERIF, style );
                	break;
                // sans serif
                case 5:
                    face = Typeface.create( Typeface.SANS_SERIF, style );
                    break;
                case 6:
                    face = Typeface.create( "Cursive", style );
                	break;
                case 7:
                    face = Typeface.create( "Fantasy", style );
                   	break;
                case 8:
                	face = Typeface.create( Typeface.MONOSPACE, style );
                	break;
                case 1:
                case 2:
                case 3:
                	face = fallbackTypeface;
                	break;
                default:
                	face = Typeface.defaultFromStyle(style);
                	break;
            }

            // Requested styles that the chosen face lacks are synthesized, with fake bold for bold
            // and a -0.25 skew for italic. If bold italic is requested and the face reports only
            // bold, only the skew is applied.
            int need2synth = ( ~face.getStyle() ) & style;
            textPaint.setFakeBoldText((need2synth & Typeface.BOLD) != 0);
            if ((need2synth & Typeface.ITALIC) != 0) {
                textPaint.setTextSkewX(-0.25f);
            } else {
                textPaint.setTextSkewX(0);
            }

            textPaint.setTypeface(face);
            styleBits = style;
            typefaceIndex = typeNo;
            flush = true;
        }

        // Metrics are refilled only after a size or face change.
        if( flush )
            textPaint.getFontMetrics( fontMetrics );

        // Recomputed on every call because the mode may just have been switched on with an
        // unchanged font.
        updateSmallCapsSize();
    }

    @Override
    public void setTextColor( long color )
    {
        // Same opacity rule as setLineColor.
        textColor = ( 0xFF << 24 ) | (int)color;
    }

    @Override
    public int getOptions()
    {
        return 7;
    }


    public void setDensity( float density )
    {
        this.density = density;
        // Density is part of the pixel size, so every cache is reset.
        textSizeIndex = -1;  // invalidated
        styleBits = -1;  // invalidated
        typefaceIndex = -1;  // invalidated
    }

    @Override
    public void drawFrame( int x1, int y1, int x2, int y2 )
    {
        if( canvas == null )
        {
            pendingRedraw = true;
            return;
        }
    }

    @Override
    public void setFillColor( long color )
    {
        fillColor = ( 0xFF << 24 ) | (int)color;
    }

    protected int toUnits( float pixels )
    {
        // Rounds to the nearest unit: at scale 2, 25 pixels gives 12.5 plus 0.5, which truncates
        // to 13.
        return (int) ( pixels / scale + 0.5 ); 
    }

    protected float toPixels( int units )
    {
        return scale * units; 
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void setClip( int x, int y, int width, int height )
    {
    }

    @Override
    public void releaseCanvas()
    {
        // Clears the flag only when a canvas was attached, so a flag raised while none was
        // attached survives.
        if( canvas != null )
        {
            canvas = null;
            pendingRedraw = false;
        }
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        if( canvas == null )
        {
            pendingRedraw = true;
            return;
        }

        textPaint.setColor( lineColor );
        canvas.drawLine( toPixels( x1 ), toPixels( y1 ), toPixels( x2 ), toPixels( y2 ), textPaint );
    }
    
    @Override
    public boolean canDrawLines()
    {
        return true;
    }

    @Override
    public boolean canDrawPoints()
    {
    	return true;
    }

    @Override
    public boolean canDrawImages()
    {
        return true;
    }
    
	public float getDensity()
    {
    	return density;
    }

    public boolean isRedrawPending()
    {
        // True when a draw call arrived without a canvas since the last setCanvas, or since the
        // last releaseCanvas that found a canvas.
        return pendingRedraw;
    }
    
    protected void updateSmallCapsSize()
    {
        if( smallCapsMode == 1 )
        {
            final Rect bounds = new Rect();
            textPaint.getTextBounds("A", 0, 1, bounds); //$NON-NLS-1$
            // Bounds top is the negative height above the baseline, so the ratio is positive. If
            // "A" reaches -12 and "a" reaches -9 at size 16, the small-caps size is 12.
            final float capHeight = bounds.top;
            textPaint.getTextBounds("a", 0, 1, bounds); //$NON-NLS-1$
            final float lowerHeight = bounds.top;
            smallCapsTextSize = textPaint.getTextSize() * lowerHeight/capHeight;
        }
    }

}
