package com.fenlerel.msdict.location;

/**
 * The parts of a dictionary link query such as "article&open&txt=word" or "data&idx=3".
 * type: 0 article, 1 special, 2 data, 3 audio, 4 hidden. method: 0 locate, 1 open, 2 variants,
 * 3 variant-list, 4 cache-index, 5 cache-1st-record. kind: 0 none, 1 text, 2 index.
 */
public class LinkParser {
    protected byte type;
    protected byte method;
    protected String lang;
    protected int kind;
    protected int index;
    protected String text;

    /** Parses a query (without the '?'); null when the query is null or not a valid link. */
    public static LinkParser parse(String query) {
        if (query == null)
            return null;
        QueryParser parser = new QueryParser();
        if (!parser.parseQuery(query))
            return null;
        return parser;
    }

    /**
     * True when the link's query asks the pronunciation server ("audio"): the engine downloads
     * and plays the sound itself, so its callers need no stream.
     */
    public static boolean isDataLink(String uri) {
        LinkParser link = parse(MsdictUri.parse(uri).getQuery());
        return link != null && link.type == 3;
    }

    /**
     * True when the link's query asks for a data record ("data"): a pronunciation stored in the
     * dictionary, which comes back as a stream for the audio player.
     */
    public static boolean isAudioLink(String uri) {
        LinkParser link = parse(MsdictUri.parse(uri).getQuery());
        return link != null && link.type == 2;
    }

    public int getType() {
        return type;
    }

    public int getOperation() {
        return method;
    }

    public int getArgType() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return text;
    }

    public String getDictName() {
        return lang;
    }
}
