package com.fenlerel.msdict.viewer.lookup;

import android.content.Context;
import android.text.format.DateUtils;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Chooses the word of the day (or a random word) of the current dictionary and hands its article
 * URL to a callback. The dictionary is opened through the manager's task queue first, so the
 * callback runs on the main thread once the manager gets to the task.
 *
 * The word of a day depends only on the date: with the fixed word of the day (remote config
 * fixed_wotd_enabled) the days walk through the list in order, otherwise each day picks from it
 * at random with the date as seed. The list is the dictionary's item list when it has one, its
 * words otherwise.
 */
public class ArticleLoader {

    /** Today's word. */
    public static void load(ArticleLoadCallback callback, Context context) {
        load(callback, context, Calendar.getInstance());
    }

    /** Today's word when wordOfTheDay is set, otherwise a word chosen at random. */
    public static void load(ArticleLoadCallback callback, Context context, boolean wordOfTheDay) {
        if (wordOfTheDay) {
            load(callback, context, Calendar.getInstance());
        } else {
            start(callback, context, null);
        }
    }

    /** The word of the given day. */
    public static void load(ArticleLoadCallback callback, Context context, Calendar date) {
        start(callback, context, date);
    }

    /**
     * Days since 1970-01-01 of the calendar date in its own time zone, so a day's word does not
     * change with the hour.
     */
    static long dayNumber(Calendar date) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Index of the word for a day in a list of count words; a null date picks at random.
     */
    static int chooseIndex(Calendar date, int count, boolean fixed) {
        if (date == null) {
            return new Random().nextInt(count);
        }
        long day = dayNumber(date);
        if (fixed) {
            return (int) (((day % count) + count) % count);
        }
        return new Random(day).nextInt(count);
    }

    private static String currentDictionaryKey(DictionaryManager manager) {
        String key = manager.getCurrentDictionaryName();
        if (key == null) {
            DictionaryInfo[] dictionaries = manager.getDictionaries();
            if (dictionaries != null && dictionaries.length > 0) {
                key = dictionaries[0].getKey();
            }
        }
        return key;
    }

    private static void start(final ArticleLoadCallback callback, final Context context, final Calendar date) {
        final DictionaryManager manager = DictionaryManager.getInstance(context);
        final String key = currentDictionaryKey(manager);
        if (key == null) {
            callback.onWordFound("");
            return;
        }
        manager.queueTask(new LoadTask(key, context, callback, date));
    }

    private static class LoadTask extends OperationErrorHandler {
        private final Context context;
        private final ArticleLoadCallback callback;
        private final Calendar date;
        private boolean delivered;

        LoadTask(String key, Context context, ArticleLoadCallback callback, Calendar date) {
            super(key);
            this.context = context;
            this.callback = callback;
            this.date = date;
        }

        @Override
        protected Context getContext() {
            return context;
        }

        @Override
        public void onDone() {
            if (delivered) {
                return;
            }
            delivered = true;
            DictionaryManager manager = DictionaryManager.getInstance(context);
            WordOfTheDayStore store = WordOfTheDayStore.getInstance(context);
            store.load(manager);
            boolean fixed = AppConfig.isFixedWotdEnabled();

            RecordLocation location = new RecordLocation();
            location.setMethod((byte) 1);
            if (store.usesPlainWords()) {
                int index = chooseIndex(date, store.size(), fixed);
                location.setText(store.getWord(index));
                String url = key + "?" + location.toString();
                if (store.isAvailable()) {
                    callback.onArticleLoaded(store.getArticle(index));
                }
                callback.onWordFound(url);
            } else {
                int count = manager.getEntryCount();
                if (count <= 0) {
                    callback.onWordFound("");
                    return;
                }
                location.setIndex(chooseIndex(date, count, fixed));
                callback.onWordFound(key + "?" + location.toString());
            }
        }

        /**
         * A dictionary that cannot be opened ends the load with no word; the error is not shown,
         * since widget and notification loads have no screen to show it on.
         */
        @Override
        public void handleError(Throwable e) {
            if (!delivered) {
                delivered = true;
                callback.onWordFound("");
            }
        }
    }
}
