/*
 * Opens dictionaries and answers viewer queries against them. setDictionary resolves a path
 * against the stored query and rebuilds the block loader whenever the path changes. It then opens
 * a DictionaryReader, loads the header list into items and passes any query string to runQuery.
 * runQuery parses the query and, by operation and type, looks up words, decodes entry ranges into
 * Element trees, streams raw records or starts pronunciation, reporting each outcome to the
 * ProgressListener. The fields dictionary, loader, query, items and the error flags are shared by
 * all calls, and release clears them. Subclasses supply the record filter, record factory, block
 * loader, dictionary list, pronouncer sink and error handling.
 */
package com.fenlerel.msdict.viewer.config;

import android.util.Log;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.dict.index.AudioSink;
import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.IndexHolder;
import com.fenlerel.dict.index.PronouncerVoice;
import com.fenlerel.dict.index.Storage;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.TextStyle;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.dictionary.BlockLoader;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.dictionary.DictIndex;
import com.fenlerel.msdict.dictionary.Dictionary;
import com.fenlerel.msdict.dictionary.DictionaryReader;
import com.fenlerel.msdict.dictionary.MissingBlockException;
import com.fenlerel.msdict.dictionary.RecordTree;
import com.fenlerel.msdict.search.cache.DownloadListener;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.location.QueryParser;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.parse.RecordFactory;
import com.fenlerel.msdict.parse.RecordFilter;
import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes itself as the Provider to each new DictionaryReader and as the callback to the
 * pronouncer, and its onLoadFinished override reruns setDictionary with the stored query.
 */
