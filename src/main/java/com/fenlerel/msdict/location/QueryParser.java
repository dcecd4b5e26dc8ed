/*
 * Reads the query of an MSDict link into the fields it inherits: type, method, lang, kind, index
 * and text. parseQuery takes '&'-separated parameters one at a time through splitParam, in a fixed
 * order: an optional type word, an optional method word, an optional lang=value, then idx=number
 * or txt=text. Any parameter left over makes it return false. decode accepts the characters
 * allowed by isAllowed, isReserved and isMark, plus %XX escapes, and reads the resulting bytes as
 * UTF-8.
 */
package com.fenlerel.msdict.location;

import java.io.UnsupportedEncodingException;

public class QueryParser extends LinkParser {

    /**
     * Cuts the first parameter off params, writes its name and value into the reused buffers, and
     * returns the rest, or null if there is none. Example: "lang=en&idx=5" gives name "lang",
     * value "en" and returns "idx=5". A parameter without '=' leaves value empty.
     */
    static String splitParam(String params, StringBuffer name, StringBuffer value) {
        // On null input the buffers keep their old contents, so parseQuery still sees the last
        // parameter read after the string runs out.
        if (params == null || name == null || value == null)
            return params;

        name.setLength(0);
        value.setLength(0);

        int i;
        String param;

        i = params.indexOf('&');
        if (i >= 0) {
            param = params.substring(0, i);
            params = params.substring(i + 1);
        }
        else {
            param = params;
            params = null;
        }

        i = param.indexOf('=');
        if (i >= 0) {
            value.append(param.substring(i + 1));
            name.append(param.substring(0, i));
        } else
            name.append(param);

        return params;
    }

    /**
     * These characters are allowed unescaped in decode's input.
     */
    static boolean isReserved(char ch) {
        switch (ch) {
        case ';':
        case '/':
        case '?':
        case ':':
        case '@':
        case '&':
        case '=':
        case '+':
        case ',':
        case '$':
            return true;
        default:
            return false;
        }
    }

    static boolean isMark(char ch) {
        switch (ch) {
        case '-':
        case '_':
        case '.':
        case '!':
        case '~':
        case '*':
        case '\'':
        case '(':
        case ')':
            return true;
        default:
            return false;
        }
    }

    /**
     * Only ASCII letters and digits, the reserved set and the mark set pass. Space, '%' handling
     * aside, and any non-ASCII character must arrive percent-encoded.
     */
    static boolean isAllowed(char ch) {
        if (ch >= '0' && ch <= '9')
            return true;
        else if (ch >= 'a' && ch <= 'z')
            return true;
        else if (ch >= 'A' && ch <= 'Z')
            return true;
        else if (isReserved(ch))
            return true;
        else if (isMark(ch))
            return true;
        else
            return false;
    }

    /**
     * Parses an unsigned decimal, e.g. "42": 0*10+4=4, then 4*10+2=42. An empty string yields 0,
     * and a sign or any other non-digit throws.
     */
    protected static int parseIndex(String n) {

        int result = 0;

        for (int i = 0; i < n.length(); i++) {
            int ch = (int) n.charAt(i);

            if (ch < '0' || ch > '9')
                throw new RuntimeException("Invalid MSDict query");
            ch -= '0';
            result = 10 * result + ch;
        }

        return result;
    }

    public static String decode(String buffer) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        int charCount = buffer.length();
        for (int i = 0; i < charCount; i++) {
            int ch;
            if (buffer.charAt(i) == '%') {
                // Both hex digits must exist: for "%4" at the end, charCount - i is 2, so decoding
                // fails.
                if (charCount - i < 3)
                    throw new UnsupportedEncodingException();
                i++;

                ch = buffer.charAt(i);
                if (ch >= 'a' && ch <= 'f')
                    ch = ch - 'a' + 10;
                else if (ch >= 'A' && ch <= 'F')
                    ch = ch - 'A' + 10;
                else if (ch >= '0' && ch <= '9')
                    ch = ch - '0';
                else
                    throw new UnsupportedEncodingException();

                // The first digit is the high nibble: "%4A" gives 4*16 + 10 = 74.
                ch = ch * 16;

                i++;

                int ch2 = buffer.charAt(i);
                if (ch2 >= 'a' && ch2 <= 'f')
                    ch += (ch2 - 'a' + 10);
                else if (ch2 >= 'A' && ch2 <= 'F')
                    ch += (ch2 - 'A' + 10);
                else if (ch2 >= '0' && ch2 <= '9')
                    ch += (ch2 - '0');
                else
                    throw new UnsupportedEncodingException();
            } else if (buffer.charAt(i) == '&')
                break;
            else if (!isAllowed(buffer.charAt(i)))
                throw new UnsupportedEncodingException();
            else
                ch = buffer.charAt(i);

            sb.append((char) ch);

        }

        // Every collected char is at most 0xFF, so the byte cast keeps its value. The bytes are
        // then read as UTF-8, so "%C3%A9" becomes "é". '+' stays '+'.
        byte b[] = new byte[sb.length()];
        for (int i = 0; i < sb.length(); i++) {
            byte ch = (byte) sb.charAt(i);
            b[i] = ch;
        }

        return new String(b, "utf8");

    }

    /**
     * Trace: "hidden&locate&lang=en&idx=12" gives type 4, method 0, lang "en", kind 2 and index
     * 12, with nothing left over, so the result is true.
     */
    public boolean parseQuery(String query) {

        StringBuffer param = new StringBuffer();
        StringBuffer value = new StringBuffer();

        query = splitParam(query, param, value);

        // When no type word or method word is present, type falls back to 0 (article) and method
        // to 1 (open).
        type = 0;

        String n;

        method = 1;

        n = param.toString();

        if (n.equals("article")) {
            type = 0;
            // Each recognised word consumes its parameter so the next check sees the following
            // name.
            query = splitParam(query, param, value);
        } else if (n.equals("hidden")) {
            type = 4;
            query = splitParam(query, param, value);
        } else if (n.equals("special")) {
            type = 1;
            query = splitParam(query, param, value);
        } else if (n.equals("data")) {
            type = 2;
            query = splitParam(query, param, value);
        } else if (n.equals("audio")) {
            type = 3;
            query = splitParam(query, param, value);
        }

        n = param.toString();

        if (n.equals("open")) {
            method = 1;
            query = splitParam(query, param, value);
        } else if (n.equals("locate")) {
            method = 0;
            query = splitParam(query, param, value);
        } else if (n.equals("variants")) {
            method = 2;
            query = splitParam(query, param, value);
        } else if (n.equals("variant-list")) {
            method = 3;
            query = splitParam(query, param, value);
        } else if (n.equals("cache-index"))
            method = 4;
        else if (n.equals("cache-1st-record"))
            method = 5;

        // lang is reset on every call and its value is taken as written, without percent-decoding.
        lang = null;
        if (param.toString().equals("lang")) {
            lang = value.toString();
            query = splitParam(query, param, value);
        }

        // index and text are not reset, so they keep earlier values when kind ends up 0.
        kind = 0;

        n = param.toString();
        if (n.equals("idx")) {
            kind = 2;
            // A non-numeric index throws a RuntimeException instead of returning false.
            index = parseIndex(value.toString());
        }
        else if (n.equals("txt")) {
            kind = 1;
            try {
                text = decode(value.toString());
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }

        // idx and txt do not advance either, so any parameter after them lands here.
        if (query != null)
            return false; // unsupported tokens at the end

        return true;
    }

}
