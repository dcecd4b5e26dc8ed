/*
 * Provides a ToggleButton that keeps whatever text it is given as its tooltip and content
 * description and ignores on and off labels, so the label never changes when toggled. When the
 * measured width exceeds the minWidth attribute, onMeasure splits the label once at the whitespace
 * nearest its middle. setText marks that split as internal so the tooltip keeps the unsplit text.
 * Once the button has non-empty text, onDraw spreads the foreground drawable over four edge strips
 * and over one of two halves split by a separator line. onLayout computes these rectangles, and
 * the up and down D-pad keys choose the half while the button is focused. The tooltip text is
 * saved and restored in a Bundle with the superclass state.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {
    protected int tooltipId = -1;
    protected CharSequence tooltipText;
    protected boolean tooltipEnabled = false;
    protected Context context;

    /**
     * Set when a split has been tried, whether or not whitespace was found. setText clears it for
     * external text, so a split is tried at most once per label.
     */
    private boolean splitDone = false;
    private ColorStateList textColors;
    /**
     * True only around the split's own call to setText, so that call neither replaces the tooltip
     * nor clears splitDone.
     */
    private boolean internalText = false;
    private int alpha = 255;
    /**
     * Stays false until init finishes, so applyTextColor does nothing for colour changes made
     * before then.
     */
    boolean ready = false;

    protected Drawable foreground;
    private int minWidth;

    private float density;
    private Rect upperRect;
    private Rect lowerRect;
    private Paint separatorPaint;
    /**
     * Four one-edge strips in local coordinates: top, bottom, right, left. onLayout fills them,
     * and onDraw offsets them by the drawing rect.
     */
    private Rect[] borderRects;
    private int selectionPadding;
    private int separatorY;
    private int separatorEndX;
    /**
     * True highlights the upper half, false the lower half.
     */
    private boolean firstActive = true; 
    /**
     * Has no initializer, so if the superclass constructor sets text, the true value it leaves
     * here survives. Fields with initializers are reset after super returns.
     */
    private boolean showBorders;
    private Rect drawRect = new Rect();
    private Rect tempRect = new Rect();

    /**
     * While hideWatchers is true, any query for TextWatcher spans or their subtypes gets an empty
     * array of the requested type. The split code turns this off before passing the builder to
     * setText.
     */
    public class TooltipTextBuilder extends SpannableStringBuilder {
        private boolean hideWatchers = true;

        public void setHideWatchers(boolean hide) {
            hideWatchers = hide;
        }

        @Override
        public <T> T[] getSpans(int start, int end, Class<T> type) {
            if (hideWatchers && TextWatcher.class.isAssignableFrom(type)) {
                return (T[]) Array.newInstance(type, 0);
            }
            return super.getSpans(start, end, type);
        }
    }

    public static class AllCapsTransformation implements TransformationMethod {
        private final Locale locale;

        public AllCapsTransformation(Context context) {
            this.locale = context.getResources().getConfiguration().locale;
        }

        /**
         * For spannable text, it records each character's CharacterStyle spans by index and
         * reapplies them as one-character spans on the upper-cased copy, so a span over a range
         * becomes a run of single-character spans. Non-spannable text comes back as a plain
         * upper-cased String, and null stays null.
         */
        public CharSequence getTransformation(CharSequence source, View view) {
            if (source instanceof Spannable) {
                Spannable sp = (Spannable) source;
                CharacterStyle[][] styles = new CharacterStyle[sp.length()][];
                for (int i=0; i<sp.length(); i++) {
                    styles[i] = sp.getSpans(i, i+1, CharacterStyle.class);
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(source.toString().toUpperCase(this.locale));
                for (int i=0; i<styles.length; i++) {
                    for (CharacterStyle style : styles[i]) {
                        if (style != null) {
                            sb.setSpan(style, i, i+1, Spannable.SPAN_POINT_POINT);
                        }
                    }
                }
                return sb;
            }
            return source != null ? source.toString().toUpperCase(this.locale) : null;
        }

        public void onFocusChanged(View view, CharSequence sourceText,
                boolean focused, int direction,
                Rect previouslyFocusedRect) {
        }
    }

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the tooltip resource id and the foreground from the toolbar styleable, minWidth from
     * android:minWidth (0 if absent), and textAllCaps from the AppCompat styleable. It then
     * prepares the separator paint, the border rects and the selection padding that onLayout and
     * onDraw use.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        TypedArray s = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        this.tooltipId = s.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
        // Forced on for every instance, so only minWidth and splitDone decide whether onMeasure
        // splits.
        this.tooltipEnabled = true;
        Drawable d = s.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        s.recycle();
        if (d != null)
            setForeground(d);

        s = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth });
        this.minWidth = s.getDimensionPixelSize(0, 0);
        s.recycle();

        s = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
        boolean value = s.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false); 
        s.recycle();
        if (value) {
            setTransformationMethod(new AllCapsTransformation(this.getContext()));
        }

        this.density = metrics.density;

        // draw separated line at the specific place
        this.ready = true;
        this.upperRect = new Rect();
        this.lowerRect = new Rect();
        this.separatorPaint = new Paint();
        this.separatorPaint.setDither(true);
        this.separatorPaint.setStrokeWidth(1);
        this.separatorPaint.setColor(getResources().getColor(
                R.color.mstrt_item_separator_color));

        this.borderRects = new Rect[4];
        for(int i = 0; i < this.borderRects.length; ++i)
            this.borderRects[i] = new Rect();
        this.selectionPadding = getResources()
                .getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
    }

    /**
     * Keeps the foreground's pressed, checked and focused states in step with the button before
     * redrawing.
     */
    protected void drawableStateChanged() {
        if (foreground != null)
            foreground.setState(getDrawableState());
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return this.minWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getDrawingRect includes the scroll offset, so every rectangle below is shifted by its
        // left and top.
        this.getDrawingRect(this.drawRect);

        if (foreground != null) {
            if (this.showBorders) {
                // draw the horizontal separator line
                canvas.drawLine(this.drawRect.left + this.selectionPadding, 
                                this.drawRect.top + this.separatorY, 
                                this.drawRect.left + this.separatorEndX,
                                this.drawRect.top + this.separatorY,
                                this.separatorPaint);

                // The same foreground drawable is stretched in turn over each border strip, and
                // finally over the active half.
                this.tempRect.set(this.borderRects[0]);
                this.tempRect.offset(this.drawRect.left, this.drawRect.top);
                foreground.setBounds(this.tempRect);
                foreground.draw(canvas);

                this.tempRect.set(this.borderRects[1]);
                this.tempRect.offset(this.drawRect.left, this.drawRect.top);
                foreground.setBounds(this.tempRect);
                foreground.draw(canvas);

                this.tempRect.set(this.borderRects[2]);
                this.tempRect.offset(this.drawRect.left, this.drawRect.top);
                foreground.setBounds(this.tempRect);
                foreground.draw(canvas);

                this.tempRect.set(this.borderRects[3]);
                this.tempRect.offset(this.drawRect.left, this.drawRect.top);
                foreground.setBounds(this.tempRect);
                foreground.draw(canvas);

                this.tempRect.set(this.firstActive ? this.upperRect : this.lowerRect);
                this.tempRect.offset(this.drawRect.left, this.drawRect.top);
                foreground.setBounds(this.tempRect);
                foreground.draw(canvas);
            } else {
                // Before any non-empty text has been set, the foreground covers the whole drawing
                // rect.
                foreground.setBounds(this.drawRect);
                foreground.draw(canvas);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys switch halves only while the button is focused and shows borders. A key is
        // consumed only when it changes the half, so pressing up on the upper half passes through
        // to the superclass.
        if (this.isFocused() && this.showBorders) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!this.firstActive) {
                    this.firstActive = true;
                    this.invalidate();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.firstActive) {
                    this.firstActive = false;
                    this.invalidate();
                    return true;
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float height = (float)bottom - top;
        float width = (float)right - left;

        // separator line is placed slightly below the centre
        this.separatorEndX = (int)(width - this.selectionPadding);
        // Height 100 puts the separator at y 54, giving an upper rect of 0 to 54 and a lower rect
        // of 54 to 100.
        this.separatorY = (int)(0.54f * height);

        // generate selection rectangles
        this.upperRect.set(0, 0, (int)width, this.separatorY);
        this.lowerRect.set(0, this.separatorY, (int)width, (int)height);

        // generate border rectangles
        this.borderRects[0].set(0, 0, this.getWidth(), 1);
        this.borderRects[1].set(0, (int)height - 1, (int)width, (int)height);
        this.borderRects[2].set((int)width - this.getPaddingRight() + 1, 0, (int)width, (int)height);
        this.borderRects[3].set(0, 0, this.getPaddingLeft() - 1, (int)height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Splits only when a positive minWidth exists, the measured width exceeds it, no split has
        // been tried for this text, and tooltips are enabled.
        if (this.getMinWidth() > 0 && this.getMeasuredWidth() > this.getMinWidth() 
                && !this.splitDone && this.tooltipEnabled) {
            this.splitDone = true;
            CharSequence text = this.getText();
            if (text == null)
                return;
            int len = text.length();
            if (len == 0)
                return;
            // s starts at or right of the middle and e at or left of it, and both move outward,
            // with s checked first on each pass. For "Show all words" (length 14), s=7 and e=6
            // fail, then s=8 finds the space, giving "Show all", a line break and "words". The
            // loop stops without splitting once e reaches 0 or s reaches len - 3.
            int s = len / 2;
            int e = (len - 1) / 2;
            final TooltipTextBuilder ssb = new TooltipTextBuilder();
            while (e > 0) {
                if (s >= len - 3)
                    break;
                if (Character.isWhitespace(text.charAt(s))) {
                    ssb.append(text.subSequence(0, s));
                    ssb.append(System.getProperty("line.separator"));
                    ssb.append(text.subSequence(s + 1, len));
                    ssb.setHideWatchers(false);
                    this.internalText = true;
                    super.setText(ssb);
                    break;
                } else if (Character.isWhitespace(text.charAt(e))) {
                    ssb.append(text.subSequence(0, e));
                    ssb.append(System.getProperty("line.separator"));
                    ssb.append(text.subSequence(e + 1, len));
                    ssb.setHideWatchers(false);
                    this.internalText = true;
                    super.setText(ssb);
                    break;
                }
                ++s;
                --e;
            }

            // Measures again so the size reflects the two-line text. Null or empty text returns
            // early and keeps the first measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) state;
                super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
                this.tooltipText = bundle.getCharSequence("toottipText");
            } catch (Exception e) {
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            // Returns null instead of a state if building the Bundle throws.
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putCharSequence("toottipText", this.tooltipText);
            return bundle;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sets the highlighted half without invalidating, so the change shows at the next redraw.
     */
    public void setFirstActionPerformed(boolean value) {
        this.firstActive = value;
    }

    public void setForeground(Drawable d) {
        // postInvalidate schedules the redraw through the message queue instead of drawing at
        // once.
        foreground = d;
        postInvalidate();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // enable borders for the button
        if (text != null && text.length() != 0)
            this.showBorders = true;

        // External text becomes the tooltip and re-arms the split. The split's own call skips
        // this, so the tooltip keeps the text without the inserted line break.
        if (!this.internalText) {
            this.setTooltipText(text);
            this.splitDone = false;
        }

        super.setText(text, type);

        // With no on or off labels, toggling leaves the text set here in place.
        super.setTextOff(null);
        super.setTextOn(null);

        // Cleared after every call, so only the single setText issued by the split is treated as
        // internal.
        this.internalText = false;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.textColors = this.getTextColors();
        this.applyTextColor();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        this.textColors = this.getTextColors();
        this.applyTextColor();
    }

    /**
     * Empty overrides, so callers cannot set labels that would replace the text when the button
     * toggles.
     */
    public void setTextOff(CharSequence textOff) {
    }

    public void setTextOn(CharSequence textOn) {
    }

    /**
     * The tooltip also becomes the content description.
     */
    public void setTooltipText(CharSequence text) {
        this.tooltipText = text;
        super.setContentDescription(text);
    }

    public String toString() {
        return this.hashCode() + ": " + this.getText() + " (" + this.tooltipText + ")";
    }

    private void applyTextColor() {
        // Reapplies the stored colours with the current alpha, but only once init has run and a
        // colour list exists.
        if (this.textColors != null && this.ready) {
            super.setTextColor(textColors.withAlpha(this.alpha));
        }
    }
}
