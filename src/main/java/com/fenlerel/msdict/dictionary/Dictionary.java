/*
 * Parses a dictionary header byte array and holds the values read from it. The constructor hands
 * the bytes to a PackedBitDecoder, which calls back into the inner TokenHandler with start, end,
 * data and character events. The handler tracks nesting depth and a small state number to route
 * each payload into fields of the outer Dictionary. Scalar tokens under the root set strings, type
 * bytes, counts, ranges and flags; containers 0x07, 0x15, 0x16 and 0x1B build record arrays, and
 * containers 0x02 and 0x03 gather raw bytes. The static codeTable supplies the decoder's per-token
 * Code entries, so all getters see finished values once the constructor returns.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.layout.PackedBitDecoder;
import com.fenlerel.layout.ParserHandler;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.dictionary.FormatException;

/*** This class reads and stores the dictionary's header.
*/
public class Dictionary
{
    /**
     * Every field gets its default before parsing, because elementData only overwrites tokens that
     * actually appear; for example, a header without token 0x17 leaves maxSize at 65535. A
     * FormatException from the parse propagates out of the constructor, so no half-filled
     * Dictionary is returned.
     */
    public Dictionary( byte[] header )
        throws FormatException
    {
        typeA = 0;
        typeB = 0;
        typeC = 0;
        keyFlag = 0;
        valueFlag = 0;
        groupRecords = null;
        indexRecords = null;
        tableRecords = null;
        entryCount = 0;
        maxSize = 65535;
        pageCount = 0;
        indexData = null;
        contentData = null;
        // 65535 marks a range that is not present in the header
        firstStart = 65535;
        firstEnd = 65535;
        keyData = null;
        lastStart = 65535;
        lastEnd = 65535;
        compressed = false;
        position = 0;
        new TokenHandler().parse( header );
    }

    /*** Decodes a big-endian integer of at most two bytes.
    */
    protected static int decodeInt( byte[] source, int position, int len ) {
        Assert.check( len <= 2 ); // we only expand ints, not longs...
        // Bytes are folded most significant first. For example, bytes 0x01 0x2C with len 2 give
        // (0<<8)+1 = 1, then (1<<8)+0x2C = 300. A len of 0 returns 0, and the & 0xFF stops a byte
        // such as 0xF0 from sign-extending to a negative value.
        int result = 0;
        for ( int i = position; i < position + len; ++i )
            result = ( result << 8 ) + ( source[i] & 0xFF );

        return result;
    }

    /**
     * Splits position, which is read from token 0x18, into its hundreds and its remainder. For
     * example, position 1234 stores 34 into pos.value and returns 12. With a null pos, only the
     * quotient is returned.
     */
    int splitPosition( AppConstants pos ) {
    	if ( pos != null ) {
    		int startInside = position % 100;
    		pos.value = startInside;
    	}
    	return position / 100;
    }

    /**
     * The stored byte is signed, so the mask turns, for example, 0xF0 (-16) back into 240.
     */
    public short getTypeA() { return (short) ((short) typeA & 0xFF); }
    public short getTypeB() { return (short) ((short) typeB & 0xFF); }
    public short getTypeC() { return (short) ((short) typeC & 0xFF); }

    String getLanguage() { return language; }
    String getTitle() { return title; }
    String getCopyright() { return copyright; }
    String getCharset() { return charset; }


    byte[] getKeyData() { return keyData; }
    Record[] getGroupRecords() { return groupRecords; }
    Record[] getTableRecords() { return tableRecords; }
    Record[] getExtraRecords() { return extraRecords; }
    protected Record[] getIndexRecords() { return indexRecords; }
    protected int getMaxSize() { return maxSize; }
    int getEntryCount() { return entryCount; }
    int getPageCount() { return pageCount; }
    boolean isCompressed() { return compressed; }
    /**
     * firstStart still at its 65535 default means token 0x10 never arrived. Because a two-byte
     * decode can itself yield 65535, a stored 0xFFFF also reads as absent. Only the start is
     * tested, and firstEnd is copied as it stands.
     */
    boolean getFirstRange( AppConstants first, AppConstants last )
    {
        if ( firstStart >= 65535  )
            return false;
        first.value = firstStart;
        last.value = firstEnd;
        return true;
    }

    /**
     * Same rule as getFirstRange, applied to the pair from tokens 0x1C and 0x1D.
     */
    boolean getLastRange( AppConstants first, AppConstants last )
    {
        if ( lastStart >= 65535  )
            return false;
        first.value = lastStart;
        last.value = lastEnd;
        return true;
    }
    byte[] getIndexData() { return indexData; }
    byte[] getContentData() { return contentData; }

