/*
 * Holds one style's formatting attributes along with flags, a bitmask that records which
 * attributes were explicitly given. reset returns every field to its default with no flags set.
 * createDefault marks all 20 low flag bits. copyFrom copies values and flags from another style.
 * mergeFrom fills in only the selected attributes that are unset here but set in the other style,
 * so merging several styles in order keeps the first value given for each attribute.
 */
package com.fenlerel.layout;

public class TextStyle {

	public TextStyle() {
		colorValue = 16777215L;
		reset();
	}
	
	/**
	 * @return TextStyle object with keys and their default values.
	 */
	public static TextStyle createDefault() {
        TextStyle style = new TextStyle();
        // With all of these flags set, a style from this method counts as having every attribute
        // given, so mergeFrom into it changes only attributes whose bits lie above these.
        // Alignment is 1 here but 2 after reset.
        style.flags = 0x000fffff;
        style.version = 0;
        style.ascent = 0;
        style.descent = 0;
        style.baselineShift = 0;
        style.kerning = 0;
        style.fontWeight = 0;
        style.fontStyle = 0;
        style.fontSize = 0;
        style.fontFamily = 0;
        style.opacity = -1;
        style.italic = 0;
        style.bold = 0;
        style.underline = 0;
        style.strike = 0;
        style.alignment = 1;
        style.leftMargin = 0;
        style.decorationBits = 0;
        style.rightMargin = 0;
        style.lineSpacing = 0;
        style.justify = 0;
        style.firstLine = 0;
        style.indentLevel = 0;
        style.tabStop = 0;
        style.lineHeight = 0;
        return style;
	}

	public void reset() {
		// Zero flags means no attribute counts as given, so a later mergeFrom may fill any of
		// them.
		flags = 0;
		justify = 0;
		lineSpacing = 0;
		
		alignment=2;
		decorationBits = 0;
		leftMargin = 0;
		rightMargin = 0;
		// padding and border are not reset here, so they keep their earlier values.
		pageBreak = 0;
		colorValue = 16777215L;
		version = 0;
		ascent = 0;
		descent = 0;
		baselineShift = 0;
		kerning = 0;
		fontWeight = 0;
		fontStyle = 0;
		fontSize = 0;
		fontFamily = 0;
		firstLine = 0;
		opacity = -1;
		italic = 0;
		bold = 0;
		underline = 0;
		strike = 0;
		indentLevel = 0;
		timestamp = 0;
		tabStop = 0;
		lineHeight = 0;
	}
	
	public void copyFrom(TextStyle that) {
		// The flags are copied along with the values; lineHeight is not copied and keeps its
		// current value.
		alignment = that.alignment;
		justify = that.justify;
		lineSpacing = that.lineSpacing;
		decorationBits = that.decorationBits;
		leftMargin = that.leftMargin;
		rightMargin = that.rightMargin;
		pageBreak = that.pageBreak;
		colorValue = that.colorValue;
		version = that.version;
		ascent = that.ascent;
		descent = that.descent;
		baselineShift = that.baselineShift;
		kerning = that.kerning;
		fontWeight = that.fontWeight;
		fontStyle = that.fontStyle;
		fontSize = that.fontSize;
		fontFamily = that.fontFamily;
		firstLine = that.firstLine;
		opacity = that.opacity;
		italic = that.italic;
		bold = that.bold;
		underline = that.underline;
		strike = that.strike;
		timestamp = that.timestamp;
		indentLevel = that.indentLevel;
		tabStop = that.tabStop;
		padding = that.padding;
		border = that.border;
		flags = that.flags;
	}
	
