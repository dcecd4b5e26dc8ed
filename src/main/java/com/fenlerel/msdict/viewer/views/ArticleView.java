package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenlerel.layout.Element;
import com.fenlerel.layout.ImageData;
import com.fenlerel.layout.ImageLoader;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.TextLayout;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.BaseThemeActivity;

/**
 * Shows an article: the element tree is laid out by a TextLayout at the view's width and drawn
 * through a TextRenderer on the view's canvas. One layout unit is one pixel. Positions handed to
 * callers are character offsets into the article.
 */
public class ArticleView extends View implements PinchZoomDetector.OnScaleListener {

    /** Handles a key press on the article. */
    public interface KeyHandler {
        boolean onKey(int keyCode, KeyEvent event, ArticleView articleView);
    }

    /** Paints an image the layout has placed, at pixel position left, top. */
    public interface ImageDrawer {
        void drawImage(Canvas canvas, Paint paint, int left, int top, ImageData image);
    }

    /** Receives the links and words the reader picks. */
    public interface LinkListener {
        /** A word to look up, in the dictionary named by installedName (null: the current one). */
        void onLinkClick(String linkText, String installedName);

        /** A link to follow; loadingListener reports the progress of what it starts. */
        void onLinkAction(String absUri, String relUri, LoadingIndicator.LoadingListener loadingListener);
    }

    /** Text zoom of the "TextSize" preference values 0 to 8; "normal" is 3. */
    static final float[] TEXT_ZOOM = { 0.7f, 0.8f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f, 1.75f, 2.0f };

    TextRenderer renderer;
    TextLayout docView;
    Element document;
    LinkListener linkListener;
    ArticleFragment.ProgressListener progressListener;
    KeyHandler keyHandler = new ArticleKeyHandler();
    PinchZoomDetector zoomDetector = new PinchZoomDetector();
    boolean zoomEnabled;
    float textZoom = 1.0f;
    float pinchZoom = 1.0f;
    float pinchStart = 1.0f;

    private final int touchSlop;
    private float downX, downY, lastY;
    private boolean dragging, selecting;

    public ArticleView(Context context) {
        this(context, null);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        renderer = new TextRenderer(context);
        boolean dark = BaseThemeActivity.isDarkTheme(context);
        renderer.dimmed = dark;
        docView = new TextLayout(renderer, new Rect2(0, 0, 0, 0), null, dark);
        zoomDetector.setListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
        setLongClickable(true);
    }

    public TextLayout getDocView() {
        return docView;
    }

    /** Shows the document; the caller keeps ownership of the element tree. */
    public void setDocument(Element document) {
        this.document = document;
        if (document == null)
            docView.reset();
        else
            docView.setContentWithFlag(document, false);
        requestLayout();
        invalidate();
    }

    public void clearDocument() {
        setDocument(null);
    }

    /** Lays the current document out again, after its elements or images changed. */
    public void refreshLayout() {
        if (document != null)
            docView.setContentWithFlag(document, false);
        requestLayout();
        invalidate();
    }

    public void clearSelection() {
        if (docView.getSelectionLength() != 0)
            docView.setCursor(docView.getCursor(), false);
        invalidate();
    }

    /** Offset of the first visible character. */
    public int getCurrentPosition() {
        return docView.getFirstVisibleOffset();
    }

    /** Scrolls the given character offset to the top. */
    public void goToPosition(int offset) {
        if (offset < 0 || offset > docView.getTotalLength())
            return;
        docView.scrollToOffset(offset);
        invalidate();
    }

    public int getDocumentHeightInPixels() {
        return docView.getContentWidth();
    }

    public String getText() {
        return docView.getTextRange(0, docView.getTotalLength(), true);
    }

    /** @return the selected text, or null without a selection */
    public String getSelectedText() {
        if (docView.getSelectionLength() == 0)
            return null;
        return docView.getTextRange(docView.getSelectionStart(), docView.getSelectionLength(), false);
    }

    /** @return the target of the link the selection starts in, or null */
    public String getSelectedLink() {
        if (docView.getSelectionLength() == 0)
            return null;
        TextLayout.WordRange link = docView.getLinkRangeAt(docView.getSelectionStart());
        return link != null ? link.prefix : null;
    }

    /** @return the dictionary named at the cursor (attribute 3), or null */
    public String getSelectedLanguage() {
        if (docView.getTotalLength() == 0)
            return null;
        return docView.getAttributeAt(docView.getSelectionStart(), 3);
    }

    public void setOnLinkListener(LinkListener listener) {
        this.linkListener = listener;
    }

