/*
 * Builds and applies a collation table for comparing dictionary keys held as byte arrays. The
 * table comes either from a binary block that starts with an eight-byte signature (loadIndex) or
 * from a packed element stream fed through PackedBitDecoder to the IndexLoader handler. Both
 * routes append Section objects with addSection and then fill the newest section (tail) through
 * addEntry, addMapping and addRange, so a section must exist before those calls. A comparison
 * reads both keys through a CharReader, which substitutes string entries, then through
 * nextMappedChar, which drops delimited spans, and turns each character into a weight from the
 * section's ranges. Sections are tried in list order and the first non-zero difference decides,
 * with numeric annotations and "X, Y" pairs used to break ties.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.layout.PackedBitDecoder;
import com.fenlerel.layout.PackedBitDecoder.Code;
import com.fenlerel.layout.ParserHandler;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.dictionary.FormatException;

public class DictIndex
{
    /**
     * Replacement rule: when the key bytes occur in the input, the reader emits the characters of
     * value instead. The entries of one section form a singly linked list that addEntry keeps in
     * descending byte order.
     */
    static class StringEntry
    {
        public byte []       key     = null;
        public byte []       value   = null;
        public StringEntry   next    = null;
    }
    
    /**
     * Yields the characters of data[begin, begin+length) one at a time, decoding UTF-8 when utf8
     * is set, and substitutes the value of any StringEntry whose key matches at the read position.
     * The pos/end window walks the source while current/offset walk a replacement value; only one
     * of the two advances on a given call.
     */
    static class CharReader
    {
        public CharReader(StringEntry rootWords, byte[] content, int begin, int length, boolean utf8)
        {
            data = content;
            pos = begin;
            end = begin + length;
            offset = 0;
            this.utf8 = utf8;
            current = null;
            this.root = rootWords;
        }
        
        /**
         * Returns 0 once the window is exhausted and no replacement is pending, and callers use
         * that as the end marker. At each source position the entries are tried in list order and
         * the first match wins. After a match the loop restarts so it can emit from the value, and
         * an empty value simply drops the key bytes.
         */
        public char nextChar()
        {
            for (;;)
            {
                char[] unicode = new char[1];
                int i;
                
                if (current == null)
                {
                    if (pos == end)
                        return 0;
                    
                    // look for a word
                    for (current = root; current != null; current = current.next)
                    {
                        int count = matchEntry(current);
                        if (count != 0)
                        {
                            // found
                            offset = 0;
                            // Same effect as pos += count: the key bytes are consumed, so the
                            // source resumes after them once the value is spent.
                            for (i = 0; i < count; i++)
                                pos++;
                            break;
                        }
                    }
                    
                    if (current != null)
                    {
                        // continue with the replacement value
                        continue;
                    }
                    
                    // Default when UTF-8 is off: each byte becomes the char of the same unsigned
                    // value, e.g. 0xE9 becomes U+00E9. UTF-8 decoding overwrites it when enabled.
                    unicode[0] = (char)(data[pos] & 0xFF);
                    int skip;
                    
                    if (utf8)
                    {
                        if ((skip = DictIndex.decodeUtf8Char(data, pos, unicode)) < 0)
                        {
                            // bad encoding
                            skip = 1;
                            Assert.check(false);
                            unicode[0] = (char)(data[pos] & 0xFF);
                        }
                    }
                    else
                    {
                        skip = 1;
                    }
                    
                    pos += skip;
                }
                else
                {
                    // End of the replacement value: reading goes back to the source, which may
                    // itself start another replacement.
                    if (offset == current.value.length)
                    {
                        current = null;
                        continue;
                    }
                    
                    // convert char to unicode
                    unicode[0] = (char)(current.value[offset] & 0xFF);
                    int skip;
                    if (utf8)
                    {
                        if ((skip = DictIndex.decodeUtf8Char(current.value, offset, unicode)) < 0)
                        {
                            // bad encoding
                            skip = 1;
                            Assert.check(false);
                            unicode[0] = (char)(current.value[offset] & 0xFF);
                        }
                    }
                    else
                    {
                        skip = 1;
                    }
                    
                    offset = (int) (offset + skip);
                }
                
                return unicode[0];
                
            }
        }
        
        // returns the length of the entry key if it matches at the current position, else 0
        int       matchEntry(StringEntry entry)
        {
            Assert.check(entry.key != null && entry.key.length > 0);
            Assert.check(entry.value != null);

            int i = pos;
            int matched = 0;
            
            // match the record string with the current substring
            while (i < end)
            {
                if (entry.key.length == matched)
                {
                    // fully matched
                    return matched;
                }
                
                if (entry.key[matched++] != data[i++])
                    return 0;
            }
            
            if (matched < entry.key.length)
            {
                // partial match
                return 0;
            }
            
            return matched;
        }
        
        /**
         * Head of the section's entry list. Both readers of one comparison share it and only read
         * it.
         */
        StringEntry   root;
        
        /**
         * Entry whose value is being emitted, or null while the source is read; offset indexes
         * into that value.
         */
        StringEntry   current;
        byte []       data;
        int           pos;
        int           end;
        int           offset;
        boolean       utf8;
    }
        
    /**
     * Pair of delimiters: from opens a span that nextMappedChar skips and to closes it, e.g. '('
     * and ')' when loadIndex sees flag 0x01.
     */
    static class Mapping
    {
        public char       from  = 0;
        public char       to    = 0;
        public Mapping    next  = null;
    }
    
    /**
     * Run of count consecutive characters starting at start, whose weights are value, value+1 and
     * so on. A section's ranges stay sorted by start, and addRange merges neighbours that continue
     * each other.
     */
    static class Range
    {
        public char       start = 0;
        public long       value = 0;
        public int        count = 0;
        public Range      next  = null;
    }
    
    /**
     * One comparison level: its entries rewrite the input, its mappings drop spans and its ranges
     * give weights. Sections are linked from head to tail and compared in that order.
     */
    static class Section
    {
        public StringEntry entries  = null;
        public Range       ranges   = null;
        public Mapping     mappings = null;
        public Section     next     = null;
    }
    
    /**
     * Empty index with one section that holds no rules, flags 0 and limit 1. Comparisons therefore
     * use only the first section and weigh each byte by its own unsigned value.
     */
    public DictIndex()
    {
        flags = 0;
        limit = 1;
        addSection();
    }
    
    /**
     * The field defaults leave flags and limit at 0, so afterwards they hold only what load reads
     * from the data.
     */
    public DictIndex(byte []bytes) throws DictException
    {
        head = null;
        tail = null;
        load(bytes);
    }
    
    /**
     * Chooses the reader by signature. Input that begins with the eight bytes below goes to
     * loadIndex without them; anything shorter or different goes to parseContent as a packed
     * element stream. Both append sections to whatever list already exists.
     */
    public void load(byte []bytes) throws DictException
    {
        byte []id = new byte [] {'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S'};
        
        if (bytes.length < id.length)
        {
            parseContent(bytes);
            return;
        }
        
        for (int i = 0; i < id.length; i++)
        {
            if (id[i] != bytes[i])
            {
                parseContent(bytes);
                return;
            }
        }
        
        // skip id
        loadIndex(copyBytes(bytes, id.length, bytes.length - id.length));
    }
    
    /**
     * Compares whole arrays. bAll uses every section instead of only the first limit, and
     * orderResults turns on the numeric tie-break. The sign of the result orders the keys as
     * compareTo does.
     */
    public int compareKeysWithOptions(byte []lhs, byte []rhs, boolean bAll, boolean orderResults)
    {
        return compareKeysFrom(lhs, 0, lhs.length, rhs, 0, rhs.length, bAll, orderResults);
    }
    
    /**
     * Shorthand that always applies the numeric tie-break.
     */
    int       compareKeys(byte []lhs, byte []rhs, boolean bAll)
    {
        return compareRangeFlagged(lhs, 0, lhs.length, rhs, 0, rhs.length, bAll);
    }
    
    /**
     * Counts the bytes from pos up to the first zero or the array end. Example: {'a','b',0} from 0
     * gives 2, and pos equal to the length gives 0.
     */
    static int       nullTerminatedLength(byte []bytes, int pos)
    {
        int i = pos;
        
        while (i < bytes.length)
        {
            if (bytes[i] == 0)
                break;
            else
                i++;
        }
        
        return (i - pos);
    }
    
    // returns number of bytes used
    public static int decodeUtf8Char(byte []bytes, int offset, char[] c)
    {
        int skip;
        
        if (offset == bytes.length)
            return 0;
        
        if ((bytes[offset] & (byte)0x80) == (byte)0x80)
        {
            // mb
            for (skip = 0; (bytes[offset] & (byte)(0x40 >> skip)) != 0; skip++)
                ;
            
            if (offset + skip + 1 <= bytes.length && skip != 0 && skip <= 2)
            {
                // Mask that keeps the payload bits of the lead byte: 0x3F for a two-byte lead and
                // 0x1F for a three-byte lead.
                c[0] = (char)(0x7F >> skip);
                c[0] = (char)(c[0] & (char)bytes[offset]);
                
                for (int i = 1; i <= skip; i++)
                {
                    // check range
                    if ((bytes[offset + i] & (1 << 7)) == 0 || // bit 7 must be 1
                        (bytes[offset + i] & (1 << 6)) != 0)   // bit 6 must be 0
                    {
                        // bad encoding
                        c[0] = (char)(bytes[offset] & 0xFF);
                        return 1;
                    }

                    // add next byte to char
                    c[0] = (char)((c[0] << 6) | (char)(bytes[offset + i] & 0x3F));
                }
                
                return 1 + skip;
            }
            
            // fall through to bad encoding
        }
        
        c[0] = (char)(bytes[offset] & 0xFF);
        return 1;
    }
    
    /**
     * Appends an empty section at tail. addEntry, addMapping and addRange always write to tail, so
     * rules loaded after this call belong to the new section.
     */
    void addSection()
    {
        if (tail == null)
        {
            Assert.check(head == null);
            tail = head = new Section();
        }
        else
        {
            tail.next = new Section();
            tail = tail.next;
        }
    }
    
    /**
     * Tests whether key begins with prefix under this section's weights, reading both through the
     * same entry and mapping rules. It returns true as soon as the prefix reader yields 0, and
     * false at the first pair of weights that differ. A key with fewer bytes than the prefix is
     * rejected before any decoding.
     */
    protected boolean startsWithSection(Section s, byte []key, byte[] prefix)
    {
        if (key.length < prefix.length)
            return false;
        
        CharReader lhs = new CharReader(s.entries, prefix, 0, prefix.length, (flags & 0x20) != 0);
        CharReader rhs = new CharReader(s.entries, key, 0, key.length, (flags & 0x20) != 0);

        // Weights are doubled so the odd values between two characters stay free. After a
        // character of weight w, stored as 2w, U+3005 yields 2w-1 and U+30FC yields 2w+1, which
        // places them just below and just above that character. Example: weight 10 is stored as
        // 20, and a following U+3005 gives 19.
        long lastLhs = 0;
        long lastRhs = 0;
        
        for (int i = 0; i < prefix.length; i++)
        {
            // get the next character from both
            char cl = nextMappedChar(lhs, s.mappings);
            char cr = nextMappedChar(rhs, s.mappings);

            // fully consumed the prefix
            if (cl == 0)
                return true;
            
            if (lastLhs != 0 && cl == 0x3005)
                lastLhs--;
            else if (lastLhs != 0 && cl == 0x30FC)
                lastLhs++;
            else
                lastLhs = lookupCharValue(s, cl) << 1;
            
            if (lastRhs != 0 && cr == 0x3005)
                lastRhs--;
            else if (lastRhs != 0 && cr == 0x30FC)
                lastRhs++;
            else
                lastRhs = lookupCharValue(s, cr) << 1;
            
            // When both sides agree on a weight of zero or less, the loop below stops and both
            // inputs count as finished.
            if (lastLhs != lastRhs)
                return false;
            
            if (lastLhs <= 0)
                break;
        }
        
        // it is the same
        return true;
    }
    
    /**
     * Decides whether the two halves of an "X, Y" pair are the same letter. U+0152 and U+0153
     * match each other and themselves. Greek letters in U+0391..U+03C9 match only when exactly
     * 0x20 apart, e.g. U+0391 and U+03B1. Any other pair must be cased letters on both sides with
     * equal lower-case forms, so digits and punctuation never match.
     */
    protected boolean charsMatch(char one, char two)
    {
        if (one == 0x152 || one == 0x153)
        {
            // one is oe, check two
            return (two == 0x152 || two == 0x153);
        }
        
        if (one >= (char)0x0391 && one <= (char)0x03C9)
        {
            // char difference
            int diff = one - two;
            
            // greek letters differing only in case
            return ((diff < 0 ? -diff : diff) == 0x20);
        }
        else
        {
            if (!Character.isLowerCase(one) &&
                !Character.isUpperCase(one))
            {
                return false;
            }

            if (!Character.isLowerCase(two) &&
                !Character.isUpperCase(two))
            {
                return false;
            }

            // case insensitive
            if (Character.toLowerCase(one) != Character.toLowerCase(two))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Recognises a key made of exactly one character, a comma, a space and one more character,
     * such as "A, a", where both characters pass charsMatch. i and size are in/out holders for the
     * key window. On success, flag 0x04 narrows the window to the second character and otherwise
     * to the first; on failure both are left unchanged. In UTF-8 mode the space may also be
     * U+00A0.
     */
    boolean parseAndMatchPair(byte []bytes, AppConstants i, AppConstants size)
    {
        Assert.check((flags & 0x02) != 0);
        
        char []first = new char[1];
        char []second = new char[1];
        
        int pos = (int)i.value;
        int firstSkip;
        int secondSkip;
        
        if ((flags & 0x20) != 0)
        {
            // utf8
            firstSkip = decodeUtf8Char(bytes, pos, first);
            // Each check against size demands more bytes after the part just read, so a window too
            // short for the whole pattern is rejected before the final length test.
            if (firstSkip >= size.value)
            {
                return false;
            }

            secondSkip = firstSkip;
            // skip ', '
            secondSkip += decodeUtf8Char(bytes, pos + secondSkip, second);
            if (secondSkip >= size.value || second[0] != ',')
            {
                return false;
            }
            secondSkip += decodeUtf8Char(bytes, pos + secondSkip, second);
            if (secondSkip >= size.value)
            {
                return false;
            }
            if (second[0] != ' ' &&
                second[0] != (char)0xA0)
            {
                return false;
            }
            
            pos += secondSkip;
            secondSkip = decodeUtf8Char(bytes, pos, second);
        }
        else
        {
            // The single-byte form needs at least four bytes: char, comma, space, char.
            if (size.value < 4)
            {
                return false;
            }
            first[0] = (char)bytes[pos];
            pos++;
            if (bytes[pos] != ',')
            {
                return false;
            }
            
            // skip , space
            pos++;
            if (bytes[pos] != ' ')
            {
                return false;
            }
            
            pos++;
            second[0] = (char)bytes[pos];
            secondSkip = 1;
        }
        
        // should have reached end of current string
        if (pos + secondSkip != i.value + size.value)
            return false;
        
        // compare one and two
        if (!charsMatch(first[0], second[0]))
            return false;
        
        // Flag 0x04 chooses which half stands for the key in the comparison that follows.
        if ((flags & 4) != 0)
        {
            // move and go again
            i.value = pos;
            size.value = secondSkip;
        }
        else
        {
            // keep first and ignore second
            size.value = 1;
            // size 1 covers a single-byte first character. In UTF-8 mode it is replaced by the
            // byte length of the first character.
            if ((flags & 0x20) != 0)
            {
                size.value = decodeUtf8Char(bytes, (int)i.value, first);
            }
        }

        return true;
    }
    
    /**
     * Requires the prefix test to pass in each of the first limit sections. Sections past limit
     * are not consulted, and with no sections the answer is true.
     */
    boolean startsWithAnySection(byte []key, byte []prefix)
    {
        Section s = head;
        int count = 0;
        
        while (s != null)
        {
            count++;
            if (count > limit)
                return true;
            
            boolean res = startsWithSection(s, key, prefix);
            
            if (!res)
                return res;
            
            s = s.next;
        }
        
        return true;
    }

    /**
     * Returns the reader's next character after removing spans that a mapping's from char opens
     * and its to char closes, delimiters included. Example with '(' and ')' mapped: "ab(cd)e"
     * yields a, b, e, then 0. Inside a span the end of input still returns 0, so an unclosed span
     * swallows the rest of the key.
     */
    char      nextMappedChar(CharReader r, Mapping mapping)
    {
        boolean mapped = false;
        char to = 0;
        
        for (;;)
        {
            char c0 = r.nextChar();
            char c1 = 0;
            char c = c0;
            
            if (c0 >= 0xD800 && c0 <= 0xDFFF)
            {
                Assert.check(false);

                // got a 32-bit surrogate
                c1 = r.nextChar();

                if ((c0 > 0xDBFF) || (c1 < 0xDC00) || (c1 > 0xDFFF))
                {
                    Assert.check(false);
                }
                else
                {
                    // combine into one char
                    c = (char)(c0 & 0x3FF);
                    c = (char)(c << 10);
                    c |= c1 & 0x3FF;
                }
            }
            
            // Inside a span only the awaited closing char ends the skipping. A different opening
            // char met here replaces the awaited closing char through the search below.
            if (mapped)
            {
                if (c == 0)
                    return c;
                
                if (c == to)
                {
                    mapped = false;
                    continue;
                }
            }
            
            Mapping mc = mapping;
            while (mc != null)
            {
                if (mc.from == c)
                {
                    // skip everything up to the closing char
                    to = mc.to;
                    mapped = true;
                    break;
                }
                
                mc = mc.next;
            }
            
            if (!mapped)
                return c;
        }
    }
    
    /**
     * Returns the difference of the first pair of weights that differ, using the same doubling and
     * U+3005/U+30FC rule as startsWithSection. It returns 0 when the keys reach a shared weight of
     * zero or less together. Each reader starts at its own window, and both share the section's
     * rules.
     */
    protected int compareSections(Section s, byte []lhs, int pos0, int size0, byte []rhs, int pos1, int size1)
    {
        CharReader lhsReader = new CharReader(s.entries, lhs, pos0, size0, (flags & 0x20) != 0);
        CharReader rhsReader = new CharReader(s.entries, rhs, pos1, size1, (flags & 0x20) != 0);
        
        long c1 = 0;
        long c2 = 0;
        
        while (true)
        {
            char cl = nextMappedChar(lhsReader, s.mappings);
            char cr = nextMappedChar(rhsReader, s.mappings);
            
            if (c1 != 0 && cl == 0x3005)
                c1--;
            else if (c1 != 0 && cl == 0x30FC)
                c1++;
            else
                c1 = lookupCharValue(s, cl) << 1;
            
            if (c2 != 0 && cr == 0x3005)
                c2--;
            else if (c2 != 0 && cr == 0x30FC)
                c2++;
            else
                c2 = lookupCharValue(s, cr) << 1;
            
            if (c1 != c2)
            {
                return (int) (c1 - c2);
            }

            if (c1 <= 0)
                break;
        }
        
        return 0;        
    }

    /**
     * Full comparison of two key windows. First a numeric annotation is split off each key: a
     * leading "N." under flag 0x10, otherwise a trailing "(N)". Then, under flag 0x02, a pair such
     * as "A, a" is reduced to one character and its number set to -1. Sections are compared in
     * order and the first non-zero result wins. If every section ties, orderResults returns num0 -
     * num1, e.g. "pear(2)" against "pear(3)" gives -1.
     */
    int compareKeysFrom(byte[] lhs, int lhsPos0, int lhsLen0, byte[] rhs, int rhsPos0, int rhsLen0, boolean bAll, boolean orderResults)
    {
        int i = 0;
        // Mutable holders let the parsers hand back both the trimmed window and the number from
        // one call.
        AppConstants num0 = new AppConstants();
        AppConstants num1 = new AppConstants();
        AppConstants dataPos = new AppConstants();
        AppConstants len = new AppConstants();
        
        if ((flags & 0x10) != 0)
        {
            // leading number followed by a dot
            dataPos.value = lhsPos0;
            len.value = lhsLen0;
            parseDigits(lhs, dataPos, len, num0);
            AppConstants lhsLenRef = len;
            lhsLen0 = (int) lhsLenRef.value;
            AppConstants lhsPosRef = dataPos;
            lhsPos0 = (int) lhsPosRef.value;
            
            dataPos.value = rhsPos0;
            len.value = rhsLen0;
            parseDigits(rhs, dataPos, len, num1);
            AppConstants rhsLenRef = len;
            rhsLen0 = (int) rhsLenRef.value;
            AppConstants rhsPosRef = dataPos;
            rhsPos0 = (int) rhsPosRef.value;
        }
        else
        {
            // trailing number in parentheses
            len.value = lhsLen0;
            parseParenNumber(lhs, lhsPos0, len, num0);
            AppConstants lhsLenRef = len;
            lhsLen0 = (int) lhsLenRef.value;
            
            len.value = rhsLen0;
            parseParenNumber(rhs, rhsPos0, len, num1);
            AppConstants rhsLenRef = len;
            rhsLen0 = (int) rhsLenRef.value;
        }
        
    	// A recognised pair gets the number -1, below the 1 the number parsers give unannotated
    	// keys. When the reduced forms tie, the pair therefore sorts first.
    	if ((flags & 0x02) != 0)
        {
            // try pairs
            len.value = lhsLen0;
            dataPos.value = lhsPos0;
            if (parseAndMatchPair(lhs, dataPos, len))
            {
                lhsPos0 = (int) dataPos.value;
                lhsLen0 = (int) len.value;
                num0.value = -1;
            }
            
            len.value = rhsLen0;
            dataPos.value = rhsPos0;
            if (parseAndMatchPair(rhs, dataPos, len))
            {
                rhsPos0 = (int) dataPos.value;
                rhsLen0 = (int) len.value;
                num1.value = -1;
            }
        }
        
        // first one
        Section s = head;
        int count = 0;
        
        while (s != null)
        {
            // Only the first limit sections are used here; a limit of 0 makes every such
            // comparison return 0.
            if (!bAll)
            {
                // compare only up to limit
                count++;
                if (count > limit)
                    return 0;
            }
            
            i = compareSections(s, lhs, lhsPos0, lhsLen0, rhs, rhsPos0, rhsLen0);
            if (i != 0)
                return i;

            s = s.next;
        }
        
        if (orderResults)
        {
            return (int)(num0.value - num1.value);
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Window form of compareKeys, with the numeric tie-break always on.
     */
    int compareRangeFlagged(byte []lhs, int lhsPos0, int lhsLen0, byte []rhs, int rhsPos0, int rhsLen0, boolean bAll)
    {
        return compareKeysFrom(lhs, lhsPos0, lhsLen0, rhs, rhsPos0, rhsLen0, bAll, true);
    }
    
    /**
     * Reads a leading decimal number ended by '.'. Example: "12.fig" sets value to 12 and moves
     * the window to "fig" (i += 3, size -= 3). If the first byte is not a digit, a non-digit comes
     * before any dot, or no dot appears, the window is kept and value is 1. An empty window
     * returns without touching value.
     */
    static void parseDigits(byte []buf, AppConstants i, AppConstants size, AppConstants value)
    {
        if (size.value < 1)
        {
            return;
        }
        
        int end = (int) (i.value + size.value);
        int p = (int) i.value;
        
        int first;
        value.value = 1;
        
        if (buf[p] >= '0' && buf[p] <= '9')
            first = buf[p] - '0';
        else
        {
            return;
        }
        
        for (p++; p < end; p++)
        {
            if (buf[p] == '.')
            {
                // skip dot
                p++;
                
                // set new values
                i.value = p;
                size.value = end - p;
                value.value = first;
                
                return;
            }
            else if (buf[p] < '0' || buf[p] > '9')
            {
                return;
            }
            else
            {
                first = first * 10 + (buf[p] - '0');
            }
        }
    }
    
    /**
     * Reads a trailing "(N)" or "(-N)" and trims it off: "word(12)" gives val 12 and size 4. Only
     * the last '(' counts, and the key must be longer than three bytes and end in ')'. Without a
     * valid number, size stays the full length and val is 1.
     */
    static void parseParenNumber(byte[] buf, int p, AppConstants size, AppConstants val)
    {
        int end = (int) (p + size.value);

        // default val
        size.value = 0;
        val.value = 1;

        int parenOff = end;
        int i = p;

        while (i < end)
        {
            if (buf[i] == '(')
                parenOff = i;
            i++;
        }

        size.value = i - p;

        // xxx(2) at least
        if (size.value > 3 && parenOff < end)
        {
            // closing parenthesis at i - 1
            int close = i - 1;
            if (buf[close] == ')')
            {
                // read all the digits, we should get some
                i = parenOff + 1;
                int v = 0;
                int negative = 0;
                
                if (buf[i] == '-')
                {
                    // found negative number
                    negative = 1;
                    i++;
                }
                
                if (i == close)
                    return;  // no digits
                
                while (i < close)
                {
                    if (buf[i] < '0' || buf[i] > '9')
                        return;
                    v = (int) (v * 10 + (buf[i] - '0'));
                    i++;
                }
                
                val.value = negative != 0 ? -v : v;
                
                // get the key without the parenthesis
                size.value = parenOff - p;
            }
        }
    }
    
    /**
     * Reads the binary form. A header of four big-endian two-byte fields gives limit, section
     * count, flags and the offset of the section records. Each section then has a four-byte record
     * holding the offsets of its string table and its weight table. Reads are guarded by
     * checkRange, so a truncated or inconsistent block raises FormatException, and flag 0x08 is
     * refused outright. Each section is filled before the next is added, because the add methods
     * write to tail.
     */
    protected void         loadIndex(byte []data) throws FormatException
    {
        int o = 0;
        
        checkRange(data, o, 8);
        limit = (data[o++] & 0xFF) << 8;
        limit |= data[o++] & 0xFF;
        
        int sections = ((data[o++] & 0xFF) << 8) | (data[o++] & 0xFF);
        flags = data[o++] & 0xFF;
        flags <<= 8;
        flags |= data[o++] & 0xFF;
        
        if ((flags & 0x08) != 0)
        {
            throw new FormatException();
        }
        
        // initial offset
        o = ((int)(data[o++] & 0xFF) << 8) | (int)(data[o++] & 0xFF);
        
        for (int i = 0; i < sections; i++)
        {
            addSection();
            
            // Flag 0x01 turns parentheses into a skipped span in each section, which is why the
            // string table's '(' and ')' entries are dropped below.
            if ((flags & 1) != 0)
            {
                addMapping('(', ')');
            }
            
            // each section record takes 4 bytes
            int recordOffset = (int) (o + i * 4);
            checkRange(data, recordOffset, 4);
            // string table offset for this section record
            int stringOffset = ((int)(data[recordOffset++] & 0xFF) << 8) | (int) (data[recordOffset++] & 0xFF);
            checkRange(data, stringOffset, 2);
            // string table size
            int stringCount = ((int)(data[stringOffset++] & 0xFF) << 8) | (int) (data[stringOffset++] & 0xFF);
            
            for (int j = 0; j < stringCount; j++)
            {
                checkRange(data, stringOffset, (flags & 0x20) != 0 ? 4 : 3);
                // key character
                char ckey = (char)(data[stringOffset++] & 0xFF);
                
                byte []key;
                
                // In UTF-8 mode the key is a two-byte code unit, re-encoded to UTF-8 so it can
                // match raw key bytes. Examples: 0xE9 becomes C3 A9, and 0x20AC becomes E2 82 AC.
                if ((flags & 0x20) != 0)
                {
                    // utf8
                    ckey = (char)(ckey << 8 | (char)(data[stringOffset++] & 0xFF));
                    
                    if (ckey < 0x80)
                    {
                        key = new byte[1];
                        key[0] = (byte)ckey;
                    }
                    else if (ckey < 0x800)
                    {
                        key = new byte[2];
                        
                        // first 5 bits
                        key[0] = (byte)((ckey >> 6) | 0xC0);
                        // next 6 bits
                        key[1] = (byte)((ckey & 0x3F) | 0x80);
                    }
                    else
                    {
                        key = new byte[3];
                        
                        key[0] = (byte)((ckey >> 12) | 0xE0);
                        key[1] = (byte)(((ckey >> 6) & 0x3F) | 0x80);
                        key[2] = (byte)((ckey & 0x3F) | 0x80);
                    }
                }
                else
                {
                    // single byte
                    key = new byte[1];
                    key[0] = (byte)ckey;
                }
                
                // key record address
                int addr = ((int)(data[stringOffset++] & 0xFF) << 8) | (int) (data[stringOffset++] & 0xFF);
                // parentheses are handled by the mapping when flag 1 is set
                if ((flags & 0x01) == 0 || (ckey != '(' && ckey != ')'))
                {
                    addEntry(key, copyBytes(data, addr, nullTerminatedLength(data, addr)));
                }
            }
            
            // second table offset is the rest of the section record
            int tableOffset = (int)((data[recordOffset++] & 0xFF) << 8) | (int) (data[recordOffset++] & 0xFF);
            
            // With flag 0x40, one range table stored just after the section records serves every
            // section. Each record gives a start char and a run length, and the weights come in
            // sequence from this section's own table, with base counting the slots already used.
            // Example: runs (0x41, 3) then (0x61, 2) take table slots 0-2 and 3-4.
            if ((flags & 0x40) != 0)
            {
                checkRange(data, o + sections * 4, 2);
                int rangePos = ((int)(data[o + sections * 4] & 0xFF) << 8) |
                                (int) (data[o + sections * 4 + 1] & 0xFF);
                
                checkRange(data, rangePos, 2);
                // number of char ranges
                int t = ((int)(data[rangePos++] & 0xFF) << 8) | (int) (data[rangePos++] & 0xFF);
                
                int base = 0;
                
                for (int j = 0; j < t; j++)
                {
                    checkRange(data, rangePos, 4);
                    int startRecord = (int)((data[rangePos++] & 0xFF) << 8);
                    char c = (char)(startRecord | (int) (data[rangePos++] & 0xFF));
                    int rangeCount = ((int)(data[rangePos++] & 0xFF) << 8) | (int) (data[rangePos++] & 0xFF);
                    
                    for (int k = 0; k < rangeCount; k++)
                    {
                        int off = (int) (tableOffset + (base + k) * 2);
                        checkRange(data, off, 2);
                        long range = (long)(data[off++] & 0xFF) << 8;
                        addRange((char)(c + k), range | (long) (data[off] & 0xFF), 1);
                    }
                    
                    base += rangeCount;
                }
            }
            else
            {
                // Without flag 0x40 the table holds one two-byte weight for each char from 0
                // through 254. Chars from 255 up keep their own code point as weight.
                for (int j = 0; j < 255; j++)
                {
                    int off = (int) (tableOffset + j * 2);
                    checkRange(data, off, 2);
                    long range = (long) (data[off++] & 0xFF) << 8;
                    addRange((char)j, range | (long)(data[off] & 0xFF), 1);
                }
            }
        }
    }
    
    /**
     * Requires pos..pos+len-1 to lie inside data. It is written as pos > length - len so that pos
     * + len cannot overflow.
     */
    private static void checkRange(byte []data, int pos, int len) throws FormatException
    {
        if (pos < 0 || pos > data.length - len)
            throw new FormatException();
    }
    
    /**
     * Inserts a run of count chars from start, with weights starting at scale, into the tail
     * section's sorted list. The scan stops at the first range that starts at or after start +
     * count, and prev is the range before it. The run merges into prev when it continues prev in
     * both char and weight, and prev then also absorbs cur if the two now touch. It merges into
     * cur when it ends exactly where cur begins; otherwise a new range is linked between them.
     * Example: adding ('a',100,1) and then ('b',101,1) yields one range at 'a' with value 100 and
     * count 2.
     */
    void     addRange(char start, long scale, int count) throws FormatException
    {
        Assert.check(tail != null);
        Range prev = null;
        Range cur = tail.ranges;
        
        // find a range after the given range
        while (cur != null)
        {
            if (start + count > cur.start)
            {
                prev = cur;
                cur = cur.next;
            }
            else
            {
                break;
            }
        }
        
        if (prev != null &&
            prev.start + prev.count == start &&
            prev.value + prev.count == scale)
        {
            // touches it from left, extend prev
            prev.count += count;
            
            if (cur != null)
            {
                if (prev.start + prev.count == cur.start &&
                    prev.value + prev.count == cur.value)
                {
                    // combine cur and prev
                    prev.count += cur.count;
                    prev.next = cur.next;
                }
            }
            
            return;
        }
        
        if (cur != null && start + count == cur.start && count + scale == cur.value)
        {
            // extend to the left
            cur.count += count;
            cur.start = start;
            cur.value = scale;
            return;
        }
        
        // create new range
        Range r = new Range();
        r.next = cur;
        r.start = start;
        r.value = scale;
        r.count = count;
        
        if (prev == null)
            tail.ranges = r;
        else
            prev.next = r;
    }
    
    /**
     * Weight of c in section s. Within a range it is value plus the offset from start; e.g. a
     * range at 'a' with value 100 and count 26 gives 'c' the weight 102. Chars outside every range
     * weigh their own code point. The scan stops at the first range beginning after c, which
     * relies on the list being sorted by start.
     */
    long       lookupCharValue(Section s, char c)
    {
        for (Range r = s.ranges; r != null; r = r.next)
        {
            if (c < r.start)
                break;
            
            if (c < r.start + r.count)
            {
                int diff = c - r.start;
                return r.value + diff;
            }
        }
        
        return (long)(c - 0);
    }
    
    /**
     * Adds a skip span to the tail section; a second mapping with the same opening char raises
     * FormatException. New mappings go to the front, and since from chars are unique,
     * nextMappedChar finds the same match in any order.
     */
    void      addMapping(char from, char to) throws FormatException
    {
        Assert.check(tail != null);
        
        Mapping m = tail.mappings;
        while (m != null)
        {
            if (m.from == from)
            {
                throw new FormatException();
            }
            
            m = m.next;
        }
        
        m = new Mapping();
        m.from = from;
        m.to = to;
        m.next = tail.mappings;
        tail.mappings = m;
    }
    
    
    /**
     * Inserts into the tail section's entries in descending compareBytes order; a key equal to an
     * existing one raises FormatException. A longer key outranks its own prefix, so it lands ahead
     * of that prefix and wins the first-match search in CharReader.
     */
    void                   addEntry(byte []key, byte []value) throws FormatException
    {
        Assert.check(tail != null);

        StringEntry e = tail.entries;
        StringEntry prev = null;
        
        while (e != null)
        {
            int r = compareBytes(key, e.key);
            if (r > 0)
            {
                // insert in this place
                break;
            }
            else if (r == 0)
            {
                // equal, duplicate entry
                throw new FormatException();
            }
            
            prev = e;
            e = e.next;
        }
        
        StringEntry n = new StringEntry();
        n.next = e;
        n.key = key;
        n.value = value;
        
        if (prev == null)
        {
            tail.entries = n;
        }
        else
        {
            prev.next = n;
        }
    }
    
    /**
     * Unsigned lexicographic byte order, then length: {0x80} is greater than {0x7F}, and "ab"
     * compares to "a" as 1.
     */
    static int         compareBytes(byte []lhs, byte []rhs)
    {
        int i = 0;
        int res = 0;
        
        while (i < lhs.length && i < rhs.length)
        {
            res = (lhs[i] & 0xFF) - (rhs[i] & 0xFF);
            if (res != 0)
                break;
            
            i++;
        }
        
        return res != 0 ? res : lhs.length - rhs.length;
    }
    
    /**
     * Runs PackedBitDecoder over the data, with an IndexLoader writing into this index. A true
     * result from decode counts as a format error. The handler methods declare no checked
     * exceptions, so they wrap a DictException in WrappedException, and it is rethrown unwrapped
     * here.
     */
    void                  parseContent(byte []data) throws DictException
    {
        PackedBitDecoder decoder = new PackedBitDecoder();
        
        decoder.setHandler(new IndexLoader(this));
        
        try
        {
            if (decoder.decode(data))
            {
                throw new FormatException();
            }
        }
        catch (WrappedException e)
        {
            throw e.cause;
        }
    }
    
    /**
     * New array holding src[pos..pos+len). If that range runs past the end of src, the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    static byte []         copyBytes(byte []src, int pos, int len)
    {
        byte dst[] = new byte[len];
        for (int i = 0; i < len; i++)
            dst[i] = src[pos + i];
        return dst;
    }

    /**
     * First and last section; tail is the one the add methods write to.
     */
    Section   head, tail;
    /**
     * Bit set read from the data: 0x01 parentheses mapping, 0x02 pair matching, 0x04 keep the
     * second half of a pair, 0x08 refused by loadIndex, 0x10 leading instead of trailing numbers,
     * 0x20 UTF-8 text, 0x40 shared range table.
     */
    int       flags;
    /**
     * Number of leading sections consulted when not all sections are requested.
     */
    int       limit;
    
    /**
     * Element handler that rebuilds the index from a tree: a root element, sections under it, and
     * mapping, entry and range elements under each section. startElement tracks depth and the
     * current element kind, and elementData fills scratch objects from leaf values. endElement
     * hands the finished mapping, entry or range to the index, which stores it in the latest
     * section. Leaf values under the root set flags and limit directly.
     */
    static class IndexLoader implements ParserHandler
    {
        public IndexLoader(DictIndex index)
        {
            this.index = index;
            depth = 0;
            entry = new StringEntry();
            mapping = new Mapping();
            range = new Range();
        }
        
        /**
         * Records the element kind for elementData. The depth assertions expect the root at depth
         * 1, a section at 2 and its children at 3. A section start appends a new section, while
         * entry and range starts reset their defaults, with count 1 for a range.
         */
        @Override
        public void startElement(int state1)
        {
            depth++;
            state = state1;

            switch (state)
            {
                case 0:
                    // root
                    Assert.check(depth == 1);
                    break;
                    
                case 2:
                    // section
                    Assert.check(depth == 2);
                    index.addSection();
                    break;
                    
                case 3:
                    // section mapping
                    Assert.check(depth == 3);
                    break;
                    
                case 6:
                    // string table entry
                    Assert.check(depth == 3);
                    entry.key = null;
                    entry.value = null;
                    break;
                    
                case 9:
                    range.count = 1;
                    Assert.check(depth == 3);
                    break;
                    
                default:
                    Assert.check(false);
                    break;
            }
        }
        
        /**
         * Routes a leaf value by the enclosing element kind and the leaf's code. Any other
         * combination becomes a FormatException, wrapped so parseContent can unwrap it.
         */
        @Override
        public void elementData(int child, byte []data, int pos, int size)
        {
            switch (state)
            {
                case 0:
                    if (1 == child)
                        index.flags = readInt(data, pos, size);
                    else if (13 == child)
                        index.limit = readInt(data, pos, size);
                    else
                        throw new WrappedException(new FormatException());
                    break;
                    
                case 3:
                    // mapping
                    if (4 == child)
                        mapping.from = (char)readInt(data, pos, size);
                    else if (5 == child)
                        mapping.to = (char)readInt(data, pos, size);
                    else
                        throw new WrappedException(new FormatException());
                    break;
                    
                case 6:
                    // entry key or value
                    if (7 == child)
                    {
                        Assert.check(entry.key == null);
                        entry.key = copyBytes(data, pos, size);
                    }
                    else if (8 == child)
                    {
                        Assert.check(entry.value == null);
                        entry.value = copyBytes(data, pos, size);
                    }
                    else
                    {
                        throw new WrappedException(new FormatException());
                    }
                    break;
                    
                case 9:
                    if (10 == child)
                        range.start = (char) readInt(data, pos, size);
                    else if (11 == child)
                        range.value = readInt(data, pos, size);
                    else if (12 == child)
                        range.count = readInt(data, pos, size);
                    else
                        throw new WrappedException(new FormatException());
                    break;
                    
                default:
                    throw new WrappedException(new FormatException());
            }
        }
        
        /**
         * Big-endian unsigned read of up to four bytes, e.g. 01 02 gives 258; size 0 gives 0.
         */
        int readInt(byte []data, int pos, int size)
        {
            Assert.check(size <= 4);

            int v = 0;
            int end = pos + size;

            while (pos < end)
            {
                v = (v << 8) + (data[pos] & 0xFF);
                pos++;
            }
            return v;
        }
        
        @Override
        public void characters(byte []data, int offset, int len)
        {
            Assert.check(false);
        }
        
        /**
         * Commits the finished element. addMapping, addEntry or addRange may reject it with a
         * DictException, which is wrapped so it can leave this method.
         */
        @Override
        public void endElement(int state)
        {
            try
            {
                depth--;
                
                switch (state)
                {
                    case 0:
                        break;       // ignore
                    case 3:
                        index.addMapping(mapping.from, mapping.to);
                        break;
                    case 6:
                        index.addEntry(entry.key, entry.value);
                        // Cleared so the next entry's null assertions in elementData hold.
                        entry.key = null;
                        entry.value = null;
                        break;
                    case 9:
                        index.addRange(range.start, range.value, range.count);
                        break;
                }
            }
            catch (DictException e)
            {
                throw new WrappedException(e);
            }
        }
        
        /**
         * Describes each element code by its index. The codes that elementData reads as leaves are
         * built with 1, and the container codes 0, 2, 3, 6 and 9 with 0. Codes past the table
         * return null.
         */
        @Override
        public Code getCode(int child)
        {
            final Code sc[] = new Code[] {
                new Code(0, 0),         // root
                new Code(1, 1),         // flags
                new Code(2, 0),         // section
                new Code(3, 0),         // mapping
                new Code(4, 1),         // mapping from
                new Code(5, 1),         // mapping to
                new Code(6, 0),         // entry
                new Code(7, 1),         // entry key
                new Code(8, 1),         // entry value
                new Code(9, 0),         // range
                new Code(10, 1),        // range start
                new Code(11, 1),        // range value
                new Code(12, 1),        // range count
                new Code(13, 1)         // limit
            };
            
            if (child >= sc.length)
                return null;
            return sc[child];
        }
        
        /**
         * Scratch objects reused for every element. entry is reset for each entry and range.count
         * for each range, but the mapping fields and range start and value keep the previous
         * element's values until they are overwritten.
         */
        Mapping mapping;
        Range range;
        StringEntry entry;
        DictIndex index;
        /**
         * Kind of the most recently started element; endElement does not restore it.
         */
        int state;
        int depth;
    }
    
}