    /**
     * Filled once in the static block at the end of the class and read by TokenHandler.getCode.
     */
    protected static final PackedBitDecoder.Code[] codeTable;

    private String title;  // In DB: 0x1
    private String copyright;  // In DB: 0x13
    private String charset;  // In DB: 0x0F
    private String language;  // In DB: 0x12
    private byte typeA;  // In DB: 0x04; signed, but needs to be treated as unsigned
    private byte typeB;  // In DB: 0x05; signed, but needs to be treated as unsigned
    private byte typeC;  // In DB: 0x06; signed, but needs to be treated as unsigned
    /**
     * Set from tokens 0x19 and 0x1a, each of which must be exactly one byte.
     */
    private byte keyFlag;
    private byte valueFlag;

        /**
         * Raw value of token 0x18, which splitPosition divides by 100.
         */
        private int position;
    private int entryCount;  // In DB: 0x0D
    private int pageCount;  // In DB: 0x0E
    private int firstStart;  // In DB: 0x10
    private int firstEnd;  // In DB: 0x11
    private int lastStart;  // In DB: 0x1C
    private int lastEnd;  // In DB: 0x1D
    private int maxSize;  // In DB: 0x17
    private boolean compressed;  // In DB: 0x14
        private byte[] keyData;  // In DB: 0x1E
    private Record[] groupRecords;  // In DB: 0x07
    private Record[] tableRecords;  // In DB: 0x15
    private Record[] extraRecords;  // In DB: 0x1B
    /**
     * Built from the records of container token 0x16.
     */
    private Record[] indexRecords;
    /**
     * Concatenated character data of container token 0x02; contentData holds the same for token
     * 0x03.
     */
    private byte[] indexData;
    private byte[] contentData;

        /**
         * state is 0 before the root opens and 1 inside the root. It is 2 or 3 inside the byte
         * containers 0x02 or 0x03, and 4, 6, 8 or 10 inside the record lists 0x07, 0x15, 0x16 or
         * 0x1B. It is 5, 7, 9 or 11 inside an 0x09 record of those lists. index is the position of
         * the current record within its list.
         */
        protected class TokenHandler implements ParserHandler 
    {
        protected byte state;
        private int depth;  // the depth at which the data is found
        private byte[] buffer;
        private int index;

        void parse( byte[] data )
            throws FormatException
        {
            // Reset so that a handler could parse again from a clean start.
            state = 0; depth = 0; buffer = null;
            PackedBitDecoder decoder = new PackedBitDecoder();
            decoder.setHandler( this );
            try 
            {
                // A true result from decode is treated as a malformed header.
                if ( decoder.decode( data ) )
                    throw new FormatException();
                // Every close at depth 1 sets state back to 1, and closing the root leaves it
                // there, so anything other than 1 means no root token 0 was seen. Empty input, for
                // example, leaves state at 0 and is rejected here.
                if ( 1 != state )
                    throw new FormatException();
            } catch ( WrappedException e ) 
            {
                // The callback methods cannot throw checked exceptions, so failures travel
                // wrapped. Here they are unwrapped: a FormatException goes to the caller, while a
                // DictException only trips an assertion.
                try {
                    e.rethrow();
                } catch ( FormatException er ) { throw er; } 
                catch ( DictException er ) { Assert.check( false ); }
            }
            // Drops any buffer left once decoding has finished normally.
            buffer = null;
        }

        @Override
        public void startElement( int token )
        {
            // depth is raised before the switch, so the root sits at depth 1 and its direct
            // children at depth 2.
            ++depth;
            switch ( depth )
            {
            case 1:
                // The only root accepted is token 0.
                if ( 0 != token )
                    throw new WrappedException( new FormatException() );
                state = 1;
                break;
            case 2:
                // Tokens not listed here leave state unchanged. Their data then matches none of
                // the routing branches in elementData and is ignored.
                switch ( token )
                {
                case 0x02:
                    state = 2;
                    break;
                case 0x03:
                    state = 3;
                    break;
                case 0x07:
                    state = 4;
                    // index restarts at 0 whenever a record list opens; it is advanced as each
                    // record closes.
                    index = 0;
                    break;
                case 0x15:
                    state = 6;
                    index = 0;
                    break;
                case 0x16:
                    state = 8;
                    index = 0;
                    break;
                case 0x1B:
                    state = 10;
                    index = 0;
                    break;
                }
                break;
            case 3:
                switch ( token )
                {
                // Byte containers may only appear directly under the root.
                case 0x02:
                case 0x03:
                    throw new WrappedException( new FormatException() );
                // An 0x09 element is one record. It moves a list state to its record state, and it
                // is only expected inside one of the four lists.
                case 0x09:
                    switch ( state )
                    {
                    case 4:
                        state = 5;
                        break;
                    case 6:
                        state = 7;
                        break;
                    case 10:
                        state = 11;
                        break;
                    case 8:
                        state = 9;
                        break;
                    default:
                        Assert.check( false );
                    }
                }
                break;
            }
        }

