package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.layout.Element;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.viewer.BookmarkManager;
import com.fenlerel.msdict.viewer.ErrorDialogs;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;

/**
 * Base for operations that react to load errors. Every ProgressListener callback is a no-op, so
 * subclasses override only the ones they need.
 */
abstract public class OperationErrorHandler implements ProgressListener {

    protected final String key;
	protected OperationErrorHandler parent;
    
    /**
     * Automatic reloads allowed before an error is shown to the user. It is decremented only when
     * a context is available.
     */
    private int retriesLeft = 1; // the number of automatic retries 
    
    public OperationErrorHandler(String key) {
        this.key = key;
    }

    /**
     * May return null. The code below checks for null before starting activities, saving the cache
     * version, resetting bookmarks or reloading.
     */
    abstract protected Context getContext();

    /** Shows the CACHE INDEX dialog in {@link MainActivity} */
    private void showCacheIndexDialog() {
        if (getContext() != null) {
            Intent intent = new Intent(this.getContext(), MainActivity.class);
            intent.setAction("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG");
            getContext().startActivity(intent);
        } else {
            Log.w("Operation", "showCacheIndexDialog().getContext() was null");
        }
    }

    /**
     * Handles an error of the operation.
     * Damaged dictionary data clears the cache and the bookmarks and shows the
     * cache index dialog. Other errors are retried once and then shown with
     * {@link ErrorDialogs#showException(Context, Throwable)}.
     * @param e
     */
	public void handleError(Throwable e) {
        boolean rethrow = true;
        boolean isCorruptBlock = e instanceof CorruptBlockException;
        boolean isFormatException = e instanceof FormatException;
        // Runtime exceptions with exactly these messages are handled like corrupt data. The match
        // is on exact message text, so any other wording takes the retry path instead.
        boolean isNeedCorruptBlock =
            e instanceof RuntimeException
            && ("misplaced data".equals(e.getMessage()) ||
                "Unexpected".equals(e.getMessage()));
        if (isCorruptBlock || isFormatException || isNeedCorruptBlock) {
            // Clearing the cache is best effort. A failure is only printed, so the cache version,
            // bookmarks and dialog steps still run.
            try {
        		DictionaryManager.clearCache(getContext());
			} catch (Exception e3) {
                e3.printStackTrace();
			}
            if (getContext() != null) {
            	DictionaryManager.saveCacheVersion(getContext());
                BookmarkManager.resetBookmarks(getContext());
            }
            showCacheIndexDialog();
            // Damaged data is never retried and never shown as an exception dialog.
            rethrow = false;
        }
        // The first other error reloads the engine for this key and shows nothing. With a null
        // context no retry is used up, so the next error tries again.
        if (rethrow && retriesLeft > 0) {
            if (getContext() != null) {
                retriesLeft--;
                // Queued anew: the retry runs after this failed run, and its error comes back here.
                DictionaryManager.getInstance(getContext()).removeTask(this);
                DictionaryManager.getInstance(getContext()).queueTask(this);
                
            } else {
                Log.w("Operation", "handleError().getContext() was null");
            }
        } else if (rethrow) {
            e.printStackTrace();
            ErrorDialogs.showException(this.getContext(), e);
        }
    }

    public String getKey() {
        return key;
    }

    // region ProgressListener methods
    
	@Override
	public void onBlockError() {
		// this method is empty
	}
	@Override
	public void onCancel() {
		// this method is empty
	}
	@Override
	public void onStart() {
		// this method is empty
	}
	@Override
	public void showResult(String path, Element element, String strText) {
		// this method is empty
	}
	@Override
	public void onDone() {
		// this method is empty
	}
	@Override
	public void onReady() {
		// this method is empty
	}
	@Override
	public void setPosition(int percentDone) {
		// this method is empty
	}
	@Override
	public void setText(String msg) {		
		// this method is empty
	}
	@Override
	public void showNotFound(String filename) {
		// this method is empty
	}
	@Override
	public void setRange(long len, long total) {
		// this method is empty
	}
	@Override
	public void showStream(String key, int role_id, InputStream in) {
		// this method is empty
	}    
}
// endregion