    public void setProgressListener(ArticleFragment.ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setImageLoader(ImageLoader loader) {
        docView.setPaintStyle(loader);
    }

    public void setImageDrawer(ImageDrawer drawer) {
        renderer.setImageDrawer(drawer);
    }

    /** With navigation mode, keys move between words and look them up; otherwise they page. */
    public void setNavigationMode(boolean navigate) {
        keyHandler = navigate ? new KeyNavigator() : new ArticleKeyHandler();
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    /** Takes a "TextSize" preference value: a step number 0 to 8, or "normal". */
    public void setTextSize(String size) {
        int step = 3;
        try {
            step = Integer.parseInt(size);
        } catch (Exception e) {
        }
        step = Math.max(0, Math.min(TEXT_ZOOM.length - 1, step));
        textZoom = TEXT_ZOOM[step];
        applyZoom();
    }

    void applyZoom() {
        renderer.setZoom(textZoom * pinchZoom);
        docView.relayout();
        requestLayout();
        invalidate();
    }

    /** Follows a link, reporting the progress of what it starts to the progress listener. */
    public void followLink(String link, String language) {
        if (linkListener != null && link != null)
            linkListener.onLinkAction(link, language, loadingListener());
    }

    /** Looks up the given text as a word. */
    public void lookUpText(String text, String language) {
        if (linkListener != null && text != null)
            linkListener.onLinkClick(text, language);
    }

    LoadingIndicator.LoadingListener loadingListener() {
        final ArticleFragment.ProgressListener progress = progressListener;
        if (progress == null)
            return null;
        // The audio player may report from its own thread; the progress views change on the UI
        // thread.
        final Activity activity = (Activity) getContext();
        final Runnable finished = new Runnable() {
            @Override
            public void run() {
                progress.onLoadFinished();
            }
        };
        return new LoadingIndicator.LoadingListener() {
            @Override
            public void onStart() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.onLoadStarted();
                    }
                });
            }

            @Override
            public void onFinish() {
                activity.runOnUiThread(finished);
            }

            @Override
            public void onError() {
                activity.runOnUiThread(finished);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && width > 0) {
            docView.setTargetWidth(width);
            int content = Math.max(getDocumentHeightInPixels(), getSuggestedMinimumHeight());
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(content, height) : content;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        docView.setViewSize(w, h, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.setCanvas(canvas);
        // the paint's end releases the canvas; released here too when a layout was left open
        docView.updateView(new Rect2(0, 0, getWidth(), getHeight()));
        renderer.releaseCanvas();
    }

    /** Character offset of the text under a view point, or -1 off the text. */
    int offsetAt(float x, float y) {
        if (docView.getTotalLength() == 0)
            return -1;
        // true asks for a hit on the text itself: a point past a line's end hits nothing
        return docView.offsetAtPoint((int) x, (int) y, true);
    }

    /** Reports a tap on a link to the link listener. @return whether a link was hit */
    boolean tapAt(float x, float y) {
        int offset = offsetAt(x, y);
        if (offset < 0 || offset >= docView.getTotalLength())
            return false;
        TextLayout.WordRange link = docView.getLinkRangeAt(offset);
        if (link == null || link.prefix == null)
            return false;
        docView.setCursorAndAnchor(link.start + link.length, link.start, false);
        invalidate();
        followLink(link.prefix, docView.getAttributeAt(offset, 3));
        return true;
    }

    /** Selects the word under a view point. @return whether there was one */
    boolean selectWordAt(float x, float y) {
        int offset = offsetAt(x, y);
        if (offset < 0 || offset >= docView.getTotalLength())
            return false;
        TextLayout.WordRange word = docView.getWordRangeAt(offset);
        if (word == null)
            word = docView.getLinkRangeAt(offset);
        if (word == null)
            return false;
        docView.setCursorAndAnchor(word.start + word.length, word.start, false);
        invalidate();
        return true;
    }

    @Override
    public boolean performLongClick() {
        // the word under the finger is selected before the long click listeners run
        selecting = selectWordAt(downX, downY);
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled && zoomDetector.onTouchEvent(event)) {
            cancelLongPress();
            return true;
        }
        if (!zoomDetector.isIdle())
            return true;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = lastY = event.getY();
            dragging = selecting = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (selecting) {
                int offset = docView.offsetAtPoint((int) event.getX(), (int) event.getY(), false);
                if (offset >= 0) {
                    docView.setCursor(offset, true);
                    invalidate();
                }
                return true;
            }
            if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                dragging = true;
                cancelLongPress();
            }
            if (dragging) {
                // a finger moving down brings earlier text into view
                if (docView.scrollHorizontally((int) (event.getY() - lastY)) != 0)
                    invalidate();
                lastY = event.getY();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging && !selecting && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout()) {
                cancelLongPress();
                if (!tapAt(event.getX(), event.getY()))
                    clearSelection();
                performClick();
                return true;
            }
            break;
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyHandler != null && keyHandler.onKey(keyCode, event, this)) {
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScaleBegin(PinchZoomDetector p) {
        pinchStart = pinchZoom;
    }

    @Override
    public void onScale(PinchZoomDetector p) {
        pinchZoom = Math.max(0.5f, Math.min(3.0f, pinchStart * p.getScaleFactor()));
        applyZoom();
    }

    @Override
    public void onScaleEnd(PinchZoomDetector p) {
    }
}