        @Override
        public void endElement( int token )
        {
            // depth is lowered first, so it names the level of the parent. Closing a child of the
            // root therefore lands in case 1.
            --depth;
            switch ( depth )
            {
            case 1:
                    switch ( state )
                {
                case 2:
                    Assert.check( null == indexData );
                    // The accumulated bytes pass to the outer field, and buffer is cleared so the
                    // next container starts empty. The assertion rejects a second 0x02 container,
                    // and the same holds for 0x03 below.
                    indexData = buffer;
                    buffer = null;
                    break;
                case 3:
                    Assert.check( null == contentData );
                    contentData = buffer;
                    buffer = null;
		    break;
                }
                // Any top-level child, whether known or not, returns the handler to the root
                // state.
                state = 1;
                break;
            case 2:
                switch ( state )
                {
                // Closing a record returns to its list and advances index. For example, a list of
                // 3 records sees index 0, 1 and 2 during the records and 3 afterwards.
                case 5:
                    state = 4;
                    ++index;
                    break;
                case 7:
                    state = 6;
                    ++index;
                    break;
                case 11:
                    state = 10;
                    ++index;
                    break;
                case 9:
                    state = 8;
                    ++index;
                    break;
                }
                break;
            }
        }

        @Override
        public PackedBitDecoder.Code getCode( int token ) { return ( token < codeTable.length ) ? codeTable[token] : null; }

        private Record recordAt( Record[] records )
        {
            // Rejects record fields that arrive before the list's count token 8 has created the
            // array. It also rejects more 0x09 records than that count. For example, with a count
            // of 2, a third record has index 2 and raises FormatException.
            if ( null == records || index < 0 || index >= records.length )
                throw new WrappedException( new FormatException() );
            return records[ index ];
        }

