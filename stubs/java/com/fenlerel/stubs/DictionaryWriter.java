package com.fenlerel.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Stand-in for the vendor's dictionary tools: builds a dictionary file in the format the app's
 * reading code expects (search/cache/DictFile container, layout/PackedBitDecoder TLV blocks,
 * msdict/dictionary header, index, collation and article blocks) from a plain text source.
 *
 * <pre>
 * # comment
 * title: Everyday Words            header settings: title, charset, about, info, product,
 * charset: UTF-8                   site, bundle, publisher, language
 * == apple                         an article: headword, then its markup up to the next section
 * &lt;p&gt;A fruit. See &lt;a href="?article&amp;open&amp;txt=pear"&gt;pear&lt;/a&gt;.&lt;/p&gt;
 * [toc]                            table of contents: one line per entry, two spaces per level;
 * Food                             "Title = headword" links to that article
 *   Apple = apple
 * [items]                          item list: one item per line
 * [data] 1 dot.png                 a data record: format tag and name, then base64 lines
 * [hidden] mouse                   a hidden entry (header list 0x1B): its key, then its markup
 * </pre>
 *
 * Markup elements: body p span a table tr td ul li br div img; attributes class, href, key, src.
 * Blocks: 0 header, 1 collation, 2 style sheet, then word index blocks, article blocks
 * (holding the table of contents and the item list too), the data index and data blocks.
 */
public final class DictionaryWriter {

    /** Words per index block and articles per article block; small, so lists span blocks. */
    static final int INDEX_BLOCK_ENTRIES = 8;
    static final int ARTICLES_PER_BLOCK = 5;

    private static final String[] ELEMENTS = {
        "body", "1", "p", "2", "span", "3", "a", "4", "table", "5", "tr", "6", "td", "7",
        "ul", "8", "li", "9", "br", "10", "div", "13", "img", "14"};
    private static final String[] ATTRIBUTES = {"class", "0", "href", "11", "key", "12", "src", "16"};
    private static final int TEXT_TAG = 19;

    /** A parsed source. */
    public static final class Source {
        public final Map<String, String> settings = new LinkedHashMap<>();
        /** Headword to article markup, in source order. */
        public final Map<String, String> articles = new LinkedHashMap<>();
        /** Table of contents lines (indentation kept). */
        public final List<String> toc = new ArrayList<>();
        public final List<String> items = new ArrayList<>();
        public final List<Data> data = new ArrayList<>();
        /** Hidden entry key to markup, reached by "?hidden" queries only. */
        public final Map<String, String> hidden = new LinkedHashMap<>();
    }

    /** A data record: its format tag, name and bytes. */
    public static final class Data {
        public final int format;
        public final String name;
        public final byte[] bytes;

        Data(int format, String name, byte[] bytes) {
            this.format = format;
            this.name = name;
            this.bytes = bytes;
        }
    }

    private DictionaryWriter() {
    }

    /** Builds the whole dictionary file. */
    public static byte[] build(Reader source) throws IOException {
        Source src = parse(source);
        return file(setting(src, "title", "Dictionary"), buildRecords(src));
    }

