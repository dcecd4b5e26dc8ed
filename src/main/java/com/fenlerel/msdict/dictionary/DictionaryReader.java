/*
 * Reads a block-structured dictionary through a BlockLoader: open parses block 0 into the header,
 * and other methods pull further blocks in on demand through ensureLoaded. All index access goes
 * through one lazily created DictIndexReader, and each method re-points it with setup at the
 * primary or secondary index block and one of the header's record groups before reading. Only the
 * setup done inside the current call is relied on. A word lookup counts matches in both indexes.
 * It then either decodes one entry, by decompressing its block with the Provider's Decompressor
 * and parsing the markup against the variants style table, or builds a list of links to every
 * match. open must run before the header-based methods, and close drops all loaded state.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.PackedBitDecoder;
import com.fenlerel.layout.StyleReader;
import com.fenlerel.layout.StyleTable;
import com.fenlerel.layout.TextStyle;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.parse.MarkupDecoder;
import com.fenlerel.msdict.parse.RecordFactory;
import com.fenlerel.msdict.parse.RecordFilter;
import com.fenlerel.msdict.viewer.config.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class DictionaryReader {
    /**
     * Primary index block, read lazily from the block numbered by header.getEntryCount() in
     * available, decodeStream or readSegment. Methods that use it without loading it first see
     * null until one of those has run.
     */
    private DictIndex primaryBlock = null;
    /**
     * Secondary index block, read lazily from the block numbered by header.getMaxSize() in
     * readSizes. getEntryPosition depends on readSizes having loaded it.
     */
    private DictIndex secondaryBlock = null;
    /**
     * Styles for entry rendering and the variants list, built once by loadVariantsTable and then
     * reused until close.
     */
    private StyleTable variantsTable = null;
    private Dictionary header = null;
    private BlockLoader loader = null;
    /**
     * Shared index reader. Every method calls setup on it before reading, because another method
     * may have left it pointed at a different block or record group.
     */
    private DictIndexReader decoder = null;
    /**
     * Supplies the Decompressor that decodeEntry uses. close keeps it, so the same reader can be
     * opened again.
     */
    private Provider provider = null;

    /**
     * Sequential byte source over one stored record, as returned by getRecord.
     */
    public interface ChunkSource {
        int available() throws IOException, CorruptBlockException, MissingBlockException, FormatException;

        void close() throws IOException;

        int readInto(byte[] buffer, int count) throws IOException, CorruptBlockException, MissingBlockException, FormatException;
    }

    public interface Provider {
        Decompressor getStream();
    }

    /**
     * Feeds the style block, numbered by header.getPageCount(), to a StyleReader in 1000-byte
     * chunks. It then adds the three fixed x-variants styles that lookup and appendVariant use.
     * The caller must already have loaded that block, as the assertion requires. A page count of 0
     * leaves the table empty.
     */
    protected void loadVariantsTable() throws FormatException, IOException {
        this.variantsTable = new StyleTable();
        if (this.header.getPageCount() != 0) {
            Assert.check(this.loader.isLoaded(this.header.getPageCount()));
            int pos = 0;
            byte[] buffer = new byte[1000];
            PackedBitDecoder decoder = new PackedBitDecoder();
            decoder.setHandler(new StyleReader(this.variantsTable));
            while (true) {
                int bytesRead = this.loader.readBlock(this.header.getPageCount(), pos, buffer);
                // The decoder asked for more input but the block had no more bytes, so the style
                // data is truncated.
                if (bytesRead <= 0) {
                    throw new FormatException();
                }
                byte[] chunk = buffer;
                // A short read is copied into an exactly sized array so the decoder never sees
                // stale bytes from the previous chunk. For example, a 2300-byte block is read as
                // 1000, 1000 and then 300 bytes, and the last read goes into a new 300-byte array.
                if (bytesRead < buffer.length) {
                    chunk = new byte[bytesRead];
                    System.arraycopy(buffer, 0, chunk, 0, bytesRead);
                }
                // A false result means the decoder has consumed a complete style sheet, so reading
                // stops.
                if (!decoder.decode(chunk)) {
                    break;
                }
                pos += bytesRead;
            }
            TextStyle archive = new TextStyle();
            archive.alignment = 2;
            archive.decorationBits = 2;
            archive.lineSpacing = 1;
            archive.pageBreak = 3563409L;
            archive.flags = 8784;
            this.variantsTable.put("a.x-variants", archive);
            TextStyle li = new TextStyle();
            li.fontSize = 2;
            li.fontFamily = 2;
            li.flags = 16384;
            this.variantsTable.put("li.x-variants", li);
            TextStyle body = new TextStyle();
            body.fontSize = 2;
            body.fontFamily = 2;
            body.fontWeight = 2;
            body.fontStyle = 2;
            body.flags = 16384;
            this.variantsTable.put("body.x-variants", body);
        }
    }

    /**
     * Only stores the provider. Nothing else is usable until open has been given a loader.
     */
    public DictionaryReader(Provider prov) {
        this.provider = null;
        this.provider = prov;
    }

    /**
     * Block 0 holds the header. The whole block is read into a buffer sized by the loader and
     * parsed by Dictionary.
     */
    public void open(BlockLoader loader) throws MissingBlockException, FormatException, CorruptBlockException, IOException {
        this.loader = loader;
        ensureLoaded(0);
        byte[] buf = new byte[this.loader.getBlockSize(0)];
        this.loader.readBlock(0, 0, buf);
        this.header = new Dictionary(buf);
    }

    public boolean isBlockLoaded(int blockId) {
        return this.loader.isLoaded(blockId);
    }

    /**
     * Asks the loader for the block only while the loader is not complete. A block still missing
     * afterwards, including any absent block of a complete loader, raises MissingBlockException.
     */
    public void ensureLoaded(int blockId) throws MissingBlockException, CorruptBlockException, FormatException, IOException {
        if (!isBlockLoaded(blockId)) {
            if (!this.loader.isComplete()) {
                this.loader.loadBlock(blockId);
            }
            if (!isBlockLoaded(blockId)) {
                throw new MissingBlockException();
            }
        }
    }

    public boolean readHeaderRange(AppConstants first, AppConstants last) {
        return this.header.getFirstRange(first, last);
    }

    public boolean readHeaderRangeAlt(AppConstants first, AppConstants last) {
        return this.header.getLastRange(first, last);
    }

    public boolean isCompressed() {
        return this.header.isCompressed();
    }

    public short getEntryCount() {
        return this.header.getTypeB();
    }

    public short getVersion() {
        return this.header.getTypeA();
    }

    public short getFlags() {
        return this.header.getTypeC();
    }

    public String getName() {
        return this.header.getTitle();
    }

    public String getCopyright() {
        return this.header.getLanguage();
    }

    public String getDescription() {
        return this.header.getCopyright();
    }

    /**
     * Reads the entry's decoded text from the primary index and group records, using the header's
     * charset.
     */
    public String getText(int index) throws MissingBlockException, CorruptBlockException, FormatException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        return this.decoder.readDecodedString(index, getEncoding());
    }

    /**
     * Returns the stored string with everything up to and including the header's key marker
     * removed. For example, with marker "|" the string "abc|word" yields "word". A string with no
     * marker is returned whole.
     */
    public String getWord(int index) throws MissingBlockException, CorruptBlockException, FormatException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        String s = this.decoder.readString(index, getEncoding());
        if (this.header.getKeyData() != null) {
            String prefix = new String(this.header.getKeyData(), getEncoding());
            int prefixPos = s.indexOf(prefix);
            if (prefixPos >= 0) {
                return s.substring(prefixPos + prefix.length());
            }
        }
        return s;
    }

    /**
     * Reads from the extra record group, which has no index block of its own, so null is passed as
     * the block.
     */
    public String getRawString(int index) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(null, this.header.getExtraRecords());
        return this.decoder.readString(index, getEncoding());
    }

    /**
     * Reports whether the loader holds the data for this entry, without loading it.
     */
    public boolean hasEntry(int rawIndex) {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        return this.decoder.isLoaded(rawIndex);
    }

    /**
     * Hands the entry to the reader's loadAsync together with the caller's handler.
     */
    public void iterateEntries(int index, Runnable handler) throws FormatException, CorruptBlockException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        this.decoder.loadAsync(index, handler);
    }

    /**
     * Counterpart of getWord: returns the part before the key marker. For example, "abc|word"
     * gives "abc". It returns null when the header has no marker, the marker is missing, or the
     * marker is at position 0.
     */
    public String getPrefix(int appliedTo) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.header.getKeyData() == null) {
            return null;
        }
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        String s = this.decoder.readString(appliedTo, getEncoding());
        int prefixPos = s.indexOf(new String(this.header.getKeyData(), getEncoding()));
        if (prefixPos > 0) {
            return s.substring(0, prefixPos);
        }
        return null;
    }

    /**
     * Drops the header, index blocks, styles, reader and loader. The header-based methods then
     * fail until open is called again.
     */
    public void close() {
        this.decoder = null;
        this.primaryBlock = null;
        this.secondaryBlock = null;
        this.header = null;
        this.variantsTable = null;
        this.loader = null;
    }

    /**
     * Total number of primary entries, summed over the header's group records.
     */
    public int getIndexCount() {
        Assert.check(this.header != null);
        return DictIndexReader.sumCounts(this.header.getGroupRecords());
    }

    public DictIndex getPrimaryBlock() {
        return this.primaryBlock;
    }

    /**
     * Ensures that the primary index block and the reader exist, then returns the group records
     * that describe the primary index.
     */
    public Dictionary.Record[] available() throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.primaryBlock == null) {
            int primary = this.header.getEntryCount();
            ensureLoaded(primary);
            byte[] mem = new byte[this.loader.getBlockSize(primary)];
            this.loader.readBlock(primary, 0, mem);
            this.primaryBlock = new DictIndex(mem);
        }
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        return this.header.getGroupRecords();
    }

    /**
     * Looks the index up in the table records to get a start and end position, then wraps that
     * range of the loader in a RecordReader. Both positions are cast to int.
     */
    public ChunkSource getRecord(int index) throws IOException, FormatException, MissingBlockException, CorruptBlockException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getTableRecords());
        AppConstants rstart = new AppConstants();
        AppConstants rend = new AppConstants();
        this.decoder.readEntryAt(index, rstart, rend, null, null);
        return new RecordReader(this.loader, (int) rstart.value, (int) rend.value);
    }

    public String getEncoding() {
        // Cp1252 is the fallback only when the header gives no charset.
        String enc = this.header.getCharset();
        return enc == null ? "Cp1252" : enc;
    }

    /**
     * Counts reference matches for the given bytes in the secondary index, always passing true for
     * the match flag. As lookup uses them, the first out-parameter receives the first matching
     * position and the second the number of matches. When the header has no index records, both
     * are set to 0 and no block is loaded.
     */
    public void readSizes(byte[] buffer, AppConstants size, AppConstants count) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.header.getIndexRecords() == null) {
            count.value = 0L;
            size.value = 0L;
            return;
        }
        if (this.secondaryBlock == null) {
            int secondary = this.header.getMaxSize();
            ensureLoaded(secondary);
            byte[] mem = new byte[this.loader.getBlockSize(secondary)];
            this.loader.readBlock(secondary, 0, mem);
            this.secondaryBlock = new DictIndex(mem);
        }
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.secondaryBlock, this.header.getIndexRecords());
        this.decoder.countMatches(buffer, true, size, count);
    }

    /**
     * Decodes the header's index data as markup with an empty style table. Empty data gives null.
     */
    public Element decodeBody(RecordFilter filter) throws FormatException {
        if (this.header.getIndexData().length == 0) {
            return null;
        }
        StyleTable table = new StyleTable();
        MarkupDecoder acp = new MarkupDecoder(table, filter);
        PackedBitDecoder bitDecoder = new PackedBitDecoder();
        bitDecoder.setHandler(acp);
        // The whole buffer was given in one call, so a true result means the decoder still
        // expected more input. The data is therefore treated as malformed.
        if (bitDecoder.decode(this.header.getIndexData())) {
            throw new FormatException();
        }
        return acp.getRoot();
    }

    /**
     * Same as decodeWithTable with no table, which makes it use the built-in default style for
     * "a".
     */
    public Element decodeDefault(RecordFilter filter) throws FormatException {
        return decodeWithTable(filter, null);
    }

    /**
     * Decodes the header's content data as markup. Empty data gives null, and a null table is
     * replaced by one holding only an "a" style.
     */
    public Element decodeWithTable(RecordFilter filter, StyleTable table) throws FormatException {
        if (this.header.getContentData().length == 0) {
            return null;
        }
        if (table == null) {
            table = new StyleTable();
            TextStyle archive = new TextStyle();
            archive.pageBreak = 255L;
            archive.lineSpacing = 1;
            archive.flags = 8704;
            table.put("a", archive);
        }
        MarkupDecoder acp = new MarkupDecoder(table, filter);
        PackedBitDecoder bitDecoder = new PackedBitDecoder();
        bitDecoder.setHandler(acp);
        if (bitDecoder.decode(this.header.getContentData())) {
            throw new FormatException();
        }
        return acp.getRoot();
    }

    /**
     * Maps a reference position to a primary entry index. The secondary index must already be
     * loaded, which readSizes does.
     */
    public int getEntryPosition(int refDictPosition) throws MissingBlockException, CorruptBlockException, FormatException, IOException {
        Assert.check(this.header != null);
        Assert.check(refDictPosition < DictIndexReader.sumCounts(this.header.getIndexRecords()));
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.secondaryBlock, this.header.getIndexRecords());
        AppConstants offset = new AppConstants();
        AppConstants size = new AppConstants();
        this.decoder.readEntryAt(refDictPosition, offset, size, null, null);
        // Packs the two values read into one int, with the first value in the high 16 bits. For
        // example, 3 and 5 give 3*65536+5 = 196613. lookup passes the result straight on as a
        // primary index.
        int refCatPosition = ((int) offset.value << 16) + ((int) size.value);
        return refCatPosition;
    }

    /**
     * Renders the entry stored in block blockId at offset. It first builds the variants table if
     * needed, then reads the whole block, decompresses from offset and parses the output with a
     * decoder made by the factory.
     */
    public Element decodeEntry(int blockId, int offset, RecordFilter filter, RecordFactory factory) throws FormatException, MissingBlockException, CorruptBlockException, IOException {
        if (this.variantsTable == null) {
            ensureLoaded(this.header.getPageCount());
            loadVariantsTable();
        }
        ensureLoaded(blockId);
        byte[] mem = new byte[this.loader.getBlockSize(blockId)];
        this.loader.readBlock(blockId, 0, mem);
        byte[] content = decompressBlock(this.provider.getStream(), mem, offset);
        MarkupDecoder acp = factory.create(this.variantsTable, filter);
        PackedBitDecoder bitDecoder = new PackedBitDecoder();
        bitDecoder.setHandler(acp);
        if (bitDecoder.decode(content)) {
            throw new FormatException();
        }
        return acp.getRoot();
    }

    // Opens a single match directly; otherwise builds a list of links to all matching entries.
    public Element lookup(byte[] word, boolean openSingle, RecordFilter filter, RecordFactory factory, ProgressListener listener, AppConstants foundIndex) throws DictException, IOException {
        Assert.check(this.header != null);
        // The style block has to be loaded before loadVariantsTable, whose assertion checks that
        // it is present.
        ensureLoaded(this.header.getPageCount());
        if (this.variantsTable == null) {
            loadVariantsTable();
        }
        AppConstants wordStart = new AppConstants();
        AppConstants wordCount = new AppConstants();
        // Primary matches are found with exact set to false. wordStart and wordCount then hold the
        // first matching index and the number of matches.
        decodeStream(word, false, wordStart, wordCount);
        AppConstants refStart = new AppConstants();
        AppConstants refCount = new AppConstants();
        readSizes(word, refStart, refCount);
        // Neither index matched, so there is nothing to show.
        if (wordCount.value == 0L && refCount.value == 0L) {
            return null;
        }
        AppConstants block = new AppConstants();
        AppConstants offset = new AppConstants();
        listener.setRange(wordCount.value, refCount.value);
        // A single match opens directly only when the other index has no matches. For example, 1
        // primary match and 0 references opens that entry. Any combination with two or more
        // matches, or any call with openSingle false, falls through to the list. foundIndex is set
        // only on the two direct paths.
        if (openSingle) {
            if (1L == wordCount.value && refCount.value == 0L) {
                readEntryLocation((int) wordStart.value, block, offset);
                foundIndex.value = wordStart.value;
                return decodeEntry((int) block.value, (int) offset.value, filter, factory);
            }
            if (1L == refCount.value && 0L == wordCount.value) {
                // A lone reference is first translated into a primary index, and then located and
                // decoded like a direct hit.
                wordStart.value = getEntryPosition((int) refStart.value);
                foundIndex.value = wordStart.value;
                readEntryLocation((int) wordStart.value, block, offset);
                return decodeEntry((int) block.value, (int) offset.value, filter, factory);
            }
        }
        // Builds a root element of type 0 tagged "x-variants" and styled with body.x-variants. The
        // root then gets one item per primary match, followed by one per reference match. For
        // example, 2 word matches and 1 reference produce 3 items.
        MarkupDecoder builder = factory.create(this.variantsTable, filter);
        builder.startElement(0);
        builder.elementData(0, "x-variants".getBytes(), 0, "x-variants".length());
        builder.getRoot().setStyle(this.variantsTable.get("body.x-variants"));
        long wordEnd = wordStart.value + wordCount.value;
        while (wordStart.value < wordEnd) {
            appendVariant((int) wordStart.value, filter, builder);
            wordStart.value += 1L;
        }
        long refEnd = refStart.value + refCount.value;
        while (refStart.value < refEnd) {
            // wordStart is free to reuse here because the primary loop has finished. It holds the
            // translated index of each reference.
            wordStart.value = getEntryPosition((int) refStart.value);
            appendVariant((int) wordStart.value, filter, builder);
            refStart.value += 1L;
        }
        builder.endElement(0);
        return builder.getRoot();
    }

    // Appends one list item with a link to the entry at the given index.
    protected void appendVariant(int index, RecordFilter filter, MarkupDecoder builder) throws DictException, IOException {
        // Builds an element of type 9 that contains an element of type 7, both tagged
        // "x-variants". The inner element carries the link as data of kind 1 and the entry's
        // string as its text. The reader must already exist, which lookup ensures by calling
        // decodeStream first.
        builder.startElement(9);
        byte[] className = "x-variants".getBytes();
        builder.elementData(0, className, 0, className.length);
        builder.startElement(7);
        builder.elementData(0, className, 0, className.length);
        // Each item links to its entry with "?idx=" plus the primary index, for example "?idx=42".
        // The link text is encoded with the header's charset.
        String link = "?idx=" + String.valueOf(index);
        byte[] linkBytes = link.getBytes(getEncoding());
        builder.elementData(1, linkBytes, 0, linkBytes.length);
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        builder.addText(this.decoder.readString(index, getEncoding()));
        builder.endElement(7);
        builder.endElement(9);
    }

    /**
     * Delegates to the header's splitPosition with the given out-parameter.
     */
    public int readHeaderEntry(AppConstants dictOff) {
        return this.header.splitPosition(dictOff);
    }

    /**
     * Decompresses one stored block starting at outOff, which must be at least 4 and inside the
     * block. The first byte's top three bits give the compression type, and the next two bytes
     * give a big-endian length for data starting at byte 3. For example, bytes 0x40 0x01 0x2C give
     * type 2 and length 300.
     */
    protected byte[] decompressBlock(Decompressor input, byte[] outBuf, int outOff) throws FormatException {
        Assert.check(outOff >= 4 && outOff < outBuf.length);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outBuf);
        int type = inputStream.read() >> 5;
        // An empty block makes read return -1. Since -1 >> 5 is still -1, this assertion catches
        // it.
        Assert.check(type != -1);
        int ti = inputStream.read() << 8;
        int tm = inputStream.read() & 255;
        input.init(outBuf, 3, ti | tm, (byte) type, outBuf, outOff);
        Vector tmpBlocks = new Vector();
        int length = 0;
        int outputSize = 0;
        // Output is gathered in 256-byte pieces until a read returns fewer than 256 bytes. For
        // example, 600 bytes arrive as 256, 256 and 88, giving a total of 512 + 88 = 600. If the
        // output is an exact multiple of 256, the last read returns 0 or less and adds nothing.
        while (true) {
            byte[] nextBlock = new byte[256];
            length = input.read(nextBlock);
            tmpBlocks.addElement(nextBlock);
            if (length < 256) {
                break;
            }
            outputSize += 256;
        }
        // A negative last read (end of data) counts as zero bytes, so the final copy stays in
        // range.
        if (length < 0) {
            length = 0;
        }
        int totalSize = outputSize + length;
        // No output at all gives null rather than an empty array.
        if (totalSize == 0) {
            return null;
        }
        byte[] output = new byte[totalSize];
        int outPos = 0;
        for (int i = 0; i < tmpBlocks.size() - 1; i++) {
            byte[] part = (byte[]) tmpBlocks.elementAt(i);
            System.arraycopy(part, 0, output, outPos, 256);
            outPos += 256;
        }
        byte[] lastPart = (byte[]) tmpBlocks.elementAt(tmpBlocks.size() - 1);
        System.arraycopy(lastPart, 0, output, outPos, length);
        try {
            inputStream.close();
        } catch (IOException e) {
        }
        return output;
    }

    /**
     * Reads the block number and offset of a primary entry from the group records. These are the
     * two values that decodeEntry takes.
     */
    public void readEntryLocation(int index, AppConstants block, AppConstants offset) throws MissingBlockException, CorruptBlockException, FormatException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        this.decoder.readEntryAt(index, block, offset, null, null);
    }

    /**
     * Reads the two values stored for an entry of the extra record group. That group has no index
     * block, so null is passed.
     */
    public void readEntryRange(int index, AppConstants first, AppConstants last) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(null, this.header.getExtraRecords());
        this.decoder.readEntryAt(index, first, last, null, null);
    }

    /**
     * Counts primary-index matches for the target bytes, loading the primary block and creating
     * the reader first if needed. offset receives the first match and size the number of matches.
     */
    public void decodeStream(byte[] target, boolean exact, AppConstants offset, AppConstants size) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.primaryBlock == null) {
            int primary = this.header.getEntryCount();
            ensureLoaded(primary);
            byte[] mem = new byte[this.loader.getBlockSize(primary)];
            this.loader.readBlock(primary, 0, mem);
            this.primaryBlock = new DictIndex(mem);
        }
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        this.decoder.countMatches(target, exact, offset, size);
    }

    /**
     * Positions the reader on the target in the primary index, allowing a partial match when
     * partial is true. Whether a match was found is returned, and its position is put in match.
     */
    public boolean readSegment(byte[] target, boolean partial, AppConstants match) throws DictException, IOException {
        Assert.check(this.header != null);
        if (this.primaryBlock == null) {
            int primary = this.header.getEntryCount();
            ensureLoaded(primary);
            byte[] mem = new byte[this.loader.getBlockSize(primary)];
            this.loader.readBlock(primary, 0, mem);
            this.primaryBlock = new DictIndex(mem);
        }
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(this.primaryBlock, this.header.getGroupRecords());
        return this.decoder.seek(target, partial, match);
    }

    /**
     * Searches the extra record group with partial matching. A new empty DictIndex stands in as
     * the block for that group.
     */
    public boolean readTerms(byte[] range, AppConstants match) throws DictException, IOException {
        Assert.check(this.header != null);
        DictIndex segment = new DictIndex();
        if (this.decoder == null) {
            this.decoder = new DictIndexReader();
            this.decoder.setSource(this.loader);
        }
        this.decoder.setup(segment, this.header.getExtraRecords());
        return this.decoder.seek(range, true, match);
    }

    /**
     * Same check as isBlockLoaded, asked directly of the loader.
     */
    public boolean isLoaded(int index) {
        return this.loader.isLoaded(index);
    }
}
