/*
 * Turns D-pad and Enter key presses on an ArticleView into cursor or selection moves, scrolling,
 * or following a link in the view's TextLayout. onKey picks the action by key code, and the
 * event's repeat count makes each action repeat or scroll further.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.layout.TextLayout;

public class ArticleKeyHandler implements ArticleView.KeyHandler {
    /**
     * Scroll distance for one key press; each repeat adds one more step.
     */
    protected final int step = 20;

    public ArticleKeyHandler() {
    }

    /**
     * Makes up to repeatCount + 1 cursor moves, so a repeat count of 2 allows three, and stops at
     * the first move that fails. Returns true if at least one move succeeded.
     */
    protected boolean moveUp(int repeatCount, TextLayout docView) {
        boolean found = false;
        for(;;) {
            if (!docView.moveCursorVertically(true, false))
                return found;
            found = true;
            if (repeatCount-- <= 0)
                return found;
        }
    }

    /**
     * Same bounded loop as moveUp, but it moves the selection instead of the cursor.
     */
    protected boolean moveSelection(int repeatCount, TextLayout docView) {
        boolean found = false;
        for (;;) {
            if (!docView.moveSelectionVertically(true, false)) {
                return found;
            }
            found = true;
            if (repeatCount-- <= 0) {
                return found;
            }
        }
    }

    protected boolean scrollForward(int repeatCount, TextLayout docView) {
        // A repeat count of 2 scrolls by 3 * 20 = 60. The method returns false only when
        // scrollVertically returns 0.
        if (docView.scrollVertically((repeatCount + 1) * this.step) == 0) {
            return false;
        }
        return true;
    }

    protected boolean scrollBackward(int repeatCount, TextLayout docView) {
        if (docView.scrollVertically((repeatCount + 1) * (-this.step)) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event, ArticleView articleView) {
        final TextLayout docView = articleView.getDocView();

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return this.moveSelection(event.getRepeatCount(), docView);
        case KeyEvent.KEYCODE_DPAD_UP:
            return this.moveUp(event.getRepeatCount(), docView);
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return this.scrollForward(event.getRepeatCount(), docView);
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return this.scrollBackward(event.getRepeatCount(), docView);
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (docView.getSelectionLength() > 0) {
                TextLayout.WordRange range = docView.getLinkRangeAt(docView.getSelectionStart());
                if (range != null) {
                    if (range.prefix != null) {
                        // The link's prefix and its attribute 3 are passed together to followLink.
                        String nref = docView.getAttributeAt(range.start, 3);
                        articleView.followLink(range.prefix, nref);
                    }
                }
            }
            return true;
        }

        return false;
    }
}
