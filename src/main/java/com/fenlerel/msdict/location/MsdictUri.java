/*
 * Splits a URI string into scheme, path, query and fragment, and rebuilds a string from whichever
 * parts are non-empty. resolve copies an optional base URI first, then lets the relative text
 * replace its parts from the end backwards: fragment, then scheme, then path and query. parse is
 * resolve with no base, so absent parts stay null.
 */
package com.fenlerel.msdict.location;

public class MsdictUri {

    protected MsdictUri() {}

    public MsdictUri(MsdictUri other) {
        scheme = other.scheme;
        path = other.path;
        query = other.query;
        fragment = other.fragment;
    }

    /**
     * Example: resolve(null, "msdict:/a?b#c") gives fragment "c", scheme "msdict", path "/a" and
     * query "b".
     */
    public static MsdictUri resolve(MsdictUri base, String relative) {
        MsdictUri uri;

        if (base == null)
            uri = new MsdictUri();
        else
            uri = new MsdictUri(base);

        int i;
        // The fragment is cut off first, so a '#' is never read as part of the query. Text without
        // '#' clears any fragment copied from the base.
        i = relative.indexOf('#');
        if (i >= 0) {
            uri.fragment = relative.substring(i + 1);
            relative = relative.substring(0, i);
        } else
            uri.fragment = null;

        // When only "#x" or nothing was given, the base's scheme, path and query are kept
        // unchanged.
        if (relative.length() == 0)
            return uri;

        String spath = relative;
        boolean hasScheme = false;

        char ch = relative.charAt(0);
        // A scheme must start with an ASCII letter and continue with ASCII letters, digits, '+',
        // '-' or '.' up to a colon. Any other character ends the scan, so "a/b:c" has no scheme
        // and stays a path.
        if (Character.isLetter(ch) && ch < 128)
            for (i = 1; i < relative.length(); i++) {
                ch = relative.charAt(i);
                if (ch == ':') {
                    uri.scheme = relative.substring(0, i);
                    // A new scheme discards the base's path and query.
                    uri.path = null;
                    uri.query = null;
                    relative = relative.substring(i + 1);
                    // "msdict:" alone yields a scheme with null path and query.
                    if (relative.length() == 0)
                        return uri;

                    spath = relative;
                    hasScheme = true;
                    break;
                }
                if ((ch >= 128 || !Character.isLetterOrDigit(ch)) &&
                        ch != '+' && ch != '-' && ch != '.')
                    break;
            }

        // After a scheme, only an absolute path is split into path and query
        if (!hasScheme || spath.charAt(0) == '/') {
            i = spath.indexOf('?');
            if (i >= 0) {
                uri.query = spath.substring(i + 1);
                spath = spath.substring(0, i);
            } else
                uri.query = null;
            
            // An empty path before '?' keeps the base's path, so "?q" against a base replaces only
            // the query.
            if(spath.length() > 0)
            	uri.path = spath;

            return uri;
        }
        else {
            // After a scheme, text not starting with '/' is kept whole as the path, including any
            // '?'. The query stays null from the reset above.
            uri.path = spath;
            return uri;
        }
    }

    public static MsdictUri parse(String uri) {
        return resolve(null, uri);
    }

    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getFragment() {
        return fragment;
    }

    @Override
    public String toString() {
        // Null or empty parts are skipped along with their separators. No "//" authority is ever
        // written.
        StringBuffer buf = new StringBuffer();

        if (scheme != null && scheme.length() > 0) {
            buf.append(scheme);
            buf.append(":");
        }

        if (path != null && path.length() > 0)
            buf.append(path);

        if (query != null && query.length() > 0) {
            buf.append('?');
            buf.append(query);
        }

        if (fragment != null && fragment.length() > 0) {
            buf.append('#');
            buf.append(fragment);
        }

        return buf.toString();
    }

    protected String scheme;
    protected String path;
    protected String query;
    protected String fragment;
}