public abstract class MSDEngineBase
    implements
        DownloadListener,
        DictionaryReader.Provider
{
    /**
     * Null until setDictionary opens a reader, and null again after release; most public getters
     * return null, zero or false while it is null.
     */
    DictionaryReader dictionary = null;

    /**
     * open may replace this with an adapter that forwards only onDone, and the replacement is kept
     * for later calls.
     */
    ProgressListener progressListener;

    /**
     * Replaced on every initPronouncer call; null when the language given is null or empty.
     */
    IndexHolder pronouncer = null;

    /**
     * Language of the dictionary last chosen in setDictionary, later used to open the pronouncer.
     */
    String dictPath = null;

    /**
     * Set together with dataError when getWord or getEntry hits a MissingBlockException;
     * onLoadFinished clears it and sends onCancel if it was set.
     */
    boolean indexError = false;

    /**
     * Cleared at the start of onLoadFinished and set again by any missing-block failure.
     */
    boolean dataError = false;

    /**
     * Last resolved URI; new paths are resolved against it, and its path is compared with a new
     * one to decide whether the loader must be rebuilt.
     */
    MsdictUri query;

    /**
     * Set once readHeaderRangeAlt finds no range, so later loadList calls return false without
     * decoding; release resets it.
     */
    boolean exhausted = false;

    /**
     * Header list texts filled by loadList; null until the first successful decode and after
     * release.
     */
    String[] items = null;

    /**
     * Created by createReader in setDictionary; the stream query checks isComplete on it before
     * reading a record.
     */
    BlockLoader loader;

    public MSDEngineBase(ProgressListener listener) {
        super();
        this.progressListener = listener;
    }

    /**
     * Return the text of the element's content nodes
     */
    public static String extractText(Element elem) {
        // Descends at most three levels, entering the first child of a type 8, then a type 9, then
        // a type 7 element, each step only if the current type matches. It then concatenates the
        // text of that element and each following sibling; a sibling without text adds its first
        // child's text, and deeper text is skipped. Example: a type 7 element whose only child
        // holds "cat" yields "cat". elem must not be null.
        String pr = "";

        if (elem.getType() == 8)
            elem = elem.getFirstChild();

        if (elem.getType() == 9)
            elem = elem.getFirstChild();

        if (elem.getType() == 7)
            elem = elem.getFirstChild();

        while (elem != null) {
            if (elem.getTextChars() != null) {
                pr += new String(elem.getTextChars());
            } else if (elem.getFirstChild() != null
                && elem.getFirstChild().getTextChars() != null) {
                pr += new String(elem.getFirstChild().getTextChars());
            }
            elem = elem.getNextSibling();
        }

        return pr;
    }

    private void reportCount()
        throws
            Exception
    {
        // report the number of records as the progress range
        Dictionary.Record[] available = dictionary.available();
        // The count goes out as the range start with 0 as the end, and nothing is loaded; this
        // serves operation 5.
        progressListener.setRange(available.length, 0);
        progressListener.onDone();
    }

    private void loadAll()
        throws
            Exception
    {
        // Loads the block of every available record and reports i + 1 after each, so the final
        // position equals the range. A null record array skips straight to onDone.
        Dictionary.Record[] rec = dictionary.available();
        if (rec != null) {
            progressListener.setRange(rec.length, 0);
            for (int i = 0; i < rec.length; i++) {
                Dictionary.Record r = rec[i];

                // load each entry
                dictionary.ensureLoaded(r.offset);
                progressListener.setPosition(i + 1);
            }
        }
        progressListener.onDone();
    }

    /**
     * Returns false only when the list was already exhausted. It returns true both when the header
     * range is missing, which marks exhausted and leaves items unchanged, and when the list
     * decodes. setDictionary sends onReady only on true.
     */
    boolean loadList()
        throws
            FormatException,
            MissingBlockException,
            CorruptBlockException,
            IOException
    {
        if (exhausted)
            return false;
        AppConstants start = new AppConstants();
        AppConstants end = new AppConstants();

        if (!dictionary.readHeaderRangeAlt(start, end)) {
            exhausted = true;
            return true;
        }
        DictionaryReader r = dictionary;
        // start.value is the entry pointer and end.value is passed through as the second decode
        // argument.
        int startPtr = (int) start.value;
        int length = (int) end.value;
        String encoding = dictionary.getEncoding();
        RecordFilter filter = openDictionary(encoding);
        RecordFactory factory = createSearchOptions();
        Element pl = r.decodeEntry(startPtr, length, filter, factory);

        int indexOffset = 0;
        int count = 0;
        // The loop stops when e reaches the last child, so that child is not counted. With
        // children A, B, C the count is 2. With no children both ends are null and the count is 0.
        for (Element e = pl.getFirstChild(); e != pl.getLastChild(); e = e
            .getNextSibling()) {
            count++;
        }

        items = new String[count];

        // Walks the same children as the counting loop, so each slot of items is filled. The
        // RuntimeExceptions thrown on a bad shape reach the generic catch in setDictionary and go
        // to onError.
        for (Element e = pl.getFirstChild(); e != pl.getLastChild(); e = e
            .getNextSibling()) {
            // each item must be a list item (9) holding a text node (1)
            if (e.getType() != 9)
                throw new RuntimeException("Expected list item");
            if (e.getFirstChild() == null
                || e.getFirstChild().getType() != 1)
                throw new RuntimeException("Expected list item");

            String text = new String(e.getFirstChild().getTextChars());

            // save the item
            items[indexOffset] = text;
            indexOffset++;
        }

        return true;
    }

    /**
     * The first call fixes the list for the life of the engine; findDictionary and
     * findSimilarDictionary read the cached array directly.
     */
    public DictionaryInfo[] getDictionaries() {
        if (dictionaries == null)
            dictionaries = loadDictionaries();
        return dictionaries;
    }

    public String getDictionaryName() {
        if (dictionary != null)
            return dictionary.getName();
        return null;
    }

    public int getEntryCount() {
        if (dictionary == null)
            return 0;
        return dictionary.getIndexCount();
    }

    public DictIndex getDictionaryInfo() {
        if (dictionary == null)
            return null;
        return dictionary.getPrimaryBlock();
    }

    /**
     * Create the record filter for the dictionary
     * 
     * @param encoding
     *            the dictionary encoding
     * @return the filter used when decoding entries
     */
    protected abstract RecordFilter openDictionary(String encoding);

    /**
     * Operations 5 (count) and 4 (load all) are handled before the type switch and ignore the
     * type. Every other path either reports to the listener or throws. The parser is returned so
     * setDictionary can spot type 3 and skip its onDone.
     */
    protected LinkParser runQuery(MsdictUri uri)
        throws
            Exception
    {
        QueryParser parser = new QueryParser();

        if (!parser.parseQuery(uri.getQuery()))
            throw new Exception("Invalid query");

        if (parser.getOperation() == 5) {
            reportCount();
            return parser;
        }

        if (parser.getOperation() == 4) {
            loadAll();
            return parser;
        }

        switch (parser.getType()) {
        case 0:
            // word index
            if (parser.getOperation() == 0) {
                int offset;
                // Argument type 1 carries a word value that is looked up in the index; type 2
                // carries a numeric index used as is.
                if (1 == parser.getArgType()) {
                    AppConstants offsetRef = new AppConstants();
                    byte[] chars = parser.getValue().getBytes(
                        dictionary.getEncoding());
                    dictionary.readSegment(chars, false, offsetRef);
                    offset = (int) offsetRef.value;
                    // An offset one past the last entry is clamped to the last entry, so a count
                    // of 500 gives 499; an empty dictionary keeps 0.
                    if (offset == getEntryCount() && offset > 0)
                        offset--;
                } else {
                    Assert
                        .check(2 == parser
                            .getArgType());
                    offset = parser.getIndex();
                }
                progressListener.setPosition(offset);
                return parser;
            }
            if (parser.getOperation() == 1) {
                if (parser.getArgType() == 2) {
                    // Without a fragment, the part of the stored text from '#' onward is resolved
                    // onto the URI, so stored text "run#verb" adds the fragment "#verb" before
                    // showWord uses the URI.
                    if (uri.getFragment() == null) {
                        String raw = dictionary.getText(parser.getIndex());
                        int pos = raw.indexOf('#');
                        if (pos >= 0) {
                            uri = MsdictUri.resolve(uri, raw.substring(pos));
                        }
                    }
                    showWord(parser.getIndex(), uri.toString());
                    return parser;
                }
                if (parser.getArgType() != 1)
                    throw new Exception("Not Implemented");
                // look the word up in the index
                AppConstants offsetRef = new AppConstants();
                byte[] chars = parser.getValue().getBytes(
                    dictionary.getEncoding());
                // Only a reported match shows a word. The listener gets the word text and the
                // clamped position, while getWord and showWord use the unclamped offset.
                if (dictionary.readSegment(chars, true, offsetRef)) {
                    int offset = (int) offsetRef.value;
                    if (offset == getEntryCount() && offset > 0)
                        offset--;
                    progressListener.setText(dictionary.getWord((int) offsetRef.value));
                    progressListener.setPosition(offset);
                    showWord((int) offsetRef.value, uri.toString());
                } else
                    progressListener.showNotFound(uri.toString());
                return parser;
            }
            // Operations 2 and 3 both complete the value through showQueryResult and differ only
            // in the showInns flag, true for 2 and false for 3.
            if (parser.getOperation() == 2) {
                showQueryResult(parser.getValue(), uri, true);
                return parser;
            }
            if (parser.getOperation() != 3)
                throw new Exception("MSDict Query: Invalid operation");
            showQueryResult(parser.getValue(), uri, false);
            return parser;
        case 1: {
            // document read from the dictionary
            AppConstants start = new AppConstants();
            AppConstants end = new AppConstants();
            if (!dictionary.readHeaderRange(start, end)) {
                progressListener.showNotFound(uri.toString());
                return parser;
            }
            DictionaryReader r = dictionary;
            int startPtr = (int) start.value;
            int length = (int) end.value;
            RecordFilter filter = openDictionary(dictionary.getEncoding());
            RecordFactory factory = createSearchOptions();
            Element root = r.decodeEntry(startPtr, length, filter, factory);
            if (parser.getOperation() == 1) {
                if (parser.getArgType() != 1)
                    throw new Exception("Not Implemented");
                RecordTree tree = new RecordTree(root);
                if (tree.findRecordRef(parser.getValue(), start, end)) {
                    showRange(tree.findText(parser.getValue()), (int) start.value,
                        (int) end.value, uri.toString());
                    return parser;
                }
                progressListener.showNotFound(uri.toString());
                return parser;
            }
            if (parser.getOperation() != 0)
                throw new Exception("MSDict Query: Invalid operation");
            Element rep = fixTree(root);
            progressListener.showResult(null, rep, uri.toString());
            return parser;
        }
        case 2: {
            // raw record as a stream
            if (parser.getArgType() != 2)
                throw new Exception("Not Implemented");
            // Type 2 needs a numeric index. If the loader is not complete, the record is read to
            // its end in 1000-byte chunks and discarded. The source is then reopened because the
            // first one has been consumed.
            DictionaryReader.ChunkSource s = dictionary
                .getRecord(parser.getIndex());
            if (!loader.isComplete()) {
                // drain the record once while the loader is not ready
                byte[] data = new byte[1000];
                int n = s.readInto(data, data.length);
                while (n > 0)
                    n = s.readInto(data, data.length);
            }
            s.close();
            s = dictionary.getRecord(parser.getIndex());
            DefinitionStream stream = new DefinitionStream(s);

            // The content type is "?" plus the raw query, and the length is whatever the fresh
            // source reports as available.
            progressListener.showStream("?" + uri.getQuery(), s.available(),
                stream);
            return parser;
        }
        case 3:
            // pronunciation
            if (parser.getArgType() != 1)
                throw new Exception("Not Implemented");
            // The pronouncer language comes from the named dictionary when a name is given,
            // otherwise from dictPath, and is always opened online. setDictionary sends no onDone
            // for this type.
            if (parser.getDictName() != null) {
                DictionaryInfo d = findDictionary(uri.getPath(), parser
                    .getDictName());
                if (d == null || d.getLanguage() == null)
                    throw new Exception("Missing dictionary");
                String pd = d.getLanguage();
                initPronouncer(pd, true);
            } else {
                initPronouncer(dictPath, true);
            }
            if (pronouncer == null)
                throw new IndexException(2);
            progressListener.onBlockError();
            pronouncer.loadWord(this, parser.getValue());
            return parser;
        case 4:
            // definitions
            if (parser.getOperation() != 1)
                throw new Exception("Invalid operation");
            // Only operation 1 is accepted. A numeric index is shown directly; a word is first
            // resolved to a position by readTerms.
            if (parser.getArgType() == 2) {
                showDefinition(parser.getIndex(), uri.toString());
                return parser;
            }
            if (parser.getArgType() != 1)
                throw new Exception("Invalid query");
            AppConstants position = new AppConstants();
            if (!dictionary.readTerms(parser.getValue().getBytes(
                dictionary.getEncoding()), position)) {
                progressListener.showNotFound(uri.toString());
                return parser;
            }
            showDefinition((int) position.value, uri.toString());
            return parser;
        default:
            throw new Exception("Unexpected");
        }
    }

    protected abstract BlockLoader createReader(DictionaryInfo di)
        throws
            Exception;

    /**
     * Matching order: the similar dictionary of the same size and entry count, by full title or by
     * title before the first '-'; then any dictionary by full title; then any by title before '-';
     * finally a retry with the name cut at its first '-'. findSimilarDictionary calls
     * getDictionaries first, which fills the dictionaries array the loops read. The retried name
     * has no '-', so there is at most one retry. Example: "en-fr" against the title "en-gb" fails
     * all checks, then "en" matches the prefix of "en-gb".
     */
    public DictionaryInfo findDictionary(String path, String name) {
        int pos;
        DictionaryInfo d = findSimilarDictionary(path);
        if (d != null) {
            String dn = d.getTitle();
            if (dn != null) {
                if (dn.equalsIgnoreCase(name))
                    return d;

                // see whether the first portion of the name matches
                int offset = dn.indexOf('-');
                if (offset >= 0)
                    dn = dn.substring(0, offset);
                if (dn.equalsIgnoreCase(name))
                    return d;
            }
        }

        // lookup published names
        for (int i = 0; i < dictionaries.length; i++) {
            d = dictionaries[i];
            String dn = d.getTitle();
            if (dn != null && dn.equalsIgnoreCase(name))
                return d;
        }

        // check for a dictionary whose name starts with the same prefix
        for (int i = 0; i < dictionaries.length; i++) {
            d = dictionaries[i];
            String dn = d.getTitle();
            if (dn == null)
                continue;
            pos = dn.indexOf('-');
            if (pos >= 0) {
                dn = dn.substring(0, pos);
                if (dn.equalsIgnoreCase(name))
                    return d;
            }
        }

        // check for an abbreviated name
        pos = name.indexOf('-');
        if (pos >= 0) {
            return findDictionary(path, name.substring(0, pos));
        }
        return null;
    }

    /**
     * A MissingBlockException sets both error flags and sends onBlockError, so onLoadFinished can
     * later send onCancel; any other failure goes to onError. Each failure returns null.
     */
    public String getWord(int index) {
        if (dictionary == null)
            return null;
        try {
            return dictionary.getWord(index);
        } catch (MissingBlockException e) {
            indexError = true;
            dataError = true;
            progressListener.onBlockError();
            return null;
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    /**
     * Failures are logged and passed to onError; the runnable is handed to iterateEntries
     * unchanged.
     */
    public void prefetchWord(int index, final Runnable runnable) {
        if (dictionary == null)
            return;
        try {
            dictionary.iterateEntries(index, runnable);
        } catch (Exception e) {
            Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());

            onError(e);
        }
    }

    protected void showWord(int index, String query)
        throws
            Exception
    {
        // readEntryLocation fills the start and end of the entry, and the word's text becomes the
        // document title passed to showRange.
        AppConstants start = new AppConstants();
        AppConstants end = new AppConstants();
        dictionary.readEntryLocation(index, start, end);
        String text = dictionary.getWord(index);
        showRange(text, (int) start.value, (int) end.value, query.toString());
    }

    @Override
    public void onLoadFinished(BlockLoader loader, Throwable error) {
        // Runs when the loader finishes. On error it reports, clears indexError and ends with
        // onDone. Otherwise it sends onCancel if an index block had been missing, then reruns
        // setDictionary on the stored query. setDictionary stores that query even on a missing
        // block, so the retry repeats the failed request.
        dataError = false;
        progressListener.onStart();
        if (error != null) {
            indexError = false;
            onError(error);
            progressListener.onDone();
            return;
        } else {
            if (indexError) {
                indexError = false;
                progressListener.onCancel();
            }
        }

        setDictionary(query.toString());
    }

    /**
     * Open the dictionary
     * 
     * @param dict
     *            the dictionary
     */
    public void open(DictionaryInfo dict, final Runnable runnable) {
        // open dictionary
        if (runnable != null) {
            progressListener = new ProgressListener() {

                @Override
                public void onDone() {
                    runnable.run();
                }

                // not needed
                @Override
                public void setRange(long start, long end) {
                }

                @Override
                public void setPosition(int position) {
                }

                @Override
                public void showNotFound(String query) {
                }

                @Override
                public void showResult(String doc, Element rep, String query) {
                }

                @Override
                public void showStream(String contentType, int length,
                    InputStream stream) {
                }

                @Override
                public void setText(String text) {
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onBlockError() {
                }
            };
        }
        setDictionary(dict.getKey());
    }

    void showRange(String doc, int offset, int end, String query)
        throws
            Exception
    {
        // A fresh filter and factory are built for each decode; end is passed as the decode's
        // second argument, as every caller supplies it.
        String encoding = dictionary.getEncoding();
        RecordFilter filter = openDictionary(encoding);
        RecordFactory factory = createSearchOptions();
        Element rep = dictionary.decodeEntry(offset, end, filter, factory);
        progressListener.showResult(doc, rep, query);
    }

    /**
     * Perform a query that completes the value passed in
     * 
     * @param key
     *            the argument passed in to the query
     * @param ref
     *            the query uri
     * @throws Exception
     */
    void showQueryResult(String key, MsdictUri ref, boolean showInns)
        throws
            Exception
    {
        // The position starts from readSegment, clamped as in runQuery, but any value other than
        // -1 that lookup writes into endRef replaces it. For example, lookup writing 42 sets the
        // position to 42. A null tree reports not found.
        byte[] chars = key.getBytes(dictionary.getEncoding());
        AppConstants offsetRef = new AppConstants();
        dictionary.readSegment(chars, true, offsetRef);
        int pos = (int) offsetRef.value;
        if (pos == getEntryCount() && pos > 0)
            pos--;

        // -1 marks that lookup supplied no position of its own.
        AppConstants endRef = new AppConstants(-1L);
        Element rep = dictionary.lookup(chars, showInns, openDictionary(dictionary
            .getEncoding()), createSearchOptions(), progressListener, endRef);

        if (endRef.value != -1)
            pos = (int) endRef.value;

        // update the location
        progressListener.setText(key);
        progressListener.setPosition(pos);
        if (rep == null)
            progressListener.showNotFound(ref.toString());
        else
            progressListener.showResult(key, rep, ref.toString());
    }

    public void initPronouncer(String language, boolean online)
        throws
            Exception
    {
        if (language != null && language.length() > 0) {
            pronouncer = new IndexHolder();
            if (online) {
                pronouncer.openWordIndex(this, language);
            } else {
                short voice;
                if (dictionary.getCopyright().equalsIgnoreCase("oxford"))
                    voice = 0;
                else if (dictionary.getCopyright().equalsIgnoreCase(
                    "cambridge"))
                    voice = 3;
                else if (dictionary.getCopyright().equalsIgnoreCase("collins"))
                    voice = 4;
                else
                    voice = 0;
                pronouncer.openIndex(this, language, voice, dictionary.getVersion(),
                    dictionary.getEntryCount(), dictionary.getFlags(),
                    dictionary.readHeaderEntry(null), dictionary
                        .getDescription());
            }
            pronouncer.setListener(getPronouncerSink());
        } else {
            pronouncer = null;
        }
    }

    public void reportError(Throwable e) {
        // Reports the error if there is one and then cancels, unlike finishWithError, which sends
        // onStart and onDone.
        if (e != null)
            onError(e);
        if (progressListener != null)
            progressListener.onCancel();
    }

    public String getEncoding() {
        if (dictionary == null)
            return null;
        return dictionary.getEncoding();
    }

    public boolean isFullyCached() {
        // True only when block 1 is loaded, the record list can be read and each record's offset
        // is loaded. An empty record list counts as cached. An exception while reading the list
        // gives false. The dictionary must already be open.
        if (dictionary.isLoaded(1)) {
            Dictionary.Record[] records = null;
            try {
                records = dictionary.available();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (records != null) {
                for (int i = 0; i < records.length; i++) {
                    Dictionary.Record r = records[i];
                    if (!dictionary.isLoaded(r.offset))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    protected boolean isSpecialType() {
        // dictionary formats whose nested link entries get removed
        if ((dictionary.getVersion() == 26) && (dictionary.getEntryCount() == 1))
            return true;

        if ((dictionary.getVersion() == 59) && (dictionary.getEntryCount() == 4))
            return true;
        if ((dictionary.getVersion() == 59) && (dictionary.getEntryCount() == 5))
            return true;

        if ((dictionary.getVersion() == 56) && (dictionary.getEntryCount() == 3))
            return true;
        if ((dictionary.getVersion() == 56) && (dictionary.getEntryCount() == 4))
            return true;
        if ((dictionary.getVersion() == 56) && (dictionary.getEntryCount() == 5))
            return true;
        return false;
    }

    public boolean isOpen() {
        if (dictionary == null)
            return false;
        return true;
    }

    public boolean hasDictionary() {
        return dictionary != null;
    }

    public boolean hasItems() {
        return items != null;
    }

    public int getItemCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * Walks the whole tree in document order through getNextInTree and edits it in place. In
     * special dictionaries a type 8 element with two or more type 8 ancestors is detached. The
     * walk resumes from the node before it, so the next step skips the removed subtree. That
     * previous node passes through the styling checks below once more.
     */
    Element fixTree(Element root) {
        // style headings and links, rewrite link targets as definition
        // queries and, for special dictionaries, remove nested entries

        TextStyle linkStyle = new TextStyle();
        // Fixed style values applied to every link that has a target.
        linkStyle.pageBreak = 0xFF;
        linkStyle.lineSpacing = 1;
        linkStyle.flags = 8704;

        TextStyle boldStyle = new TextStyle();
        boldStyle.fontFamily = 2;
        boldStyle.fontSize = 2;
        boldStyle.flags = 16384;
        Element e = root;

        // determine if the current dictionary is one of the types we want to
        // simplify definitions for
        //
        boolean special = isSpecialType();

        while (e != null) {
            if (e.getType() == 8 && special) {
                // determine the nesting level of the element
                int level = 0;
                for (Element n = e.getParent(); n != null; n = n.getParent()) {
                    if (n.getType() == 8)
                        level++;
                }
                // keep the top levels intact and strip out anything below that
                if (level >= 2) {
                    Element py = e.getPrevInTree();
                    // continue from the previous node after detaching
                    e.detach();
                    e = py;
                }
            }
            // Type 9 elements are set in bold; type 7 elements with attribute 1 are treated as
            // links.
            if (e.getType() == 9) {
                e.setStyle(boldStyle);
            } else if (e.getType() == 7) {
                String attachment = e.getAttribute(1);
                if (attachment != null) {
                    e.setStyle(linkStyle);

                    // encode a reference
                    RecordLocation unref = new RecordLocation();

                    // create a reference relative to the current repository
                    unref.setType((byte) 1);
                    unref.setMethod((byte) 1);

                    // When attribute 2 is absent, the link must hold exactly one text child, and
                    // Assert.check enforces that shape.
                    if (e.getAttribute(2) == null) {
                        String spelling = null;
                        Assert
                            .check(e.getFirstChild() != null
                                && e.getFirstChild().getType() == 1
                                && e.getFirstChild() == e.getLastChild());

                        if (e.getFirstChild().getTextChars() != null)
                            spelling = new String(e.getFirstChild()
                                .getTextChars());
                    }

                    String text = extractText(e);
                    unref.setText(text);
                    e.setAttribute(1, '?' + unref.toString());
                }
            }

            e = e.getNextInTree();
        }
        return root;
    }

    public abstract Storage getPronouncerStorage();

    public abstract PronouncerVoice getPronouncerVoice();

    /**
     * Same error handling as getWord, but it returns the entry prefix.
     */
    public String getEntry(int index) {
        if (dictionary == null)
            return null;
        try {
            return dictionary.getPrefix(index);
        } catch (MissingBlockException e) {
            indexError = true;
            dataError = true;
            progressListener.onBlockError();

            return null;
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    protected void showDefinition(int index, String query)
        throws
            Exception
    {
        // readEntryRange supplies the range here rather than readEntryLocation as in showWord, and
        // the raw string for the index becomes the document title.
        AppConstants start = new AppConstants();
        AppConstants end = new AppConstants();
        dictionary.readEntryRange(index, start, end);
        String text = dictionary.getRawString(index);
        showRange(text, (int) start.value, (int) end.value, query.toString());
    }

    public void finishWithError(Throwable e) {
        if (e != null)
            onError(e);
        // onStart is sent before onDone so the listener sees a full start-to-finish cycle even on
        // failure.
        if (progressListener != null) {
            progressListener.onStart();
            progressListener.onDone();
        }
    }

    protected abstract AudioSink getPronouncerSink();

    protected abstract void onError(Throwable t);

    /**
     * An InputStream over a ChunkSource that refills a 65535-byte buffer whenever it runs dry. A
     * DictException during a refill ends the stream with -1.
     */
    static class DefinitionStream
        extends InputStream
    {
        DictionaryReader.ChunkSource source;

        byte buffer[] = new byte[65535];

        int position = 0;

        int limit = 0;

        public DefinitionStream(DictionaryReader.ChunkSource firstStream) {
            super();
            source = firstStream;
        }

        @Override
        public void close()
            throws
                IOException
        {
            // Closes the underlying chunk source before the stream itself.
            source.close();
            source = null;
            super.close();
        }

        @Override
        public int read()
            throws
                IOException
        {
            // A refill happens only when the buffer is used up. If readInto returns zero or less,
            // position is not below limit and -1 is returned.
            if (position == limit) {
                try {
                    limit = source.readInto(buffer, buffer.length);
                } catch (DictException e) {
                    return -1;
                }
                position = 0;
            }
            if (position < limit) {
                // Masking maps the signed byte into 0 to 255, so a byte of -1 reads as 255 and is
                // not taken for end of stream.
                int ch = 0xFF & buffer[position];
                position++;
                return ch;
            }
            return -1;
        }
    }

    /**
     * Failures are logged, passed to onError and then answered with false.
     */
    public boolean isWordCached(int index) {
        if (dictionary == null)
            return false;
        try {
            return dictionary.hasEntry(index);
        } catch (Exception e) {
            Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());
            onError(e);
        }
        return false;
    }

    public boolean isDefinitionCached(int index) {
        if (dictionary == null)
            return false;
        AppConstants startOffset = new AppConstants();
        AppConstants end = new AppConstants();
        try {
            // A definition counts as cached when the block holding its start offset is loaded; the
            // end offset is not checked.
            dictionary.readEntryLocation(index, startOffset, end);
            return dictionary.isBlockLoaded((int) startOffset.value);
        } catch (Exception e) {
            Log.w("MSDEngineBase", "Cannot check if word definition is cached: " + e.getMessage());
            onError(e);
        }
        return false;
    }

    /**
     * items must be non-null and the index below getItemCount.
     */
    public String getItem(int index) {
        return items[index];
    }

    /**
     * An exact-match lookup. Encoding, dictionary and I/O failures are printed and answered with
     * false. The dictionary must be open.
     */
    public boolean isValidWord(String text) {
        try {
            byte[] chars = text.getBytes(dictionary.getEncoding());
            AppConstants ref = new AppConstants();
            return dictionary.readSegment(chars, true, ref);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DictException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public abstract DictionaryInfo[] loadDictionaries();

    protected abstract RecordFactory createSearchOptions();

    /**
     * Cache filled lazily by getDictionaries.
     */
    DictionaryInfo dictionaries[] = null;

    /**
     * Matches the first entry whose key equals the name, ignoring case.
     */
    DictionaryInfo getDictionaryByName(String name) {
        DictionaryInfo[] list = getDictionaries();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getKey().equalsIgnoreCase(name))
                return list[i];
        }
        return null;
    }

    /**
     * A null path part keeps the current dictionary, which the assertion requires to exist. A new
     * path releases the old reader and loader and builds new ones. A reader is then opened if none
     * is present, the header list is loaded and any query runs. onDone is sent afterwards except
     * for type 3 queries.
     */
    public void setDictionary(String path) {
        MsdictUri uri = MsdictUri.resolve(query, path);

        // make sure the scheme is msdict
        String key = uri.getScheme();
        Assert.check(key == null || key.equalsIgnoreCase("msdict"));

        // the dictionary name is the path component
        String name = uri.getPath();
        Assert.check(name != null || dictionary != null);
        try {
            // reload the reader whenever the path changes
            if (loader == null || (name != null && !name.equals(query.getPath()))) {
                DictionaryInfo di = getDictionaryByName(name);
                if (di == null)
                    throw new Exception("Dictionary not found");

                // close the dictionary
                release();

                // open the block loader for this dictionary
                loader = createReader(di);

                // remember the base path to the dictionary
                dictPath = di.getLanguage();
            }
            query = uri;

            // release has nulled the reader after a rebuild, so a new one is opened on the fresh
            // loader; an unchanged path reuses the open reader.
            if (dictionary == null) {
                DictionaryReader r = new DictionaryReader(this);

                r.open(loader);
                dictionary = r;

                initPronouncer(dictPath, true);
            }

            if (loadList())
                progressListener.onReady();
            if (uri.getQuery() != null && runQuery(uri).getType() == 3) {
                // pronunciation queries do not report completion here
                return;
            }
            progressListener.onDone();
        } catch (MissingBlockException e) {
            // The URI is stored even on failure, so onLoadFinished's retry resolves and runs this
            // same request.
            dataError = true;
            progressListener.onBlockError();
            query = uri;
        } catch (Exception e) {
            onError(e);
            progressListener.onDone();
        }
    }

    /**
     * Returns the first other dictionary whose size and entry count both equal those of the named
     * one, or null if the name is unknown or none matches.
     */
    public DictionaryInfo findSimilarDictionary(String path) {
        // Find another dictionary with the same size and entry count
        DictionaryInfo info = getDictionaryByName(path);

        if (info == null)
            return null;
        DictionaryInfo[] list = dictionaries;
        for (int i = 0; i < list.length; i++) {
            DictionaryInfo candidate = list[i];

            if (info.getSize() == candidate.getSize()
                && info.getEntryCount() == candidate.getEntryCount()
                && !path.equals(candidate.getKey()))
                return candidate;
        }
        return null;
    }

    /**
     * Closes the reader before the loader it reads from; an IOException from the loader goes to
     * onError. It then resets the list state and sends onReady.
     */
    public void release() {
        if (dictionary != null)
            dictionary.close();
        dictionary = null;

        if (loader != null) {
            try {
                loader.close();
            } catch (IOException e) {
                onError(e);
            }
            loader = null;
        }

        exhausted = false;
        items = null;

        progressListener.onReady();
    }

}
