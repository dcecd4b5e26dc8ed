/*
 * Places the text of a TextBlock2 line by line, handing each run piece to a RunCallback together
 * with its bounds, style and direction. layoutLines walks the block's LineInfo entries, advancing
 * one shared LayoutCursor past skipped lines and calling layoutSegment for the rest. layoutSegment
 * aligns the line, then alternates spans of the paragraph's direction and the opposite one.
 * findDirectionBoundary and measureSpan look ahead on temporary cursors before drawRuns or
 * drawRunsReversed consume the characters. Because drawing advances the shared cursor, lines have
 * to be processed in order from the block's start.
 */
package com.fenlerel.text.flow;

import com.fenlerel.debug.Assert;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.LayoutBox;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.TextBlock2;
import com.fenlerel.layout.TextLayout2;
import com.fenlerel.layout.TextStyle;

public class LineLayout
{
	TextBlock2 layout;
	TextLayout2 metrics;
	RunCallback callback;
	boolean noBidi;
	TextStyle paraStyle;
	/**
	 * Shared read position: only layoutLines, drawRuns and drawRunsReversed move it, while the
	 * look-ahead methods copy its position into a temporary cursor.
	 */
	LayoutCursor cursor;

	/**
	 * Receives each text piece with its characters, or a non-text run with null text and zero
	 * length. The style object is reused by both drawing methods, and the bounds object by
	 * drawRuns, so a receiver must copy either one to keep it.
	 */
	public interface RunCallback
	{
		void onRun(TextStyle style, Rect2 bounds, int xRun, char[] text, int offset, int len, boolean ltr);
	}
	public LineLayout(TextBlock2 lay, TextLayout2 mets, RunCallback cb, boolean noBidiEnabled)
	{
		layout = lay;
		metrics = mets;
		callback = cb;
		noBidi = noBidiEnabled;
		cursor = new LayoutCursor();
		// The second argument limits the run walk to the block's container node; finding no text
		// run is allowed only when the content width is 0.
		boolean resetOK = cursor.reset(lay.getNode(), lay.findContainerNode());
		Assert.check(resetOK || lay.getContentWidth() == 0);
		paraStyle = new TextStyle();
		LayoutBox.applyProperties(lay.getNode(), paraStyle, 0x20805, metrics);	
	}
	public LayoutCursor getCursor()
	{
		return cursor;
	}
	public void layoutLines(int afirst, int alimit)
	{
		Assert.check(afirst < layout.getExtraMargin());
		alimit += afirst;
		Assert.check(alimit <= layout.getExtraMargin());
		int yType = layout.getContentLeft();
		int top = layout.getContentTop();
		for (int k = 0; k < alimit; k++)
		{
			TextBlock2.LineInfo info = (TextBlock2.LineInfo)layout.lines.elementAt(k);
			if (k >= afirst)
				layoutSegment(yType, top, info, k == 0);
			else
				cursor.advance(info.charCount);
			// The line's width field is used as its vertical extent when stepping down to the next
			// line.
			top += info.width;			
		}
	}
	// sums the vertical shift contributed by the run and all of its ancestors
	public static int countRunOffset(Element run, TextLayout2 metrics)
	{
		int offset = 0;
		for (; run != null; run = run.getParent())
		{
			TextStyle runStyle = run.getStyle();
			if (runStyle != null && (runStyle.flags & 0x20) != 0)
			{
				TextStyle scratch = new TextStyle();
				switch (runStyle.justify)
				{
				// Justify 1 adds and justify 2 subtracts half of ascent minus descent plus one;
				// with ascent 10 and descent 3 that is (10-3+1)/2 = 4.
				case 1:
					scratch.reset();
					run.inheritStyle(scratch, 0x110d0);
					// The ancestor's inherited style goes to drawRect before ascent and descent
					// are read; the drawing methods call drawRect again with the run's own style
					// after this method returns, before textWidth.
					metrics.drawRect(scratch.leftMargin, scratch.alignment, scratch.decorationBits, scratch.rightMargin);
					offset += (metrics.getAscent() - metrics.getDescent() + 1) / 2;
					break;
				case 2:
					scratch.reset();
					run.inheritStyle(scratch, 0x110d0);
					metrics.drawRect(scratch.leftMargin, scratch.alignment, scratch.decorationBits, scratch.rightMargin);
					offset -= (metrics.getAscent() - metrics.getDescent() + 1) / 2;
					break;
				case 0:
					break;
				default:
					Assert.check(false);
					break;
				}
			}
		}
		return offset;
	}
	/**
	 * Characters below 'A' (controls, space, digits and the punctuation in that range) and the two
	 * square brackets count as having no direction.
	 */
	static boolean isNeutralChar(char ch)
	{
		return ch < 'A' || ch == '[' || ch == ']';
	}
	/**
	 * Reports true as soon as a directional character disagrees with paraDir; a range that is
	 * empty or holds only neutral characters gives false.
	 */
	public static boolean hasMixedDirection(boolean paraDir, char[] text, int offset, int len)
	{
		for (int k = offset; k < offset + len; k++)
		{
			if (!isNeutralChar(text[k]))
			{
				boolean dir = isLtrChar(text[k]);
				if (dir != paraDir)
					return true;
			}				
		}
		return false;
	}
	/**
	 * Only characters inside the five listed ranges count as right-to-left; everything else
	 * answers true, neutral characters included.
	 */
	public static boolean isLtrChar(char ch)
	{
		if (ch >= 0x0600 && ch <= 0x06ff)
			return false;
		if (ch >= 0x0590 && ch <= 0x05ff)
			return false;
		if (ch >= 0x07c0 && ch <= 0x07ff)
			return false;
		if (ch >= 0x0700 && ch <= 0x074f)
			return false;
		if (ch >= 0x0780 && ch <= 0x07bf)
			return false;
		return true;
	}
	/**
	 * Measures the next count characters on a temporary cursor so the shared one stays put. Text
	 * runs are measured in their own style; other runs use their child box width, or 0 without a
	 * box. count must not exceed the characters left, since each step expects a run.
	 */
	int measureSpan(int count)
	{
		int xCursor = 0;
		LayoutCursor temp = new LayoutCursor();
		temp.reset(cursor.getRun(), null);
		temp.advance(cursor.getOffset());
		while (count > 0)
		{
			Element run = temp.getRun();
			int offset = temp.getOffset();
			int len = run.getTextLength() - offset;
			if (len > count) len = count;
			int type = run.getType();
			if (type == 1)
			{				
				TextStyle runStyle = new TextStyle();
				run.inheritStyle(runStyle, 0xfffff);
				runStyle.mergeFrom(metrics.getFont(), 0x110d0);
				metrics.drawRect(runStyle.leftMargin, runStyle.alignment, runStyle.decorationBits, runStyle.rightMargin);
				xCursor += metrics.textWidth(run.getTextChars(), offset, len);
			}
			else
			{
				LayoutBox box = layout.childFor(run);
				if (box != null)
					xCursor += box.getWidth();
			}
			count -= len;
			temp.advance(len);
		}	
		return xCursor;
	}
	/**
	 * Counts the characters from the cursor that belong in a span of direction ltr, at most
	 * maxCount. For the paragraph's own direction it stops just before the first opposite strong
	 * character; otherwise it stops after its last strong character, leaving trailing neutrals to
	 * the paragraph. In a left-to-right paragraph, ltr false over R, space, c returns 1.
	 */
	int findDirectionBoundary(boolean ltr, int maxCount)
	{
		if (noBidi)
			return maxCount;
		LayoutCursor temp = new LayoutCursor();
		temp.reset(cursor.getRun(), null);
		temp.advance(cursor.getOffset());
		boolean ltrx = paraStyle.tabStop == 0;
		int lastEven = 0;
		int result = 0;
		while (result < maxCount)
		{
			Element run = temp.getRun();
			Assert.check(run != null);
			if (run.getType() == 1)
			{						
				char ch = run.getTextChars()[temp.getOffset()];
				if (!isNeutralChar(ch))
				{
					boolean rtx = isLtrChar(ch);
					if (rtx != ltr)
					{
						if (ltr == ltrx)
							return result;
						else
							return lastEven;
					}				
					// lastEven marks the position just past the latest strong character of
					// direction ltr.
					lastEven = result + 1;					
				}					
			}
			result++;
			temp.advance(1);
		}		
		return result;
	}
	TextStyle scratch = null;
	void layoutSegment(int xstart, int y, TextBlock2.LineInfo segment, boolean firstSeg)
	{
		// segment.width serves here as the line height and segment.offset as the line's content
		// width.
		int height = segment.width;
		int left = xstart;
		TextStyle ps = paraStyle;
		int totalWidth = segment.offset;
		// Only the block's first line is indented; for a tabStop 1 paragraph the indent shrinks
		// the content width but does not move left.
		if (firstSeg)
		{
			int indent = layout.scale(ps.version);
			totalWidth -= indent;
			if (ps.tabStop != 1)
				left += indent;				
		}
		// opacity 1 adds all of the slack, 2 adds half, 0 adds none, and other values add the
		// slack only when tabStop is 1; with width 200 and content 150, case 2 moves left by 25.
		switch (ps.opacity)
		{
		case 0:
			break;
		case 1:
			{
				int delta = layout.getWidth() - totalWidth;
				left += delta;
			}
			break;
		case 2:
			{
				int delta = (layout.getWidth() - totalWidth) / 2;
				left += delta;
			}
			break;
		default:
			if (ps.tabStop == 1)
				left += layout.getWidth() - totalWidth;
		}
		int top = y;
		// The drawn height shrinks to two thirds for firstLine 1 or half for firstLine 2, so a
		// height of 30 gives 20 or 15; without flag 0x800, two thirds is used after the assertion.
		if ((ps.flags & 0x800) != 0)
		{
			switch (ps.firstLine)
			{
			case 1:
				height = 2*height/3;
				break;
			case 2:
				height >>= 1;
				break;
			}
		}
		else
		{		
			Assert.check(false);
			height = 2*height/3;
		}
		int start = segment.charCount;
		if (paraStyle.tabStop == 0)
		{
			// left-to-right paragraph: a left-to-right span, then the right-to-left span drawn back from its right edge
			while (start > 0)
			{
				// Widths are measured before drawing because drawing advances the shared cursor
				// that measureSpan starts from; width1 is skipped when this span fills the rest of
				// the line.
				int count1 = findDirectionBoundary(true, start);
				int width1 = 0;
				if (count1 < start)
					width1 = measureSpan(count1);
				drawRuns(count1, segment.leftEdge, left, top, height);
				start -= count1;
				int count2 = findDirectionBoundary(false, start);
				int width2 = measureSpan(count2);
				width2 += width1;
				// Jumping past both spans lets the opposite span be drawn backwards from its right
				// edge and leaves left where the next forward span begins: with left 10, width1 40
				// and width2 30, the spans cover 10 to 50 and 80 back to 50, and the next starts
				// at 80.
				left += width2;
				drawRunsReversed(count2, segment.leftEdge, left, top, height);
				start -= count2;
			}			
		}
		else
		{
			Assert.check(paraStyle.tabStop == 1);			
			// right-to-left paragraph: the same, mirrored, moving leftwards
			while (start > 0)
			{
				int count1 = findDirectionBoundary(false, start);
				int width1 = 0;
				if (count1 < start)
					width1 = measureSpan(count1);
				drawRunsReversed(count1, segment.leftEdge, left, top, height);
				start -= count1;
				int count2 = findDirectionBoundary(true, start);
				int width2 = measureSpan(count2);
				width2 += width1;
				// Mirror image: from left 200 with width1 40 and width2 30, the reversed span
				// covers 200 back to 160, the forward one 130 to 160, and left ends at 130.
				left -= width2;
				drawRuns(count2, segment.leftEdge, left, top, height);
				start -= count2;
			}			
		}
	}
	/**
	 * Hands out one reused TextStyle, reset on every call, so each call overwrites the style given
	 * to the previous callback.
	 */
	TextStyle getScratch()
	{
		if (scratch == null)
			scratch = new TextStyle();
		scratch.reset();
		return scratch;
	}
	Rect2 run = null;
	/**
	 * Reuses a single Rect2, moving and resizing it on each call.
	 */
	Rect2 getRun(int xStart, int y, int w, int h)
	{
		if (run == null)
			run = new Rect2(xStart, y, w, h);
		else
		{
			run.moveTo(xStart, y);
			run.setSize(w, h);
		}
		return run;
	}
	/**
	 * Consumes start characters from the shared cursor, moving xStart leftwards by each piece's
	 * width before reporting it, so each text rectangle ends where the previous one began; every
	 * piece is reported with ltr false.
	 */
	void drawRunsReversed(int start, int xRun, int xStart, int y, int height)
	{
		while (start > 0)
		{
			Element run = cursor.getRun();
			int offset = cursor.getOffset();
			int len = run.getTextLength() - offset;
			if (len > start)
				len = start;
			TextStyle scratch = getScratch();
			run.inheritStyle(scratch, 0xfffff);
			scratch.mergeFrom(metrics.getFont(), 0xfffff);
			if (run.getType() == 1)
			{									
				// countRunOffset adds the run's and its ancestors' shift to segment.leftEdge
				// before drawRect applies this run's style for measuring.
				int runOffset = xRun + countRunOffset(run, metrics);
				metrics.drawRect(scratch.leftMargin, scratch.alignment, scratch.decorationBits, scratch.rightMargin);
				int w = metrics.textWidth(run.getTextChars(), offset, len);
				xStart -= w;
				Rect2 bounds = new Rect2(xStart, y, w, height);
				callback.onRun(scratch, bounds, runOffset, run.getTextChars(), offset, len, false);
			}
			else if (run.getTextLength() > 0)
			{
				// A non-text run arrives here only with text length above 0; it moves the pen by
				// its child box width but is reported with zero width and no characters.
				LayoutBox box = layout.childFor(run);
				int w = box != null ? box.getWidth() : 0;
				xStart -= w;
				Rect2 bounds = new Rect2(xStart, y, 0, height);
				callback.onRun(scratch, bounds, xRun, null, 0, 0, false);
			}		
			start -= len;
			cursor.advance(len);
		}
	}
	/**
	 * Forward counterpart: reports pieces with ltr true, moves xStart rightwards after each one
	 * and stops after exactly start characters, even in the middle of a run.
	 */
	void drawRuns(int start, int xRun, int xStart, int y, int height)
	{
		while (start > 0)
		{
			Element run = cursor.getRun();
			int offset = cursor.getOffset();
			int len = run.getTextLength() - offset;
			if (len > start)
				len = start;
			TextStyle scratch = getScratch();
			run.inheritStyle(scratch, 0xfffff);
			scratch.mergeFrom(metrics.getFont(), 0xfffff);
			if (run.getType() == 1)
			{									
				int runOffset = xRun + countRunOffset(run, metrics);
				metrics.drawRect(scratch.leftMargin, scratch.alignment, scratch.decorationBits, scratch.rightMargin);
				int w = metrics.textWidth(run.getTextChars(), offset, len);				
				// This bounds object comes from getRun and is overwritten by the next piece.
				Rect2 bounds = getRun(xStart, y, w, height);
				callback.onRun(scratch, bounds, runOffset, run.getTextChars(), offset, len, true);
				xStart += w;
			}
			else if (run.getTextLength() > 0)
			{
				LayoutBox box = layout.childFor(run);
				int w = box != null ? box.getWidth() : 0;				
				Rect2 bounds = getRun(xStart, y, 0, height);
				callback.onRun(scratch, bounds, xRun, null, 0, 0, true);
				xStart += w;
			}		
			start -= len;
			cursor.advance(len);
		}
	}
}
