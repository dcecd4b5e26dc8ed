/*
 * Keeps the bookmark tree as a static cache that is loaded from and saved to the bookmark
 * SharedPreferences, with each node's keys built from its path of child indices. Nodes are marked
 * through the expanded flag: resetBookmarks marks every non-group node, countBookmarks and
 * hasMissingDictionary look for marks, and refreshBookmarks queues one lookup task per marked
 * non-group node on DictionaryManager. When such a task reports a position, its node's stored
 * index is rewritten, the mark is cleared, the whole tree is saved and the shared completion
 * callback runs. processBookmarks walks the tree and applies a numbered action to each node below
 * the root.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;

public class BookmarkManager {

    /**
     * Loaded once by getRootBookmark and kept for the life of the process; persistBookmarks saves
     * nothing until it is set.
     */
    private static TreeNode rootBookmark;
    /**
     * Set by refreshBookmarks and run after every resolved bookmark, so it may run many times for
     * one refresh.
     */
    private static Runnable completionCallback;

    /**
     * One queued lookup for one bookmark. The task base receives a url built from the dictionary
     * path and the bookmark's name, and calls setPosition with the index found.
     */
    private static class BookmarkDownloadItem extends OperationErrorHandler {
        private Context context;
        private TreeNode bookmark;

        public BookmarkDownloadItem(Context ctx, TreeNode bkmrk, String path, String name) {
            super(buildOpusUrl(path, name));
            context = ctx;
            bookmark = bkmrk;
        }

        /**
         * Appends, as the query of the given path, a RecordLocation whose method is 2 and whose
         * text is the name.
         */
        private static String buildOpusUrl(String path, String name) {
            RecordLocation rl = new RecordLocation();
            rl.setMethod((byte) 2);
            rl.setText(name);
            return path + "?" + rl.toString();
        }

        /**
         * Only the last "&idx=" part is replaced: value "p?q&idx=5" with idx 17 becomes
         * "p?q&idx=17". A value without that part keeps its text but is still unmarked, saved and
         * reported. A null value leaves the node untouched and skips the callback.
         */
        private static void updateBookmarkIndex(TreeNode bookmark, Context context, int idx) {
            String value = bookmark.getValue();
            if (value != null) {
                int pos = value.lastIndexOf("&idx=");
                if (pos != -1) {
                    bookmark.setValue(value.substring(0, pos) + "&idx=" + idx);
                    bookmark.setIndex(idx);
                }

                bookmark.setExpanded(false);
                BookmarkManager.persistBookmarks(context);

                if (completionCallback != null) {
                    completionCallback.run();
                }
            }
        }

        @Override
        public void setPosition(int index) {
            updateBookmarkIndex(bookmark, context, index);
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    /**
     * Counts marked nodes anywhere below the given node.
     */
    public static int countBookmarks(TreeNode bookmark, Context context) {
        int count = 0;
        if (bookmark != null) {
            for (int i = 0; i < bookmark.getChildCount(); i++) {
                TreeNode childBmk = bookmark.getChild(i);
                if(childBmk != null) {
                    if (childBmk.isExpanded()) {
                        count++;
                    }
                    count += countBookmarks(childBmk, context);
                }
            }
        }
        return count;
    }

    /**
     * An empty stored title, as on first use when nothing is saved, is replaced by the localized
     * bookmarks title.
     */
    public static TreeNode getRootBookmark(Context context) {
        if (rootBookmark != null) {
            return rootBookmark;
        }

        SharedPreferences pref = MSDictApp.getBookmarkPreferences(context);
        rootBookmark = loadBookmarks(pref);

        if (rootBookmark.getName().length() == 0) {
            rootBookmark.setName(context.getResources().getString(R.string.bookmarks_title));
        }
        return rootBookmark;
    }

    public static TreeNode loadBookmarks(SharedPreferences pref) {
        String prefix = "";
        return loadBookmarkNode(pref, prefix);
    }

    /**
     * Reads title, url and numChilds under the prefix, then recurses into each child's prefix:
     * child 2 of the root reads "2title", and child 12 of child 3 reads "3.12.title". An empty url
     * is kept as null, and a missing numChilds gives a leaf.
     */
    private static TreeNode loadBookmarkNode(SharedPreferences pref, String prefix) {
        String title = pref.getString(prefix + "title", "");
        String url = pref.getString(prefix + "url", null);
        if (url != null && url.length() == 0) {
            url = null;
        }

        int nChilds = pref.getInt(prefix + "numChilds", 0);
        TreeNode node = new TreeNode(title, url, nChilds);

        for (int i = 0; i < nChilds; i++) {
            TreeNode child = loadBookmarkNode(pref, childPrefix(prefix, i));
            node.insertChild(child, -1);
        }
        return node;
    }

    public static void refreshBookmarks(Context context, Runnable runnable) {
        // The callback is replaced, not added to, so a second refresh also takes over the
        // callbacks of tasks still queued from the first.
        completionCallback = runnable;
        processBookmarks(getRootBookmark(context), 1, context);
    }

    /**
     * True when a url without "opus" names, by its part before '?', a dictionary whose name
     * contains "opus" and whose key minus "opus." equals that part; for example, "d.x?t" matches
     * key "d.opus.x". Null urls and urls already holding "opus" give false.
     */
    public static boolean isOpusDictionary(Context context, String url) {
        if (url != null && !url.contains("opus")) {
            DictionaryManager dm = DictionaryManager.getInstance(context);
            DictionaryInfo[] infos = dm.getDictionaries();
            String key = url.split("[?]")[0];
            for (DictionaryInfo info : infos) {
                if (info.getName().contains("opus")) {
                    if (info.getKey().replace("opus.", "").equals(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean saveBookmarks(SharedPreferences pref, TreeNode rootBookmark) {
        // All keys are cleared first so nodes deleted since the last save leave no stale keys;
        // commit writes synchronously and returns whether it succeeded.
        SharedPreferences.Editor ed = pref.edit().clear();
        saveBookmarkNode(ed, rootBookmark, "");
        return ed.commit();
    }

    private static void saveBookmarkNode(SharedPreferences.Editor ed, TreeNode bookmark, String prefix) {
        ed.putString(prefix + "title", bookmark.getName());
        ed.putString(prefix + "url", bookmark.getValue());
        ed.putInt(prefix + "numChilds", bookmark.getChildCount());
        for (int i = 0; i < bookmark.getChildCount(); i++)
            saveBookmarkNode(ed, bookmark.getChild(i), childPrefix(prefix, i));
    }

    /**
     * Key prefix of child i. Indices 0 to 9 take one digit, as bookmarks have always been saved;
     * from 10 on the index stands between dots, so child 0 of child 1 ("10") and child 10 (".10.")
     * keep apart.
     */
    private static String childPrefix(String prefix, int i) {
        return i < 10 ? prefix + i : prefix + "." + i + ".";
    }

    /**
     * Children are visited depth first, and each child's subtree is processed before the child's
     * own action; the root itself never gets an action. Only the direct children's action results
     * are ORed into the return value.
     */
    public static boolean processBookmarks(TreeNode node, int action, Context context) {
        if (node == null) {
            return false;
        }

        boolean result = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode bmk = node.getChild(i);
            if (bmk != null) {
                processBookmarks(bmk, action, context);
                result |= applyBookmarkAction(bmk, action, context);
            }
        }
        return result;
    }

    public static int countAllBookmarks(Context context) {
        return countBookmarks(getRootBookmark(context), context);
    }

    private static String toOpusUrl(Context context, String url) {
        if(isOpusDictionary(context, url)) {
            // Inserts "opus." after the current dictionary name: with current name "en", the url
            // "en.w?x" becomes "en.opus.w?x". Every occurrence of the name followed by a dot is
            // replaced.
            String value = MSDictApp.getCurrentDictName(context) + ".";
            url = url.replace(value, MSDictApp.getCurrentDictName(context) + ".opus.");
        }
        return url;
    }

    // Actions: 0 marks non-group nodes, 1 re-resolves marked nodes, 2 checks for an opus dictionary
    private static boolean applyBookmarkAction(TreeNode node, int action, Context context) {
        boolean result = false;
        switch (action) {
            case 0: {
                if(!node.isGroup()) {
                    node.setExpanded(true);
                }
            } break;
            case 1: {
                if(node.isExpanded()) {
                    if (!node.isGroup()) {
                        String value = toOpusUrl(context, node.getValue());
                        node.setValue(value);
                        String basePath = DictionaryManager.getBasePath(value);
                        String dictName = node.getName();
                        // When more than one dictionary is installed, the name is cut at its last
                        // " (", so "cat (EN-DE)" gives "cat".
                        if (hasMultipleDictionaries(context)) {
                            int pos = node.getName().lastIndexOf(" (");
                            if (pos != -1) {
                                dictName = dictName.substring(0, pos);
                            }
                        }
                        // A node whose url yields no base path stays marked and gets no task.
                        if (basePath != null){
                            BookmarkDownloadItem downloadItem = new BookmarkDownloadItem(context, node, basePath, dictName);
                            DictionaryManager dm = DictionaryManager.getInstance(context);
                            dm.queueTask(downloadItem);
                        }
                    }
                }
            } break;
            case 2: {
                result = isOpusDictionary(context, node.getValue());
            } break;
        }
        return result;
    }

    public static boolean hasMissingDictionary (TreeNode node, Context context) {
        boolean result = false;
        if (node != null) {
            // Stops at the first marked node found, testing each child before searching that
            // child's subtree.
            for (int i = 0; !result && i < node.getChildCount(); i++) {
                TreeNode bmk = node.getChild(i);
                if (bmk != null) {
                    result = (bmk.isExpanded() || hasMissingDictionary(bmk, context));
                }
            }
        }
        return result;
    }

    public static void resetBookmarks(Context context) {
        TreeNode bookmark = getRootBookmark(context);
        // Marks every non-group node below the root, which is what the next refreshBookmarks
        // re-resolves; the marks are not saved here.
        processBookmarks(bookmark, 0, context);
    }

    public static void persistBookmarks(Context context) {
        if(rootBookmark != null) {
            SharedPreferences pref = MSDictApp.getBookmarkPreferences(context);
            saveBookmarks(pref, rootBookmark);
        }
    }

    public static boolean hasMissingDictionaries(Context context) {
        return hasMissingDictionary(getRootBookmark(context), context);
    }

    private static boolean hasMultipleDictionaries(Context context) {
        return DictionaryManager.getInstance(context).getDictionaries().length > 1;
    }
}
