/*
 * Builds the sample dictionary with DictionaryWriter from stubs/sample, writes it to a temporary
 * file, and opens it with DictionaryReader over a FileBlockLoader using InflaterDecoder for
 * blocks. setUp repeats this before each test, so every test gets its own file and reader. The
 * public static sample, open and lookup helpers carry that path from source text to a found
 * Element. The tests cover the header fields, exact lookups and word positions, the article tree
 * and its links, the contents and item list, a raw data record, block decompression, sort-table
 * comparison, and the FormatException raised by cut or damaged files.
 */
package com.fenlerel.msdict.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.Element;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.parse.HistoryRecordFactory;
import com.fenlerel.msdict.parse.WordRecordFilter;
import com.fenlerel.msdict.search.cache.FileBlockLoader;
import com.fenlerel.msdict.viewer.config.ProgressListener;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine reading the sample dictionary built by DictionaryWriter from stubs/sample. */
public class DictionaryReaderTest {
    /** The sample's words in index order. */
    public static final List<String> WORDS = Arrays.asList("apple", "bread", "butter", "chair", "door", "garden",
        "kettle", "lamp", "pear", "run", "table", "window");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the unmodified bytes, which the damage tests copy before cutting or changing them.
     */
    private byte[] file;
    private DictionaryReader reader;

    @Before
    public void setUp() throws Exception {
        file = sample();
        reader = open(tmp.newFile(), file);
    }

    /** The sample dictionary's file, as DictionaryWriter builds it from stubs/sample. */
    public static byte[] sample() throws IOException {
        // DictionaryWriter.sample is given the working directory as its root.
        try (Reader source = DictionaryWriter.sample(new File(System.getProperty("user.dir")))) {
            return DictionaryWriter.build(source);
        }
    }

    /** Writes bytes into f and opens it with the engine's reader. */
    public static DictionaryReader open(File f, byte[] bytes) throws Exception {
        Files.write(f.toPath(), bytes);
        // The reader gets a constructor reference, so it creates its InflaterDecoder instances
        // itself.
        DictionaryReader r = new DictionaryReader(InflaterDecoder::new);
        r.open(new FileBlockLoader(f));
        return r;
    }

    /** Looks the word up as the engine does, with a listener that ignores the progress. */
    public static Element lookup(DictionaryReader r, String word, AppConstants found) throws DictException, IOException {
        // A dynamic proxy works here because ProgressListener is an interface. Every call to it
        // returns null and has no effect.
        ProgressListener quiet = (ProgressListener) Proxy.newProxyInstance(ProgressListener.class.getClassLoader(),
            new Class<?>[] {ProgressListener.class}, (proxy, method, args) -> null);
        // The word is encoded in the dictionary's own charset before the lookup. The found holder
        // receives the word's index position.
        return r.lookup(word.getBytes(r.getEncoding()), true, new WordRecordFilter(r.getEncoding()),
            new HistoryRecordFactory(), quiet, found);
    }

    /** The text of e and its descendants. */
    private static String text(Element e) {
        // Only type-1 elements carry characters. Other elements contribute just their children's
        // text, gathered depth-first in document order.
        StringBuilder sb = new StringBuilder(e.getType() == 1 ? new String(e.getTextChars()) : "");
        for (Element c = e.getFirstChild(); c != null; c = c.getNextSibling())
            sb.append(text(c));
        return sb.toString();
    }

    private static Element find(Element root, int type) {
        // getNextInTree walks in document order starting with root itself, so the root can match.
        // Returns null if no element has the type.
        for (Element c = root; c != null; c = c.getNextInTree())
            if (c.getType() == type)
                return c;
        return null;
    }

    @Test
    public void headerGivesTitleCharsetAndCounts() {
        assertEquals("Everyday Words Sample Dictionary", reader.getName());
        assertEquals("UTF-8", reader.getEncoding());
        assertEquals(WORDS.size(), reader.getIndexCount());
        assertEquals(7, reader.getVersion());
    }

    @Test
    public void exactLookupFindsEachWordAndReportsMissingOne() throws Exception {
        for (String w : WORDS)
            assertNotNull(w, lookup(reader, w, new AppConstants()));
        // The lookup is exact, so a plural of a stored word is not found either.
        assertNull(lookup(reader, "zebra", new AppConstants()));
        assertNull(lookup(reader, "kettles", new AppConstants()));
    }

    @Test
    public void wordPositionFollowsTheCollation() throws Exception {
        // Starting at -1 means a lookup that set nothing would fail the check. "Table" is found at
        // 10, the index of "table" counting from 0, so case does not change the position.
        AppConstants found = new AppConstants(-1);
        lookup(reader, "Table", found);
        assertEquals(10, found.value);
        for (int i = 0; i < WORDS.size(); i++)
            assertEquals(WORDS.get(i), reader.getWord(i));
    }