        @Override
        public void elementData( int token, byte[] data, int start, int len )
        {
            // Depth 1 with state 1 means the data belongs directly to the root. String tokens
            // assert they are set only once, whereas numeric tokens simply overwrite any earlier
            // value.
            if ( 1 == depth && 1 == state )
            {
		switch ( token )
                {
                case 1:
                    Assert.check( null == title );
                    try {
                        title = new String( data, start, len, "utf-8" );
                    } catch ( java.io.UnsupportedEncodingException e ) {
                            throw new IllegalArgumentException( e.toString() );
                    }
                    break;
                case 4:
                    Assert.check( 1 == len );
                    typeA = data[start];
                    break;
                case 5:
                    Assert.check( 1 == len );
                    typeB = data[start];
                    break;
                case 6:
                    Assert.check( 1 == len );
                    typeC = data[start];
                    break;
                case 0xD:
                    entryCount = decodeInt( data, start, len );
                    break;
                case 0xE:
                    pageCount = decodeInt( data, start, len );
                    break;
                case 0xF:
                    Assert.check( null == charset );
                    try {
                        charset = new String( data, start, len, "ASCII" );
                    } catch ( java.io.UnsupportedEncodingException e ) {
                            throw new IllegalArgumentException( e.toString() );
                    }
                    break;
                case 0x10:
                    firstStart = decodeInt( data, start, len );
                    break;
                case 0x11:
                    firstEnd = decodeInt( data, start, len );
                    break;
                case 0x12:
                    Assert.check( null == language );
                    try {
                        language = new String( data, start, len, "ASCII" );
                    } catch ( java.io.UnsupportedEncodingException e ) {
                            throw new IllegalArgumentException( e.toString() );
                    }
                    break;
                case 0x13:
                    Assert.check( null == copyright );
                    try {
                        copyright = new String( data, start, len, "ASCII" );
                    } catch ( java.io.UnsupportedEncodingException e ) {
                            throw new IllegalArgumentException( e.toString() );
                    }
                    break;
		case 0x14:
                    // Any nonzero value counts as compressed.
                    compressed = ( 0 != decodeInt( data, start, len ) );
                    break;
                case 0x17:
                    maxSize = decodeInt( data, start, len );
                    break;
                case 0x18:
                    position = decodeInt( data, start, len );
                    break;
                case 0x19:
                        Assert.check( 1 == len );
                        keyFlag = data[start];
                        break;
                case 0x1a:
                        Assert.check( 1 == len );
                        valueFlag = data[start];
                        break;
                case 0x1c:
                        lastStart = decodeInt( data, start, len );
                    break;
                case 0x1d:
                        lastEnd = decodeInt( data, start, len );
                    break;
                case 0x1E:
                    Assert.check( null == keyData );
                    keyData = new byte[len];
                    System.arraycopy( data, start, keyData, 0, len );
                    break;
                }
            }
            else if ( 2 == depth && 4 == state )
            {
                // Token 8 inside a list gives its record count and creates one empty Record per
                // slot. This array is filled from the end backwards, which gives the same result
                // as the forward loops used for the other lists.
                if ( 8 == token )
                {
                    Assert.check( null == groupRecords );
                    groupRecords = new Record[ decodeInt( data, start, len ) ];
                    for ( int i = groupRecords.length; 0 != i; )
                    {
                        --i;
                        groupRecords[i] = new Record();
                    }
                }
            }
            else if ( 2 == depth && 6 == state )
            {
                if ( 8 == token )
                {
                    Assert.check( null == tableRecords );
                    tableRecords = new Record[ decodeInt( data, start, len ) ];
                    for ( int i = 0; i < tableRecords.length; ++i )
                        tableRecords[i] = new Record();
                }
            }
            else if ( 2 == depth && 10 == state )
            {
                if ( 8 == token )
                {
                    Assert.check( null == extraRecords );
                    extraRecords = new Record[ decodeInt( data, start, len ) ];
                    for ( int i = 0; i < extraRecords.length; ++i )
                        extraRecords[i] = new Record();
                }
            }
            else if ( 2 == depth && 8 == state )
            {
                if ( 8 == token )
                {
                    Assert.check( null == indexRecords );
                    indexRecords = new Record[ decodeInt( data, start, len ) ];
                    for ( int i = 0; i < indexRecords.length; ++i )
                        indexRecords[i] = new Record();
                }
            }
            else if ( 3 == depth && 5 == state )
            {
                // Within a record, token 0x0a gives its offset and 0x0b its length, both decoded
                // as integers of at most two bytes. Token 0x0c supplies bytes that are copied out
                // of the decoder's array.
                switch ( token )
                {
                case 0x0a:
                    {
                        int offset = decodeInt( data, start, len );
                        recordAt( groupRecords ).offset = offset;
                    }
                    break;
                case 0x0b:
                    {
                        int loffset = decodeInt( data, start, len );
                        recordAt( groupRecords ).length = loffset;
                    }
                    break;
                case 0x0c:
                    {
                        Record record = recordAt( groupRecords );
                        // For group records, a second 0x0c in the same record trips this
                        // assertion. The other three lists instead replace the earlier copy.
                        Assert.check( null == record.data );
                        record.data = new byte[ len ];
                        System.arraycopy( data, start,
                                          record.data, 0, len );
                    }
                    break;
                }
            }
            else if ( 3 == depth && 7 == state )
            {
                switch ( token )
                {
                case 0x0a:
                    {
                        int offset = decodeInt( data, start, len );
                        recordAt( tableRecords ).offset = offset;
                    }
                    break;
                case 0x0b:
                    {
                        int loffset = decodeInt( data, start, len );
                        recordAt( tableRecords ).length = loffset;
                    }
                    break;
                case 0x0c:
                    {
                        Record record = recordAt( tableRecords );
                        // The bytes are copied because data belongs to the decoder and may be
                        // reused after this callback returns.
                        record.data = new byte[ len ];
                        System.arraycopy( data, start,
                                          record.data, 0, len );
                    }
                    break;
                }
            }
            else if ( 3 == depth && 11 == state )
            {
                switch ( token )
                {
                case 0x0a:
                    {
                        int offset = decodeInt( data, start, len );
                        recordAt( extraRecords ).offset = offset;
                    }
                    break;
                case 0x0b:
                    {
                        int loffset = decodeInt( data, start, len );
                        recordAt( extraRecords ).length = loffset;
                    } 
                    break;
                case 0x0c:
                    {
                        Record record = recordAt( extraRecords );
                        record.data = new byte[ len ];
                        System.arraycopy( data, start,
                                          record.data, 0, len );
                    }
                    break;
                }
            }
            else if ( 3 == depth && 9 == state )
            {
                switch ( token )
                {
                case 0x0a:
                    {
                        int offset = decodeInt( data, start, len );
                        recordAt( indexRecords ).offset = offset;
                    }
                    break;
                case 0x0b:
                    {
                        int loffset = decodeInt( data, start, len );
                        recordAt( indexRecords ).length = loffset;
                    }
                    break;
                case 0x0c:
                    {
                        Record record = recordAt( indexRecords );
                        record.data = new byte[ len ];
                        System.arraycopy( data, start,
                                          record.data, 0, len );
                    }
                    break;
                }
            }

        }


