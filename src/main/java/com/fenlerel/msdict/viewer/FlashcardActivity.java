/*
 * Runs a flashcard quiz over one deck of dictionary entries. onCreate turns the intent's SOURCE
 * index into a cursor (session). initViews inflates the layout, and refreshCard shows the side
 * that matches the current card and queues the article load. Menu items move the cursor and call
 * refreshCard again, flip the card with a two-stage rotation, or open the results dialog. The
 * current card's marked flag is shared state: marked means the answer side is showing, so flipCard
 * toggles it and refreshCard rebuilds view visibility from it.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.layout.Element;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.paging.AbstractCursor;
import com.fenlerel.msdict.viewer.paging.CardDeck;
import com.fenlerel.msdict.viewer.paging.CursorState;
import com.fenlerel.msdict.viewer.paging.EntryCursor;
import com.fenlerel.msdict.viewer.paging.FlipAnimation;
import com.fenlerel.msdict.viewer.paging.PrefixedCursor;
import com.fenlerel.msdict.viewer.paging.WordListSession;
import com.fenlerel.msdict.viewer.views.ArticleView;

public class FlashcardActivity extends AppCompatActivity {

    /**
     * Cursor over the chosen deck, assigned once in onCreate and read by every handler;
     * onPrepareOptionsMenu checks it for null before use.
     */
    private AbstractCursor session;

    private TextView questionView;
    private ArticleView articleView;

    /**
     * True from the start to the end of each rotation half; flipCard ignores requests while it is
     * set, so a second flip cannot start mid-rotation.
     */
    private boolean flipping = false;

    /**
     * Indexes below deck.size() pick a bookmark folder, an index equal to deck.size() picks recent
     * searches only when the deck has that section, and anything else falls back to the current
     * dictionary. For example, with 3 folders and a recent section, 0–2 are folders, 3 is recent
     * searches and 4 is the dictionary; without the section, 3 already selects the dictionary.
     */
    private AbstractCursor createSession(CardDeck deck, int selectedItem) {
        if (selectedItem < deck.size()) {
            TreeNode node = deck.getNode(selectedItem,
                    BookmarkManager.getRootBookmark(this));

            // The chosen folder must hold entries, since its entry count becomes the cursor size.
            Assert.check(node != null && node.countEntries() > 0);
            return new EntryCursor(node.countEntries(), false, node);
        } else if (selectedItem == deck.size() &&
                deck.hasRecentSection()) {
            RecentSearches searches = RecentSearches.restore(this);
            Assert.check(searches.size() > 0);
            return new WordListSession(searches.size(), false, searches);
        } else {
            DictionaryManager dm = DictionaryManager.getInstance(FlashcardActivity.this);

            // With no current dictionary, a task keyed on the first listed dictionary is queued;
            // the cursor below is still built right away from what the manager reports now.
            if (dm.getCurrentDictionaryName() == null) {
                OperationErrorHandler task = new OperationErrorHandler(dm
                        .getDictionaries()[0].getKey()) {
                    @Override
                    protected Context getContext() {
                        return FlashcardActivity.this;
                    }
                };
                dm.queueTask(task);
            }

            return new PrefixedCursor(20,
                    dm.getEntryCount(),
                    dm.getCurrentDictionaryName());
        }
    }

    /**
     * The marked flag is toggled before the animation runs, so updateAnswerButtons already shows
     * or hides the yes/no controls for the side being turned to. The question side turns 0→90 and
     * the answer side turns 0→-90; FlipListener then swaps the views and finishes the turn.
     */
    private void flipCard() {
        if (!flipping) {
            if (articleView.getVisibility() == View.GONE) {
                startFlipAnimation(0, 90, new FlipListener(true));
                session.getCursor().setMarked(true);
            } else {
                startFlipAnimation(0, -90, new FlipListener(true));
                session.getCursor().setMarked(false);
            }
            updateAnswerButtons(true);
        }
    }

    /**
     * Pivots on the container's current centre, for example (200, 300) for a 400×600 view.
     * fillAfter keeps the final angle, so after the first half the card stays edge-on until the
     * second half starts, and it does not snap back to face front.
     */
    private void startFlipAnimation(float stFromDegrees, float stToDegrees, Animation.AnimationListener listener) {
        View centerLayout = findViewById(R.id.flashcard_view);
        // Find the center of the container
        float centerX = centerLayout.getWidth() / 2.0f;
        float centerY = centerLayout.getHeight() / 2.0f;
        // Create a new rotation
        FlipAnimation rotation =
                new FlipAnimation(stFromDegrees, stToDegrees, centerX, centerY);
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setFillAfter(true);
        if (listener != null) {
            rotation.setAnimationListener(listener);
        }
        centerLayout.startAnimation(rotation);
    }

    /**
     * showFront true marks the first half of a flip. When that half ends, the listener swaps which
     * view is visible and starts the second half with showFront false, whose end only clears
     * flipping.
     */
    private class FlipListener implements Animation.AnimationListener {

        private boolean showFront;

        FlipListener(boolean showFront) {
            this.showFront = showFront;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            flipping = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            flipping = false;
            if (showFront) {
                if (articleView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.GONE);
                    articleView.setVisibility(View.VISIBLE);
                    // The question view has turned to 90; the answer view now turns in from the
                    // opposite edge, -90 back to 0.
                    startFlipAnimation(-90, 0, new FlipListener(false));
                } else {
                    articleView.setVisibility(View.GONE);
                    questionView.setVisibility(View.VISIBLE);
                    startFlipAnimation(90, 0, new FlipListener(false));
                }
            }
        }

    }

    /**
     * refreshEnabledState controls only whether the label and both radio buttons are shown, and
     * they are shown only for a marked card. The checked button is synced on every call for a
     * marked card: yes if right, no if wrong, otherwise cleared.
     */
    private void updateAnswerButtons(boolean refreshEnabledState) {
        CursorState card = session.getCursor();

        if (refreshEnabledState) {
            int vis = card.isMarked() ? View.VISIBLE : View.GONE;
            TextView label = ((TextView) findViewById(R.id.is_answer_correct_lbl));
            label.setVisibility(vis);
            RadioButton button = findViewById(R.id.yes_radio_btn);
            button.setVisibility(vis);
            button = findViewById(R.id.no_radio_btn);
            button.setVisibility(vis);
        }

        if (card.isMarked()) {
            RadioGroup group = findViewById(R.id.yes_no_group);
            if (card.isRight()) {
                group.check(R.id.yes_radio_btn);
            } else if (card.isWrong()) {
                group.check(R.id.no_radio_btn);
            } else {
                group.clearCheck();
            }
        }
    }

    private void refreshCard() {
        Assert.check(session != null);

        // A refresh is needed when the marked flag disagrees with the article's visibility, or
        // when both views share the same visibility. Example: marked card, article GONE, question
        // VISIBLE gives true.
        boolean refresh = (session.getCursor().isMarked() != (articleView
                .getVisibility() == View.VISIBLE));
        refresh = refresh || (questionView.getVisibility() == articleView
                .getVisibility());
        if (refresh) {
            // show the answer side for a marked card, the question side otherwise
            if (session.getCursor().isMarked()) {
                questionView.setVisibility(View.GONE);
                if (articleView.getVisibility() == View.GONE) {
                    articleView.setVisibility(View.VISIBLE);
                }
            } else {
                articleView.setVisibility(View.GONE);
                if (questionView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Button visibility is rewritten only when the sides were just corrected, but the checked
        // state is synced every time.
        updateAnswerButtons(refresh);

        // setup question
        String question = session.getQuestion();
        // A null question shows the loading label; ArticleLoader replaces it with baseUri if the
        // question is still null when the article arrives.
        if (question == null) {
            question = getResources().getString(R.string.label_loading);
        }
        questionView.setText(question);

        // setup answer
        class ArticleLoader extends OperationErrorHandler {

            ArticleLoader(String articleKey) {
                super(articleKey);
            }

            @Override
            public void showResult(String baseUri,
                                        Element document,
                                        String title) {
                articleView.setDocument(document);
                boolean noHistory = !DictionaryManager.getInstance(getContext())
                        .alwaysTrue();
                articleView.setNavigationMode(noHistory);

                // The question is read again at result time, so a question that became available
                // meanwhile is not overwritten.
                if (session.getQuestion() == null) {
                    questionView.setText(baseUri);
                }
            }

            @Override
            protected Context getContext() {
                return FlashcardActivity.this;
            }
        }

        DictionaryManager dm = DictionaryManager.getInstance(this);
        // Each refreshCard queues a new load, one per card move, flip-free refresh or layout
        // rebuild.
        dm.queueTask(new ArticleLoader(session.getAnswerUri()));
    }

    /**
     * Rebinds every view field to a freshly inflated layout, because it also runs after
     * configuration changes. It ends with refreshCard so the new views, which start in their
     * layout defaults, match the card's marked flag.
     */
    private void initViews() {
        setContentView(R.layout.flashcard);
        articleView = findViewById(R.id.article);
        questionView = findViewById(R.id.question_view);

        TextView answeredLbl = ((TextView) findViewById(R.id.is_answer_correct_lbl));
        answeredLbl.setText(R.string.is_answer_correct_lbl);

        RadioButton button = findViewById(R.id.yes_radio_btn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The answer goes straight to the current card; the radio check is later restored
                // from it by updateAnswerButtons.
                session.getCursor().setAnswer(true);
            }
        });

        button = findViewById(R.id.no_radio_btn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                session.getCursor().setAnswer(false);

            }
        });

        refreshCard();
    }

    /**
     * Passes the cursor's total size and its right and wrong counts to the results dialog; the
     * session itself is left unchanged.
     */
    private void endTest() {
        CursorState card = session.getCursor();
        ResultsDialogFragment dfragment = ResultsDialogFragment.newInstance(null,
                card.getSize(), card.getRightCount(), card.getWrongCount());
        dfragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any running rotation on the old view is cleared before initViews replaces the layout,
        // and refreshCard then restores the side from the marked flag.
        findViewById(R.id.flashcard_view).clearAnimation();
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("TITLE");
        // A missing SOURCE extra defaults to 0, which selects the first folder when the deck has
        // one.
        int selectedItem = getIntent().getIntExtra("SOURCE", 0);
        setTitle(title);
        TreeNode root = BookmarkManager.getRootBookmark(this);

        RecentSearches recentSearches = RecentSearches.restore(this);
        CardDeck deck = new CardDeck(root, recentSearches);

        session = createSession(deck, selectedItem);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flashcard_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Previous and next move only when the cursor allows it. On Honeycomb and later the menu
        // is invalidated so onPrepareOptionsMenu updates both items' enabled state, and then the
        // new card is shown.
        if (id == R.id.menu_previous_card) {
            if (session.hasPrevious()) {
                session.moveToPrevious();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                refreshCard();
            }
            return true;
        } else if (id == R.id.menu_next_card) {
            if (session.hasNext()) {
                session.moveToNext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                refreshCard();
            }
            return true;
        } else if (id == R.id.menu_flip_card) {
            flipCard();
            return true;
        } else if (id == R.id.menu_end_test) {
            endTest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enables previous and next from the cursor's bounds, so the first card disables previous
        // and the last card disables next.
        if (session != null) {
            menu.findItem(R.id.menu_previous_card).setEnabled(
                    session.hasPrevious());
            menu.findItem(R.id.menu_next_card).setEnabled(session.hasNext());
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
