/*
 * Exercises ArticleView under Robolectric with native graphics, feeding it articles that
 * DictionaryReaderTest decodes from a sample dictionary written to a temporary file. setUp opens
 * that reader and installs a link listener that records link actions and word lookups into two
 * lists, which the tests then check. The show and size helpers set a document and then measure and
 * lay out the view at a chosen width and a fixed 800-pixel height. The tap and touch helpers send
 * synthetic motion events at points taken from the layout's caret positions.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.ArticleLayoutLine;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.ImageData;
import com.fenlerel.layout.TextLayout;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.dictionary.DictionaryReader;
import com.fenlerel.msdict.dictionary.DictionaryReaderTest;
import com.fenlerel.msdict.viewer.BitmapHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The article view showing articles of the sample dictionary decoded by the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {
    /**
     * Gives each test a fresh file, so every test opens its own copy of the sample dictionary.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DictionaryReader reader;
    private ArticleView view;
    /**
     * Absolute URIs passed to onLinkAction; lookups below holds the link texts passed to
     * onLinkClick. JUnit builds a new instance per test, so both lists start empty in each test.
     */
    private final List<String> actions = new ArrayList<>();
    private final List<String> lookups = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        reader = DictionaryReaderTest.open(tmp.newFile(), DictionaryReaderTest.sample());
        Context context = RuntimeEnvironment.getApplication();
        view = new ArticleView(context);
        // The listener only records; installedName, relUri and the loading listener are ignored.
        view.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLinkClick(String linkText, String installedName) {
                lookups.add(linkText);
            }

            @Override
            public void onLinkAction(String absUri, String relUri, LoadingIndicator.LoadingListener l) {
                actions.add(absUri);
            }
        });
    }

    private Element article(String word) throws Exception {
        return DictionaryReaderTest.lookup(reader, word, new AppConstants());
    }

    /**
     * The document is set before sizing, so the measure and layout in size run on the new article.
     */
    private void show(String word, int width) throws Exception {
        view.setDocument(article(word));
        size(width);
    }

    /**
     * EXACTLY specs fix the view at width by 800 pixels whatever the content, and layout then
     * places it at the origin. heightFollowsTextWidthAndTextSize calls this alone to lay out the
     * same article at a new width.
     */
    private void size(int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 800);
    }

    /** Taps the view inside the character at offset. */
    public static void tap(ArticleView view, int offset) {
        ArticleLayoutLine p = inside(view, offset);
        long t = SystemClock.uptimeMillis();
        // Down and up share one point and come 50 ms apart, so the view sees a press and release
        // with no movement between them.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.left, p.top, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.left, p.top, 0));
    }

    /** Puts a finger down inside the character at offset, as a tap or a long press begins. */
    public static void touch(ArticleView view, int offset) {
        ArticleLayoutLine p = inside(view, offset);
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent, so the gesture stays open;
        // longPressSelectsTheWordAndGetTextGivesAll then calls performLongClick on it.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.left, p.top, 0));
    }

    /** View position inside the character at offset. */
    private static ArticleLayoutLine inside(ArticleView view, int offset) {
        // The caret at offset + 1 sits at the right edge of the character at offset, so moving 2
        // px left and 4 px down puts the point inside that character's box rather than on its
        // edge. For offset 10, the caret before character 11 is taken and the point lands inside
        // character 10. The returned object is changed in place.
        ArticleLayoutLine p = view.getDocView().getCaretPosition(offset + 1);
        p.left -= 2;
        p.top += 4;
        return p;
    }

    @Test
    public void heightFollowsTextWidthAndTextSize() throws Exception {
        // At the same 300 px width, the butter article must come out shorter than the apple
        // article.
        show("butter", 300);
        int shortText = view.getDocumentHeightInPixels();
        show("apple", 300);
        int narrow = view.getDocumentHeightInPixels();
        assertTrue(narrow > shortText);
        // Same article laid out again at 600 px; the height must shrink as the text is given more
        // width.
        size(600);
        int wide = view.getDocumentHeightInPixels();
        assertTrue(wide < narrow);
        // The size is passed as a string; "7" must give a taller document than the size used at
        // 600 px.
        view.setTextSize("7");
        assertTrue(view.getDocumentHeightInPixels() > wide);
    }

    @Test
    public void drawsTextPixelsOnTheFirstLine() throws Exception {
        show("apple", 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        // The row sampled is 10 px below the top of the first caret. A red channel under 100
        // counts as dark on the white background, and row 790 must stay white, so the article has
        // to end above it at this width.
        int firstLine = view.getDocView().getCaretPosition(1).top + 10, dark = 0, below = 0;
        for (int x = 0; x < 400; x++) {
            if (Color.red(bitmap.getPixel(x, firstLine)) < 100)
                dark++;
            if (Color.red(bitmap.getPixel(x, 790)) < 100)
                below++;
        }
        assertTrue(dark > 0);
        assertEquals(0, below);
    }

    @Test
    public void tapOnLinkReportsItsTargetOnly() throws Exception {
        show("apple", 400);
        // indexOf + 1 taps the second letter of "pear", inside the link, and exactly one action
        // with its URI is expected. The later tap on "round" must add no action, and neither tap
        // may produce a lookup.
        tap(view, view.getText().indexOf("pear") + 1);
        assertEquals(1, actions.size());
        assertEquals("?article&open&txt=pear", actions.get(0));
        tap(view, view.getText().indexOf("round") + 1);
        assertEquals(1, actions.size());
        assertTrue(lookups.isEmpty());
    }

    @Test
    public void longPressSelectsTheWordAndGetTextGivesAll() throws Exception {
        show("apple", 400);
        assertNull(view.getSelectedText());
        // The listener returns true, consuming the long click. The finger then goes down on the
        // third letter of "round", and performLongClick must select the whole word with no link.
        view.setOnLongClickListener(v -> true);
        touch(view, view.getText().indexOf("round") + 2);
        view.performLongClick();
        assertEquals("round", view.getSelectedText());
        assertNull(view.getSelectedLink());
        String text = view.getText();
        assertTrue(text, text.contains("A round fruit with a firm white inside")
            && text.contains("narrower at the top."));
    }

    @Test
    public void imageIsLoadedAndDrawnThroughTheView() throws Exception {
        List<String> loaded = new ArrayList<>();
        List<ImageData> drawn = new ArrayList<>();
        view.setImageLoader(location -> {
            loaded.add(location);
            // The location is only recorded. The bitmap is decoded from at most 4096 bytes of
            // record 0, and n, the count readInto returns, bounds the decode.
            DictionaryReader.ChunkSource record = reader.getRecord(0);
            byte[] buffer = new byte[4096];
            int n = record.readInto(buffer, buffer.length);
            return new BitmapHolder(BitmapFactory.decodeByteArray(buffer, 0, n));
        });
        // The drawer records each image instead of painting it, so the test can count draws; a
        // width of 2 is expected from the decoded picture.
        view.setImageDrawer((Canvas canvas, Paint paint, int left, int top, ImageData image) -> drawn.add(image));
        show("door", 400);
        view.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
        // The door article must ask the loader for record 0 through this location.
        assertEquals("?data&idx=0", loaded.get(0));
        assertEquals(1, drawn.size());
        assertEquals(2, drawn.get(0).getWidth());
    }

    @Test
    public void listItemsAndTableCellsArePlaced() throws Exception {
        show("run", 400);
        TextLayout layout = view.getDocView();
        String text = view.getText();
        // The two list items must start on different lines at the same left indent, and that
        // indent must be greater than zero.
        ArticleLayoutLine first = layout.getCaretPosition(text.indexOf("She runs"));
        ArticleLayoutLine second = layout.getCaretPosition(text.indexOf("The bus"));
        assertTrue(second.top > first.top);
        assertEquals(first.left, second.left);
        assertTrue(first.left > 0);

        // This body is built by hand rather than read from the dictionary, with "left" set and
        // then "right" set on the same path.
        Element body = Element.create(0);
        Element row = body.childAt(4).childAt(5);
        row.childAt(6).childAt(1).setText("left");
        row.childAt(6).childAt(1).setText("right");
        view.setDocument(body);
        ArticleLayoutLine left = layout.getCaretPosition(0);
        // Offset 4 equals the length of "left". The character there must share a line top with
        // offset 0 and lie to its right.
        ArticleLayoutLine right = layout.getCaretPosition(4);
        assertEquals(left.top, right.top);
        assertTrue(right.left > left.left);
    }

    @Test
    public void keysMoveToTheLinkAndFollowIt() throws Exception {
        show("apple", 400);
        // With navigation mode off, DPAD_DOWN must move the selection to the link "pear", and
        // Enter must then report its URI through onLinkAction.
        view.setNavigationMode(false);
        // the text fits the width, so the sideways keys scroll nothing and are not consumed
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("pear", view.getSelectedText());
        assertEquals("?article&open&txt=pear", view.getSelectedLink());
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("?article&open&txt=pear", actions.get(0));
    }

    @Test
    public void navigationKeysStepThroughWordsAndLookThemUp() throws Exception {
        show("butter", 400);
        // With navigation mode on, DOWN must select "noun", RIGHT must step to the next word "A",
        // and Enter must look up the selected word through onLinkClick.
        view.setNavigationMode(true);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        String first = view.getSelectedText();
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        String second = view.getSelectedText();
        // Joining the two selections checks both words with one assertion.
        assertEquals("noun A", first + " " + second);
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("A", lookups.get(0));
    }
}