	// Copies each attribute selected by mask that is not set here but is set in that.
	public void mergeFrom(TextStyle that, int mask) {
		// Each block applies three tests: the bit is selected by mask, unset here, and set in
		// that. Example: with a mask of 0x10, flags of 0 here, and that having flag 0x10 with
		// alignment 3, alignment becomes 3 and flag 0x10 is set, so a later merge leaves it alone.
		// Bits without a block, such as 0x8, 0x4000 and 0x2, are ignored even when mask selects
		// them.
		if (((mask & 0x00000001)!=0)
				&& ((flags & 0x00000001)==0)
				&& ((that.flags & 0x00000001)!=0)) {
			version = that.version;
			flags |= 0x00000001;
		}
		if (((mask & 0x00000004)!=0)
				&& ((flags & 0x00000004)==0)
				&& ((that.flags & 0x00000004)!=0)) {
			opacity = that.opacity;
			flags |= 0x00000004;
		}
		if (((mask & 0x00000010)!=0)
				&& ((flags & 0x00000010)==0)
				&& ((that.flags & 0x00000010)!=0)) {
			alignment = that.alignment;
			flags |= 0x00000010;
		}
		if (((mask & 0x00010000)!=0)
				&& ((flags & 0x00010000)==0)
				&& ((that.flags & 0x00010000)!=0)) {
			rightMargin = that.rightMargin;
			flags |= 0x00010000;
		}
		if (((mask & 0x00000040)!=0)
				&& ((flags & 0x00000040)==0)
				&& ((that.flags & 0x00000040)!=0)) {
			// Only decoration bit 2 is taken from that; the other decoration bits here are kept.
			decorationBits &= ~2;
			decorationBits |= 2 & that.decorationBits;
			flags |= 0x00000040;
		}
		if (((mask & 0x00001000)!=0)
				&& ((flags & 0x00001000)==0)
				&& ((that.flags & 0x00001000)!=0)) {
			// Bit 4 merges on its own flag, independently of bit 2.
			decorationBits &= ~4;
			decorationBits |= 4 & that.decorationBits;
			flags |= 0x00001000;
		}
		if (((mask & 0x00000080)!=0)
				&& ((flags & 0x00000080)==0)
				&& ((that.flags & 0x00000080)!=0)) {
			leftMargin = that.leftMargin;
			flags |= 0x00000080;
		}
		if (((mask & 0x00000200)!=0)
				&& ((flags & 0x00000200)==0)
				&& ((that.flags & 0x00000200)!=0)) {
			pageBreak = that.pageBreak;
			flags |= 0x00000200;
		}
		if (((mask & 0x00000800)!=0)
				&& ((flags & 0x00000800)==0)
				&& ((that.flags & 0x00000800)!=0)) {
			firstLine = that.firstLine;
			flags |= 0x00000800;
		}
		if (((mask & 0x00002000)!=0)
				&& ((flags & 0x00002000)==0)
				&& ((that.flags & 0x00002000)!=0)) {
			lineSpacing = that.lineSpacing;
			flags |= 0x00002000;
		}
		if (((mask & 0x00020000)!=0)
				&& ((flags & 0x00020000)==0)
				&& ((that.flags & 0x00020000)!=0)) {
			tabStop = that.tabStop;
			flags |= 0x00020000;
		}
		if (((mask & 0x00008000)!=0)
				&& ((flags & 0x00008000)==0)
				&& ((that.flags & 0x00008000)!=0)) {
			indentLevel = that.indentLevel;
			flags |= 0x00008000;
		}
	}
	
    public int version;
    public int baselineShift;
    public int ascent;
    public int descent;
    public int fontSize;
    public int fontWeight;
    public int fontStyle;
    public int fontFamily;
    public long colorValue;
    public int kerning;
    public int bold;
    public int italic;
    public int strike;
    public int underline;
    public int decorationBits;
    public int opacity;
    
	public long timestamp;
	public long pageBreak;
	public int alignment;                                            
	public int leftMargin;
	public int rightMargin;
	public int firstLine;                         
	public int justify;                                            
	public int lineSpacing;                                             
	public int indentLevel;                                             
	public int tabStop;                                              
	/**
	 * Each bit marks one attribute, or a group of attributes, as explicitly given; the bits are
	 * set by StyleReader and read by mergeFrom.
	 */
	public int flags;
	public int padding;
	public int border;
	public int lineHeight;
}