    /** Builds the dictionary file and writes it to file. */
    public static void write(Reader source, File file) throws IOException {
        byte[] bytes = build(source);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The bundled sample source, stubs/sample/sample.txt, read from the given project root. */
    public static Reader sample(File projectRoot) throws IOException {
        return new InputStreamReader(new FileInputStream(new File(projectRoot, "stubs/sample/sample.txt")),
            StandardCharsets.UTF_8);
    }

    /** Usage: DictionaryWriter source.txt out.dict */
    public static void main(String[] args) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            write(in, new File(args[1]));
        }
    }

    // ---- source parsing

    public static Source parse(Reader reader) throws IOException {
        Source src = new Source();
        BufferedReader in = new BufferedReader(reader);
        String section = null;
        String headword = null;
        StringBuilder text = new StringBuilder();
        Data pending = null;
        String line;
        List<String> lines = new ArrayList<>();
        while ((line = in.readLine()) != null)
            lines.add(line);
        lines.add("[end]");
        for (String raw : lines) {
            String l = raw.trim();
            boolean starts = l.startsWith("== ") || (l.startsWith("[") && l.indexOf(']') > 0);
            if (starts) {
                if (headword != null)
                    ("hidden".equals(section) ? src.hidden : src.articles).put(headword, text.toString().trim());
                if (pending != null)
                    src.data.add(new Data(pending.format, pending.name,
                        Base64.getMimeDecoder().decode(text.toString())));
                headword = null;
                pending = null;
                text.setLength(0);
                if (l.startsWith("== ")) {
                    section = "article";
                    headword = l.substring(3).trim();
                } else {
                    section = l.substring(1, l.indexOf(']'));
                    if (section.equals("data")) {
                        String[] p = l.substring(l.indexOf(']') + 1).trim().split("\\s+");
                        pending = new Data(Integer.parseInt(p[0]), p[1], null);
                    } else if (section.equals("hidden")) {
                        headword = l.substring(l.indexOf(']') + 1).trim();
                    }
                }
                continue;
            }
            if (l.isEmpty() || l.startsWith("#"))
                continue;
            if (section == null) {
                int c = l.indexOf(':');
                if (c < 0)
                    throw new IOException("Bad setting: " + l);
                src.settings.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
            } else if (section.equals("toc")) {
                src.toc.add(raw.replaceAll("\\s+$", ""));
            } else if (section.equals("items")) {
                src.items.add(l);
            } else {
                text.append(l).append(section.equals("data") ? "\n" : " ");
            }
        }
        return src;
    }

    // ---- building

    /** The records of a parsed source; record n is block n. */
    public static List<byte[]> buildRecords(Source src) throws IOException {
        Charset cs = Charset.forName(setting(src, "charset", "UTF-8"));
        List<String> words = new ArrayList<>(src.articles.keySet());
        Collections.sort(words, COLLATION);

        // Article documents of the words, in word order; the table of contents, the item list and
        // the hidden entries are made below, once the words are placed.
        List<byte[]> docs = new ArrayList<>();
        for (String w : words)
            docs.add(markup(src.articles.get(w), cs));
        int wordDocs = docs.size();

        // Block numbers: 0 header, 1 collation, 2 styles, word index blocks, article blocks.
        int indexBlocks = (words.size() + INDEX_BLOCK_ENTRIES - 1) / INDEX_BLOCK_ENTRIES;
        int firstArticleBlock = 3 + indexBlocks;
        List<String> hidden = new ArrayList<>(src.hidden.keySet());
        Collections.sort(hidden); // code-point order, as the reader compares hidden keys

        // Where each document lands: document i goes to block firstArticleBlock + i / per block.
        // The table of contents needs the word locations first, so offsets are computed as the
        // documents are packed in order.
        int[][] loc = new int[wordDocs][];
        List<ByteArrayOutputStream> blocks = new ArrayList<>();
        for (int i = 0; i < wordDocs; i++)
            loc[i] = place(blocks, firstArticleBlock, i, deflate(docs.get(i)));
        int next = wordDocs;
        int[] tocLoc = null, itemsLoc = null;
        if (!src.toc.isEmpty()) {
            tocLoc = place(blocks, firstArticleBlock, next, deflate(toc(src.toc, words, loc, cs)));
            next++;
        }
        if (!src.items.isEmpty()) {
            itemsLoc = place(blocks, firstArticleBlock, next, deflate(items(src.items, cs)));
            next++;
        }
        List<int[]> hiddenRows = new ArrayList<>();
        List<byte[]> hiddenKeys = new ArrayList<>();
        for (String h : hidden) {
            hiddenRows.add(place(blocks, firstArticleBlock, next, deflate(markup(src.hidden.get(h), cs))));
            hiddenKeys.add(h.getBytes(cs));
            next++;
        }
        int articleBlocks = blocks.size();

        // Data records: one index block, then one data block.
        int dataIndexBlock = firstArticleBlock + articleBlocks;
        int dataBlock = dataIndexBlock + 1;
        int hiddenIndexBlock = dataIndexBlock + (src.data.isEmpty() ? 0 : 2);
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        List<int[]> dataRows = new ArrayList<>();
        List<byte[]> dataKeys = new ArrayList<>();
        for (Data d : src.data) {
            dataRows.add(new int[] {dataBlock, dataOut.size()});
            dataKeys.add(d.name.getBytes(cs));
            dataOut.write(primitive(d.format, d.bytes));
        }

        List<byte[]> records = new ArrayList<>();
        records.add(header(src, words, cs, tocLoc, itemsLoc, dataIndexBlock, hidden, hiddenIndexBlock));
        records.add(collation());
        records.add(styles());
        for (int b = 0; b < indexBlocks; b++) {
            List<int[]> rows = new ArrayList<>();
            List<byte[]> keys = new ArrayList<>();
            for (int i = b * INDEX_BLOCK_ENTRIES; i < Math.min(words.size(), (b + 1) * INDEX_BLOCK_ENTRIES); i++) {
                rows.add(loc[i]);
                keys.add(words.get(i).getBytes(cs));
            }
            records.add(indexBlock(rows, keys));
        }
        for (ByteArrayOutputStream b : blocks)
            records.add(b.toByteArray());
        if (!src.data.isEmpty()) {
            records.add(indexBlock(dataRows, dataKeys));
            records.add(dataOut.toByteArray());
        }
        if (!hidden.isEmpty())
            records.add(indexBlock(hiddenRows, hiddenKeys));
        return records;
    }

    private static int[] place(List<ByteArrayOutputStream> blocks, int first, int doc, byte[] stream) {
        int b = doc / ARTICLES_PER_BLOCK;
        while (blocks.size() <= b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Byte 0: bit shift 0; byte 2: no shared prefix; byte 3 pads to the first offset 4.
            out.write(new byte[] {0, 0, 0, 0}, 0, 4);
            blocks.add(out);
        }
        ByteArrayOutputStream out = blocks.get(b);
        int offset = out.size();
        out.write(stream, 0, stream.length);
        if (out.size() > 0xFFFF)
            throw new IllegalStateException("Article block over 64 KiB");
        return new int[] {first + b, offset};
    }

    private static String setting(Source src, String key, String def) {
        String v = src.settings.get(key);
        return v == null ? def : v;
    }

    /** The engine's collation as built by collation(): A-Z sort with a-z, otherwise code points. */
    static final Comparator<String> COLLATION = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            int n = Math.min(a.length(), b.length());
            for (int i = 0; i < n; i++) {
                int d = fold(a.charAt(i)) - fold(b.charAt(i));
                if (d != 0)
                    return d;
            }
            return a.length() - b.length();
        }

        private int fold(char c) {
            return c >= 'A' && c <= 'Z' ? c + 32 : c;
        }
    };

    private static byte[] header(Source src, List<String> words, Charset cs, int[] toc, int[] items,
            int dataIndexBlock, List<String> hidden, int hiddenIndexBlock) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(primitive(0x01, setting(src, "title", "Dictionary").getBytes(StandardCharsets.UTF_8)));
        String about = src.settings.get("about");
        if (about != null)
            h.write(primitive(0x02, markup(about, cs)));
        String info = src.settings.get("info");
        if (info != null)
            h.write(primitive(0x03, markup(info, cs)));
        h.write(primitive(0x04, new byte[] {(byte) Integer.parseInt(setting(src, "product", "1"))}));
        h.write(primitive(0x05, new byte[] {(byte) Integer.parseInt(setting(src, "site", "1"))}));
        h.write(primitive(0x06, new byte[] {(byte) Integer.parseInt(setting(src, "bundle", "1"))}));
        // Main word index: block, entry count and last key of each index block.
        h.write(recordList(0x07, words.size(), INDEX_BLOCK_ENTRIES, 3, words, cs));
        h.write(primitive(0x0D, number(1)));
        h.write(primitive(0x0E, number(2)));
        h.write(primitive(0x0F, cs.name().getBytes(StandardCharsets.US_ASCII)));
        if (toc != null) {
            h.write(primitive(0x10, number(toc[0])));
            h.write(primitive(0x11, number(toc[1])));
        }
        if (src.settings.containsKey("publisher"))
            h.write(primitive(0x12, src.settings.get("publisher").getBytes(StandardCharsets.US_ASCII)));
        if (src.settings.containsKey("language"))
            h.write(primitive(0x13, src.settings.get("language").getBytes(StandardCharsets.US_ASCII)));
        h.write(primitive(0x14, number(1)));
        if (!src.data.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Data d : src.data)
                names.add(d.name);
            h.write(recordList(0x15, names.size(), names.size(), dataIndexBlock, names, cs));
        }
        if (!hidden.isEmpty())
            h.write(recordList(0x1B, hidden.size(), hidden.size(), hiddenIndexBlock, hidden, cs));
        if (items != null) {
            h.write(primitive(0x1C, number(items[0])));
            h.write(primitive(0x1D, number(items[1])));
        }
        return container(0, h.toByteArray());
    }

    /** C(tag, [V(8, count), C(9, [V(0x0A, block), V(0x0B, entries), V(0x0C, last key)])...]). */
    private static byte[] recordList(int tag, int count, int perBlock, int firstBlock, List<String> keys,
            Charset cs) throws IOException {
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        int blocks = (count + perBlock - 1) / perBlock;
        l.write(primitive(8, number(blocks)));
        for (int b = 0; b < blocks; b++) {
            int last = Math.min(count, (b + 1) * perBlock) - 1;
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(primitive(0x0A, number(firstBlock + b)));
            r.write(primitive(0x0B, number(last - b * perBlock + 1)));
            r.write(primitive(0x0C, keys.get(last).getBytes(cs)));
            l.write(container(9, r.toByteArray()));
        }
        return container(tag, l.toByteArray());
    }

    /** u16 count, count x [u16 f1][u16 f2][u16 data offset], then the entries' key bytes. */
    private static byte[] indexBlock(List<int[]> rows, List<byte[]> keys) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        u16(out, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            u16(out, rows.get(i)[0]);
            u16(out, rows.get(i)[1]);
            u16(out, data.size());
            byte[] k = keys.get(i);
            data.write(k, 0, k.length);
        }
        byte[] d = data.toByteArray();
        out.write(d, 0, d.length);
        return out.toByteArray();
    }

    /** Flags 0x20 (UTF-8 keys), limit 1, one section mapping A-Z onto the values of a-z. */
    private static byte[] collation() throws IOException {
        ByteArrayOutputStream range = new ByteArrayOutputStream();
        range.write(primitive(10, number('A')));
        range.write(primitive(11, number('a')));
        range.write(primitive(12, number(26)));
        ByteArrayOutputStream root = new ByteArrayOutputStream();
        root.write(primitive(1, number(0x20)));
        root.write(primitive(13, number(1)));
        root.write(container(2, container(9, range.toByteArray())));
        return container(0, root.toByteArray());
    }

    /** Style sheet (layout/StyleReader): 64 clears the table, 65 is one style, 77 its name. */
    private static byte[] styles() throws IOException {
        ByteArrayOutputStream style = new ByteArrayOutputStream();
        style.write(primitive(77, "span.pos".getBytes(StandardCharsets.UTF_8)));
        style.write(primitive(68, new byte[] {1}));
        return container(64, container(65, style.toByteArray()));
    }

    /** body > ul > li > a href="rec://block/offset"; a line without "= headword" is a plain group. */
    private static byte[] toc(List<String> lines, List<String> words, int[][] loc, Charset cs)
            throws IOException {
        StringBuilder m = new StringBuilder();
        int depth = -1;
        for (String line : lines) {
            int level = 0;
            while (line.startsWith("  ", level * 2))
                level++;
            String entry = line.trim();
            if (level > depth + 1)
                throw new IOException("Table of contents skips a level: " + line);
            if (level == depth + 1)
                m.append("<ul>");
            else {
                m.append("</li>");
                for (; depth > level; depth--)
                    m.append("</ul></li>");
            }
            depth = level;
            int eq = entry.indexOf('=');
            if (eq < 0) {
                m.append("<li>").append(escape(entry));
            } else {
                String word = entry.substring(eq + 1).trim();
                int i = words.indexOf(word);
                if (i < 0)
                    throw new IOException("Table of contents names no article: " + word);
                m.append("<li><a href=\"rec://").append(loc[i][0]).append('/').append(loc[i][1])
                    .append("\">").append(escape(entry.substring(0, eq).trim())).append("</a>");
            }
        }
        m.append("</li>");
        for (; depth > 0; depth--)
            m.append("</ul></li>");
        m.append("</ul>");
        return markup(m.toString(), cs);
    }

    /** body > li per item, and a last empty li, which the reader drops. */
    private static byte[] items(List<String> items, Charset cs) throws IOException {
        StringBuilder m = new StringBuilder();
        for (String item : items)
            m.append("<li>").append(escape(item)).append("</li>");
        m.append("<li></li>");
        return markup(m.toString(), cs);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            int n = d.deflate(buf);
            out.write(buf, 0, n);
        }
        d.end();
        return out.toByteArray();
    }

    // ---- markup: a small HTML subset turned into the TLV tree parse/MarkupDecoder reads

    /** The article markup wrapped in body. */
    public static byte[] markup(String html, Charset cs) throws IOException {
        int[] pos = {0};
        byte[] children = markupChildren(html, pos, null, cs);
        if (pos[0] < html.length())
            throw new IOException("Unbalanced markup: " + html);
        return container(1, children);
    }

    private static byte[] markupChildren(String html, int[] pos, String open, Charset cs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos[0] < html.length()) {
            int lt = html.indexOf('<', pos[0]);
            if (lt < 0)
                lt = html.length();
            if (lt > pos[0]) {
                String text = unescape(html.substring(pos[0], lt));
                if (!text.trim().isEmpty())
                    out.write(primitive(TEXT_TAG, text.getBytes(cs)));
                pos[0] = lt;
                continue;
            }
            int gt = html.indexOf('>', lt);
            if (gt < 0)
                throw new IOException("Unclosed tag: " + html.substring(lt));
            String tag = html.substring(lt + 1, gt).trim();
            pos[0] = gt + 1;
            if (tag.startsWith("/")) {
                if (!tag.substring(1).trim().equals(open))
                    throw new IOException("Misplaced </" + tag.substring(1) + ">");
                return out.toByteArray();
            }
            boolean empty = tag.endsWith("/");
            if (empty)
                tag = tag.substring(0, tag.length() - 1).trim();
            int sp = tag.indexOf(' ');
            String name = sp < 0 ? tag : tag.substring(0, sp);
            ByteArrayOutputStream el = new ByteArrayOutputStream();
            if (sp >= 0)
                el.write(attributes(tag.substring(sp + 1), cs));
            if (!empty && !name.equals("br") && !name.equals("img"))
                el.write(markupChildren(html, pos, name, cs));
            out.write(container(code(ELEMENTS, name), el.toByteArray()));
        }
        if (open != null)
            throw new IOException("Unclosed <" + open + ">");
        return out.toByteArray();
    }

    private static byte[] attributes(String s, Charset cs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0)
                break;
            String name = s.substring(i, eq).trim();
            int q1 = s.indexOf('"', eq);
            int q2 = s.indexOf('"', q1 + 1);
            if (q1 < 0 || q2 < 0)
                throw new IOException("Attribute value needs quotes: " + s);
            out.write(primitive(code(ATTRIBUTES, name), unescape(s.substring(q1 + 1, q2)).getBytes(cs)));
            i = q2 + 1;
        }
        return out.toByteArray();
    }

    private static int code(String[] table, String name) throws IOException {
        for (int i = 0; i < table.length; i += 2)
            if (table[i].equals(name))
                return Integer.parseInt(table[i + 1]);
        throw new IOException("Unknown markup name: " + name);
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    // ---- TLV and container encoding

    /** A primitive TLV: 0x40 | tag, its length, its bytes. */
    public static byte[] primitive(int tag, byte[] content) {
        return tlv(0x40, tag, content);
    }

    /** A TLV whose content is nested TLVs: 0x60 | tag. */
    public static byte[] container(int tag, byte[] content) {
        return tlv(0x60, tag, content);
    }

    private static byte[] tlv(int cls, int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag < 0x1f) {
            out.write(cls | tag);
        } else {
            out.write(cls | 0x1f);
            groups(out, tag);
        }
        groups(out, content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /** 7-bit groups, big-endian, 0x80 on every group but the last (300 = 82 2C). */
    private static void groups(ByteArrayOutputStream out, int v) {
        int n = 1;
        while ((v >>> (7 * n)) != 0)
            n++;
        for (int i = n - 1; i >= 0; i--)
            out.write(((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
    }

    /** A big-endian integer of one or two bytes. */
    private static byte[] number(int v) {
        if (v < 0 || v > 0xFFFF)
            throw new IllegalArgumentException("" + v);
        return v < 0x100 ? new byte[] {(byte) v} : new byte[] {(byte) (v >> 8), (byte) v};
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /** The container (search/cache/DictFile): 78-byte header, 8-byte record entries, records. */
    public static byte[] file(String name, List<byte[]> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] n = new byte[32];
        byte[] nb = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nb, 0, n, 0, Math.min(31, nb.length));
        out.write(n, 0, 32);
        u16(out, 0);
        u16(out, 1);
        for (int i = 0; i < 9; i++)
            u32(out, 0);
        u32(out, 0); // no further entry list
        u16(out, records.size());
        long offset = 78 + 8L * records.size();
        for (byte[] r : records) {
            u32(out, offset);
            u16(out, Math.min(r.length, 0xFFFF));
            u16(out, 0);
            offset += r.length;
        }
        for (byte[] r : records)
            out.write(r, 0, r.length);
        return out.toByteArray();
    }

    private static void u32(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }
}
