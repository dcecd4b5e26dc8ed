package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.layout.Element;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;

/**
 * Backs the system search suggestions. Only queries are answered, shortcut lookups return null,
 * and insert, update and delete always throw.
 */
public class SearchSugguestionsProvider extends ContentProvider
{
    /** The match code for suggestion queries. */
    private static final int SEARCH_SUGGEST = 0;

    /** The match code for shortcut lookups. */
    private static final int SEARCH_SHORTCUT = 1;

    /**
     * The incoming URI matches the SEARCH_SUGGEST pattern and the call is from
     * the search manager. Get a cursor that returns a list of search_suggest
     * matching the query.
     */
    private Cursor getSuggestions(String query, String[] projection)
    {
    	Log.d("MSDict", "getSuggestions");

    	
        // A suggest URI with no trailing path segment arrives here with a null query and gets a
        // null cursor.
        if (query == null) { 
            Log.w("MSDict", "DONE [query==null]");
    		return null; 
    	}

    	// The task is locked before it is posted. run() and the operations must take the same
    	// monitor to notify, so they cannot notify until this thread is inside wait(). Otherwise a
    	// notify sent first would be lost and wait() would block.
    	SuggestionTask task = new SuggestionTask(query);
    	synchronized(task) {
    		try {
				new Handler(getContext().getMainLooper()).post(task);
				Log.d("MSDict", "waiting...");
				// This blocks the calling thread until the main looper reports that there are no
				// dictionaries or that the last dictionary's operation has completed.
				task.wait();
                Log.d("MSDict", "query='"+query+"' DONE");
                return task.getCursor();
			} catch (InterruptedException e) {
	            Log.w("MSDict", "query='"+query+"' DONE [interupted]");
				return null;
			}
    	}
    }
    
    /**
     * Collects text from start up to, but not including, end. End is the next sibling of the
     * nearest ancestor that has one, or null at the top of the tree. For example, types 1 "to", 10
     * and 1 "go" give "to go", and types 1 "a", 11 and 13 give "a ?".
     */
    static String buildQueryText(Element start)
	{
    	// return approximate query text for a link element. The text
    	// returned is either the whole text in the link container
    	// or the text with one or more wildcards
    	
		// first obtain the end element, which follows sibling of the
		// parent, or parent again one more level up, etc.... or null
		// if reached the top
		Element pa;
		Element end = start;
		for (;;) {
			pa = end.getParent();
			if (pa == null) {
				end = null;
				break;
			}
			else if (pa.getNextSibling() != null) {
				end = pa.getNextSibling();
				break;
			}
			end = pa;
		}
		
		// now start from start element, and scan down-next until
		// reaching the end element. Lets store the text in query
		String query = "";
		
		int type;
		boolean spaceExpected = false;
		// A pending space is written only before the next emitted piece, so trailing type 10 or 11
		// elements add nothing. Other types leave spaceExpected unchanged.
		while (start != end) {
			type = start.getType();
			switch (type) {
			case 1:
				if (spaceExpected)
					query += " ";
				query += start.toString();
				spaceExpected = false;
				break;
			case 10:
			case 11:
				spaceExpected = true;
				break;
			case 13:
				if (spaceExpected)
					query += " ";
				query += "?";
				spaceExpected = false;
				break;
			}
			
			start = start.getNextInTree();
		}
			
		return query;
	}

	
	/**
     * The incoming URI matches the SEARCH_SHORTCUT pattern and the
     * call is from the search manager.
     */
	private Cursor getShortcut(String id, String[] projection)
    {
		// shortcuts not supported.
		return null;
    }


	/**
	 * addRowIfNew writes its values by position, so their order must match this column order.
	 */
	private static final String[] columnNames =
	{
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};
	
	
	/**
	 * Queries the dictionaries one at a time. position indexes DictionaryManager's dictionary
	 * list. The task object is also the monitor the provider thread waits on.
	 */
	class SuggestionTask implements Runnable
	{
	    MatrixCursor cursor;
	    int position;
	    String query;
	    String encodedQuery;

	    public SuggestionTask(String query)
	    {
	    	cursor = new MatrixCursor(columnNames);
	    	position = 0;
	    	// The query is lowercased because setPosition compares it with lowercased language
	    	// names. encodedQuery below keeps the original case.
	    	this.query = query.toLowerCase();
	    	
	    	RecordLocation rl = new RecordLocation();
	    	rl.setMethod((byte) 0);
	    	rl.setText(query);
	    	encodedQuery = rl.toString();
	    }
	    
	    /**
	     * Returns null when there are no dictionaries or when position has passed the last one.
	     * That null is the stop signal for run() and onDone().
	     */
	    public  String getCurrentUrl()
	    {
	    	DictionaryInfo[] dis =
	    		DictionaryManager.getInstance(getContext()).getDictionaries();
	    	if (dis == null)
	    		return null;
			if (position >= dis.length)
				return null;
			return dis[position].getKey();
	    }
	    
