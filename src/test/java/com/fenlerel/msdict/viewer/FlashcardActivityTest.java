/*
 * Robolectric tests of the flashcard screen, fed from the root bookmark tree. Each test fills the
 * tree in memory without persisting it and starts FlashcardActivity with an intent whose SOURCE
 * extra selects the deck. The test then drives the screen through the toolbar menu and the answer
 * buttons. The first test follows a quiz through to the results dialog; the second checks that the
 * current card survives an orientation change.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.dictionary.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashcardActivityTest {

    @Test
    public void folderCardsFromTheActionBarCountAnswersInResults() {
        Context context = RuntimeEnvironment.getApplication();
        TreeNode root = BookmarkManager.getRootBookmark(context);
        root.clearChildren();
        root.addGroup("Work");
        TreeNode work = root.getChild(0);
        work.addEntry("apple", "dict?a");
        work.addEntry("plum", "dict?m");
        work.addEntry("pear", "dict?p");

        // TITLE is the text the test expects as the toolbar title.
        Intent intent = new Intent(context, FlashcardActivity.class)
                .putExtra("TITLE", "Work").putExtra("SOURCE", 0); // Work is the deck's first folder
        FlashcardActivity activity = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        Toolbar bar = activity.findViewById(R.id.action_bar); // the window's action bar
        assertEquals("Work", bar.getTitle().toString());
        // the arrows and the flip stay in the bar at phone width, only End test goes to the overflow
        assertTrue(((MenuItemImpl) bar.getMenu().findItem(R.id.menu_next_card)).isActionButton());
        TextView question = activity.findViewById(R.id.question_view);
        // The first card is pear, the entry added last, and the next one is plum, as the
        // assertions expect.
        assertEquals("pear", question.getText().toString());

        // Answer yes for pear, move to plum, answer no, then end the test. The results dialog
        // appears once the looper runs.
        activity.findViewById(R.id.yes_radio_btn).performClick();
        bar.getMenu().performIdentifierAction(R.id.menu_next_card, 0);
        assertEquals("plum", question.getText().toString());
        activity.findViewById(R.id.no_radio_btn).performClick();
        bar.getMenu().performIdentifierAction(R.id.menu_end_test, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog results = (AlertDialog) ShadowDialog.getLatestDialog();
        String correct = ((TextView) results.findViewById(R.id.answers_correct_lbl)).getText().toString();
        String skipped = ((TextView) results.findViewById(R.id.answers_skipped_lbl)).getText().toString();
        // Only substrings are checked, so the label wording may change. The correct label must
        // contain both 1 and 3, for one yes among three cards, and the skipped label must contain
        // 1.
        assertTrue(correct, correct.contains("1") && correct.contains("3"));
        assertTrue(skipped, skipped.contains("1"));
    }

    @Test
    public void turningThePhoneKeepsTheCardShown() {
        Context context = RuntimeEnvironment.getApplication();
        TreeNode root = BookmarkManager.getRootBookmark(context);
        root.clearChildren();
        // The tree holds two entries; the first card is plum, and the next-card action moves to
        // apple.
        root.addEntry("apple", "dict?a");
        root.addEntry("plum", "dict?m");

        ActivityController<FlashcardActivity> controller = Robolectric.buildActivity(FlashcardActivity.class,
                new Intent(context, FlashcardActivity.class).putExtra("SOURCE", 0)).setup();
        FlashcardActivity activity = controller.get();
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.menu_next_card, 0);
        // Switching to landscape applies a configuration change as the device would. The activity
        // returned by controller.get() must still show apple rather than start over at plum.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(context.getResources().getConfiguration()));
        TextView question = controller.get().findViewById(R.id.question_view);
        assertEquals("apple", question.getText().toString());
    }
}
