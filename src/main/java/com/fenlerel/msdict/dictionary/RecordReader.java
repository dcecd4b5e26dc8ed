/*
 * Decodes one record from a BlockLoader by passing raw block bytes through a PackedBitDecoder
 * whose handler is this object, so decoded bytes arrive in characters() and the length arrives in
 * getCode(). readInto() walks recordIndex and recordOffset across blocks, loading missing ones,
 * until its limit is filled or decoding ends. available() decodes one byte to learn the length,
 * then rewinds with reset().
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.debug.Assert;
import com.fenlerel.layout.PackedBitDecoder;
import com.fenlerel.layout.ParserHandler;
import com.fenlerel.msdict.dictionary.FormatException;

import java.io.IOException;

public class RecordReader implements ParserHandler, DictionaryReader.ChunkSource
{ private BlockLoader source;
  private PackedBitDecoder sink = new PackedBitDecoder();
  private int recordIndex;
  private int recordOffset;
  private boolean finished;
  /**
   * -1 until getCode() reports the decoded length; available() probes only while it is negative.
   */
  int totalLength = -1;
  
  /**
   * Destination of the current readInto() call; characters() appends at written and may not pass
   * limit.
   */
  private byte target[];
  private int limit;
  private int written;
  
  public RecordReader(BlockLoader source, int recordIndex, int offset)
  { this.source = source;
    this.sink.setHandler(this);
    reset(recordIndex, offset);
  }
  
  @Override
  public int available() throws IOException, CorruptBlockException, MissingBlockException, FormatException
  { 
	if (totalLength < 0)
    { 
	  int savedRecordIndex = this.recordIndex;
      int savedRecordOffset = this.recordOffset;
      /* Decode the start of the record to learn its length */
      byte buffer[] = new byte[4];
      // One decoded byte is enough for the decoder to call getCode(), which fills totalLength.
      readInto(buffer, 1);
      
      /* Return to initial position */
      reset(savedRecordIndex, savedRecordOffset);
    }
        
    return totalLength;
  }
  
  @Override
  public int readInto(byte buffer[], int length) throws IOException, MissingBlockException, CorruptBlockException, FormatException
  { 
	if (finished)
      return 0;
	this.target = buffer;
	this.limit = length;
	this.written = 0;
    
	byte chunk[] = new byte[1024];
    for (;;)
    { 	  
      if (!source.isLoaded(recordIndex))
      { if (!source.isComplete())
          source.loadBlock(recordIndex);
        if (!source.isLoaded(recordIndex))
          throw new MissingBlockException();
        // A block was just loaded after some output was already produced, so that output is handed
        // back instead of decoding further.
        if (written > 0)
          return written;
      }
      
      Assert.check(source.getBlockSize(recordIndex)>=recordOffset);
      if (source.getBlockSize(recordIndex) == recordOffset)
      { recordIndex++;
        recordOffset = 0;
        continue;
      }
      
      
      // read a chunk of data.
      int chunkLength = source.readBlock(recordIndex, recordOffset, chunk);
      if (chunkLength < 0)
        throw new FormatException();
      
      // The raw chunk is cut to the output space left: for example, limit 10 with 4 written feeds
      // at most 6 raw bytes.
      if (limit-written < chunkLength)
    	chunkLength = limit-written;
      
      // write as much as you can the chunk to the buffer
      if (!sink.decodeAll(chunk, chunkLength))
      { 
      	// End of the coded stream: later calls return 0 until reset().
      	finished = true;
        return written;
      }
      
      // Advances by the raw bytes consumed, so the next call resumes inside the same block.
      recordOffset += chunkLength;
      
      if (written == limit) 
      {
    	return written;
      }
    }
    
  }
  
  @Override
  public void startElement(int length)
  { Assert.check(false);
  }
  
  /**
   * Leaves totalLength as is, so a rewind after available() does not start another probe.
   */
  void reset(int recordIndex, int recordOffset)
  { this.recordIndex = recordIndex;
    this.recordOffset = recordOffset;
    finished = false;
    sink.reset();
  }

  @Override
  public void elementData(int decodedLength, byte block[], int offset, int length)
  { Assert.check(false);
  }
  
  @Override
  public void characters(byte[] chunk, int offset, int length)
  {
	Assert.check(this.target != null);
	Assert.check(this.written + length <= this.limit);
	if (totalLength < 0)
	  totalLength = 0;
	System.arraycopy(chunk, offset, this.target, this.written, length);
    this.written += length;
  }
  
  @Override
  public void close() throws IOException
  { source = null;
    sink.setHandler(null);
    sink = null;
  }
  
  @Override
  public void endElement(int length)
  { Assert.check(false);
  }
  
  @Override
  public PackedBitDecoder.Code getCode(int length)
  { Assert.check(totalLength < 0 || length == totalLength);
    totalLength = length;
    return null;
  }
  
}