	    /**
	     * A row counts as a duplicate only if TEXT_1 and the current dictionary title both match.
	     * So the same word from two dictionaries gives two rows. Each insert scans every existing
	     * row.
	     */
	    boolean addRowIfNew(String txt1, String data)
	    {
	    	DictionaryManager dm = DictionaryManager.getInstance(getContext());
	    	String txt2 = dm.getCurrentTitle();

	    	// first make sure we are not adding a duplicate
			if (cursor.moveToFirst()) {
				int col1 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				int col2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
				do {
					String t1 = cursor.getString(col1);
					String t2 = cursor.getString(col2);
					
					if (t1.equals(txt1) && t2.equals(txt2))
						// found such previously inserted record,
						// don't insert again
						return false;
					
				} while (cursor.moveToNext());
			}

            // _ID is the row count before adding, so ids run 0, 1, 2 and so on.
            cursor.addRow(new String[] {
                Long.toString(cursor.getCount()),
                txt1,
                txt2,
                data});
            
            return true;
	    }
	    
	    public String getSuggestionUri()
	    {
	    	return getCurrentUrl() + "?" + encodedQuery;
	    }
	    
	    public String getQuery() { return query; }
	    
		Cursor getCursor() { return cursor; }

	    void incrementPosition() { position++; }
		
		/**
		 * Runs on the main looper. With no dictionaries it wakes the provider at once. Otherwise
		 * the chain of operations wakes it after the last dictionary.
		 */
		public void run()
		{
			if (getCurrentUrl() == null) {
				synchronized(this) { 
					notify();
				}
			} else {
				// schedule query and then to wait our turn
				SuggestionsOperation operation = new SuggestionsOperation(this, getContext());
				DictionaryManager.getInstance(getContext()).queueTask(operation);
			}
		}
	}

	/**
	 * There is one operation per dictionary. Each completion advances position and queues the
	 * next, so dictionaries are queried strictly in sequence.
	 */
	static class SuggestionsOperation extends OperationErrorHandler
	{
		private Context context;
		SuggestionTask task;
		
		SuggestionsOperation(SuggestionTask task, Context context)
		{
			// The URI is taken from the current position at construction time, so position must be
			// incremented before the next operation is built.
			super(task.getSuggestionUri());
			this.task = task;
			this.context = context;
		}

		@Override
		protected Context getContext() { return context; }

        @Override
        public void onDone()
        {
        	Log.d("MSDict", "SuggestionsOperation.onDone()");
    		
            super.onDone();
            
	    	        	
            task.incrementPosition();
            if (task.getCurrentUrl() == null) {
	    		// done, notify task to continue
            	synchronized(task) {
            		task.notify();
            	}
            } else {
            	// schedule next 
				SuggestionsOperation operation = new SuggestionsOperation(task, context);
				DictionaryManager.getInstance(context).queueTask(operation);
            }
        }

    	@Override
    	public void setPosition(int idx)
    	{
			// The cap is the number of existing rows plus 5. For example, with 3 rows already
			// present, this call may add up to 8 more.
			int lmax = task. getCursor().getCount() + 5;
			int lcount = 0;
			
			for (; idx<DictionaryManager.getInstance(getContext()).getEntryCount() && lcount < lmax; idx++) {
				String lang = DictionaryManager.getInstance(getContext()).
						getLanguageName(idx);
				if (lang == null)
					break;
				lang = lang.toLowerCase();
				// Scanning stops at the first name that doesn't start with the query, so only one
				// contiguous run of matches from idx is collected.
				if (!lang.startsWith(task.getQuery()))
					break;
				
				String intentData = task.getCurrentUrl() + "?idx=" + Integer.toString(idx);
				// Only rows that were actually added count toward the cap.
				if (task.addRowIfNew(lang, intentData))
					lcount++;
			}
    	}
		
		@Override
    	public void showResult(String txt, Element start,
				String intentData)
    	{
			// the number of added suggestions is unlimited
			for (; start != null; start = start.getNextInTree()) {
				int type = start.getType();
				if (type == 7) {
					// found an anchor start element
					int idx = 1;
					// Attribute 1 of a type 7 element is appended to the current dictionary key to
					// form the intent data.
					String href = start.getAttribute(idx);
					String url = task.getCurrentUrl() + href;
					String queryText=buildQueryText(start);
					task.addRowIfNew(queryText, url);
				}
			}
		}

        @Override
        public void handleError(Throwable e)
        {
        }
	}
	
	
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Use the UriMatcher to see what kind of query we have
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
            	String query = null;
            	if (uri.getPathSegments().size() > 1)
            		query = uri.getLastPathSegment();
                return getSuggestions(query, projection);
                
            case SEARCH_SHORTCUT:
                String id = null;
            	if (uri.getPathSegments().size() > 1)
            		id = uri.getLastPathSegment();
            	return getShortcut(id, projection);

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SEARCH_SHORTCUT:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }
    
	/**
	 * The authority is the package name, so the provider authority declared for this class must
	 * equal it.
	 */
	private static UriMatcher buildUriMatcher(String packageName) {
		
		Log.d("MSDict", "buildUriMatcher("+packageName+")");
		
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // to get suggestions...
        matcher.addURI(packageName, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(packageName, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        // to get shortcuts if necessary...
        matcher.addURI(packageName, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
        matcher.addURI(packageName, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);

        return matcher;
    }

    private UriMatcher uriMatcher;
	
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
    	// ContentProvider.attachInfo calls onCreate, so building the matcher first guarantees it
    	// exists before onCreate runs or any query arrives.
    	uriMatcher = buildUriMatcher(context.getPackageName());

    	super.attachInfo(context, info);
    }
}