        @Override
        public void characters( byte[] data, int start, int count )
        {
            // Only the byte containers keep character data; data arriving in any other state is
            // dropped.
            switch ( state )
            {
            case 2:
            case 3:
                {
                    int oldCount = null == buffer ? 0 : buffer.length;
                    // Each call allocates a fresh array and copies both parts into it. For
                    // example, chunks of 10 and then 6 bytes leave a 16-byte buffer.
                    byte[] dataNew = new byte[ oldCount + count ];
                    if ( 0 != oldCount )
                        System.arraycopy( buffer, 0, dataNew, 0, oldCount );
                    System.arraycopy( data, start, dataNew, oldCount, count );
                    buffer = dataNew;
                }
                break;
            }

        }
    }


    /**
     * One entry of a record list, filled from tokens 0x0a, 0x0b and 0x0c.
     */
    public static class Record 
    {
        public int offset;
        public int length;
        public byte[] data;
    }
    static
    {
        // Entry n is built with n as its first argument. The second argument is 0 for tokens 0, 2,
        // 3, 7, 9, 0x15, 0x16 and 0x1B, which are the ones startElement treats as containers, and
        // 1 for the rest.
        PackedBitDecoder.Code[] table = new PackedBitDecoder.Code[31];
 /* 0 */
 table[ 0 ] = new PackedBitDecoder.Code( 0, 0 );
 table[ 1 ] = new PackedBitDecoder.Code( 1, 1 );
 table[ 2 ] = new PackedBitDecoder.Code( 2, 0 );
 table[ 3 ] = new PackedBitDecoder.Code( 3, 0 );
 table[ 4 ] = new PackedBitDecoder.Code( 4, 1 );
 table[ 5 ] = new PackedBitDecoder.Code( 5, 1 );
 table[ 6 ] = new PackedBitDecoder.Code( 6, 1 );
 table[ 7 ] = new PackedBitDecoder.Code( 7, 0 );
 /* 8 */
 table[ 8 ] = new PackedBitDecoder.Code( 8, 1 );
 table[ 9 ] = new PackedBitDecoder.Code( 9, 0 );
 table[ 10 ] = new PackedBitDecoder.Code( 10, 1 );
 table[ 11 ] = new PackedBitDecoder.Code( 11, 1 );
 table[ 12 ] = new PackedBitDecoder.Code( 12, 1 );
 table[ 13 ] = new PackedBitDecoder.Code( 13, 1 );
 table[ 14 ] = new PackedBitDecoder.Code( 14, 1 );
 table[ 15 ] = new PackedBitDecoder.Code( 15, 1 );
 /* 16 */
 table[ 16 ] = new PackedBitDecoder.Code( 16, 1 );
 table[ 17 ] = new PackedBitDecoder.Code( 17, 1 );
 table[ 18 ] = new PackedBitDecoder.Code( 18, 1 );
 table[ 19 ] = new PackedBitDecoder.Code( 19, 1 );
 table[ 20 ] = new PackedBitDecoder.Code( 20, 1 );
 table[ 21 ] = new PackedBitDecoder.Code( 21, 0 );
 table[ 22 ] = new PackedBitDecoder.Code( 22, 0 );
 table[ 23 ] = new PackedBitDecoder.Code( 23, 1 );
 /* 24 */
 table[ 24 ] = new PackedBitDecoder.Code( 24, 1 );
 table[ 25 ] = new PackedBitDecoder.Code( 25, 1 );
 table[ 26 ] = new PackedBitDecoder.Code( 26, 1 );
 table[ 27 ] = new PackedBitDecoder.Code( 27, 0 );
 table[ 28 ] = new PackedBitDecoder.Code( 28, 1 );
 table[ 29 ] = new PackedBitDecoder.Code( 29, 1 );
 table[ 30 ] = new PackedBitDecoder.Code( 30, 1 );
 // Assigned only after every slot is filled, so readers of codeTable never see a partly built
 // table.
 codeTable = table;
    }
}