    @Test
    public void articleDecodesIntoTreeWithTextAndLink() throws Exception {
        Element apple = lookup(reader, "apple", new AppConstants());
        // The article root is type 0, and a link is type 7.
        assertEquals(0, apple.getType());
        assertTrue(text(apple).contains("A round fruit with a firm white inside"));
        Element link = find(apple, 7);
        assertEquals("pear", text(link.getFirstChild()));
        // Attribute 1 holds the link target. Its first character is dropped before LinkParser
        // reads it, giving type 0 and the word "pear", whose lookup reports index 8.
        LinkParser target = LinkParser.parse(link.getAttribute(1).substring(1));
        assertEquals(0, target.getType());
        assertEquals("pear", target.getValue());
        AppConstants found = new AppConstants();
        assertTrue(text(lookup(reader, target.getValue(), found)).contains("narrow at the stalk"));
        assertEquals(8, found.value);
    }

    @Test
    public void tableOfContentsAndItemListComeBack() throws Exception {
        AppConstants block = new AppConstants(), offset = new AppConstants();
        // block and offset receive the location of the contents entry. findRecordRef then
        // overwrites them with Lamp's article, and readHeaderRangeAlt reuses them for the item
        // list.
        assertTrue(reader.readHeaderRange(block, offset));
        RecordTree toc = new RecordTree(reader.decodeEntry((int) block.value, (int) offset.value,
            new WordRecordFilter("UTF-8"), new HistoryRecordFactory()));
        assertEquals(4, toc.childCount());
        assertTrue(toc.findRecordRef("Lamp", block, offset));
        assertTrue(text(reader.decodeEntry((int) block.value, (int) offset.value,
            new WordRecordFilter("UTF-8"), new HistoryRecordFactory())).contains("gives light"));

        assertTrue(reader.readHeaderRangeAlt(block, offset));
        Element items = reader.decodeEntry((int) block.value, (int) offset.value,
            new WordRecordFilter("UTF-8"), new HistoryRecordFactory());
        assertEquals("noun", text(items.getFirstChild()));
        assertEquals("verb", text(items.getFirstChild().getNextSibling()));
    }

    @Test
    public void dataRecordStreamsItsBytesWithItsFormat() throws Exception {
        DictionaryReader.ChunkSource record = reader.getRecord(0);
        assertEquals(1, record.available());
        byte[] buffer = new byte[4096];
        // readInto returns the byte count, so only the first n bytes are compared with the
        // expected record given as Base64.
        int n = record.readInto(buffer, buffer.length);
        byte[] png = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4oaEBRAwQCgAhLgRhHuBtwgAAAABJRU5ErkJggg==");
        assertArrayEquals(png, Arrays.copyOf(buffer, n));
    }

    @Test(timeout = 10000, expected = FormatException.class)
    public void cutShortFileGivesFormatError() throws Exception {
        // Cut inside apple's article block (block 5): its deflate streams end early.
        DictionaryReader cut = open(tmp.newFile(), Arrays.copyOf(file, ByteBuffer.wrap(file).getInt(78 + 8 * 5) + 60));
        lookup(cut, "apple", new AppConstants());
    }

    @Test(timeout = 10000, expected = FormatException.class)
    public void damagedHeaderGivesFormatError() throws Exception {
        byte[] bad = file.clone();
        // The int at offset 78 is used as a file position, and the byte there is set to 0x61.
        bad[ByteBuffer.wrap(file).getInt(78)] = 0x61; // the header's root token is no longer 0
        open(tmp.newFile(), bad);
    }

    @Test
    public void blockWhoseFirstPartIs256BytesOrMoreDecompressesWhole() throws Exception {
        // Bytes 1 and 2 give the length of the stream's first part, high byte first: 256 here.
        // The rest of the stream follows at the entry's offset.
        byte[] text = new byte[2000];
        // The fixed seed gives the same 2000 bytes on every run. Random bytes barely compress, so
        // the stream is far longer than the 256-byte first part.
        new Random(7).nextBytes(text);
        // With nowrap set, the output is a raw deflate stream with no zlib header. It is written
        // from index 3, leaving the three header bytes.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
        d.setInput(text);
        d.finish();
        byte[] block = new byte[4096];
        int n = d.deflate(block, 3, block.length - 3);
        // Byte 1 = 1 and byte 2 = 0 give 0x0100 = 256. The first part is bytes 3 to 258, and the
        // rest starts at 3 + 256 = 259, right behind it in this array.
        block[1] = 1;
        assertArrayEquals(text, reader.decompressBlock(new InflaterDecoder(), Arrays.copyOf(block, 3 + n), 3 + 256));
    }

    @Test
    public void sortTableWithLimitOver127StillComparesKeys() throws Exception {
        // limit 0x00FF, one section, flag 0x40, no strings and no character ranges
        byte[] table = {'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S', 0, (byte) 0xFF, 0, 1, 0, 0x40, 0, 8, 0, 14, 0, 0, 0, 14, 0, 0};
        // A negative result means "a" sorts before "b", even though the table's limit byte is
        // 0xFF.
        assertTrue(new DictIndex(table).compareKeysWithOptions("a".getBytes(), "b".getBytes(), false, false) < 0);
    }
}
