/*
 * Parses a dictionary file's header and its chain of record tables, then serves byte ranges of
 * single records by reopening the file for each request. The header is a 32-byte signature, two
 * big-endian shorts and nine big-endian ints. The tables list each record's start offset, and a
 * record's size is the gap to the next start, or to the end of the file for the last record.
 */
package com.fenlerel.msdict.search.cache;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictFile
{
  File file;
  int flags;
  int typeCode;
  long totalSize;
  long wordCount;
  long indexLength;
  long langOffset;
  long langLength;
  long keyOffset;
  long keyLength;
  long dataOffset;
  long dataLength;
  byte signature[] = new byte[32];
  
  List<Entry> entries = new ArrayList<Entry>(100);
  
  public DictFile(File file) throws IOException
  { 
    this.file = file;
    
    InputStream in = openStream();
    try
    { readHeader(in);
    }
    finally
    { in.close();
    }
  }
  
  /* Reads a network-order 16-bit short */
  static int readShort(InputStream stream) throws IOException
  { int b1 = stream.read();
    if (b1 < 0)
      throw new EOFException();
    
    int b2 = stream.read();
    if (b2 < 0)
      throw new EOFException();
    
    // Big-endian: bytes 0x01 0x02 give 258.
    return (b1 << 8) | b2;
  }
  
  /* Reads a network-order 32-bit int */
  static long readInt(InputStream stream) throws IOException
  { int result = 0;
    // Bytes are accumulated into an int, so a value whose first byte is 0x80 or more comes back as
    // a negative long.
    for (int i = 0; i < 4; i++)
    { result <<= 8;
      int b = stream.read();
      if (b < 0)
        throw new EOFException();
      result |= b;
    }
    return result;
  }
  
  
  int entrySize(int recordNum) throws IOException
  { if (recordNum >= entries.size())
      throw new IllegalArgumentException();
    
    InputStream in = openStream();
    // On a fresh stream available() stands in for the file length, which serves as the end of the
    // last record.
    long recordOfs = in.available();
    
    Entry entry = entries.get(recordNum);
    if (recordNum + 1 < entries.size())
      recordOfs = entries.get(recordNum+1).getOffset();
    in.close();
    
    return (int)(recordOfs - entry.getOffset());
  }
  
  int readRecord(int recordNum, int offset, byte buffer[]) throws IOException
  { long offsetInFile = entries.get(recordNum).getOffset() + offset;
    
    InputStream in = openStream();
    in.skip(offsetInFile);
    int left = buffer.length;
    
    int recordSize = entrySize(recordNum);
    // Clamps the read to the record's end: a 100-byte record read at offset 90 with a 64-byte
    // buffer copies 10 bytes.
    if (offset+left > recordSize)
      left = recordSize - offset;
    
    int readTotal = 0;
    // Loops because a single read may return fewer bytes than asked; it stops early at end of
    // file.
    while (left > readTotal)
    { int readCount = in.read(buffer, readTotal, left-readTotal);
      if (readCount < 0)
        break;
      readTotal += readCount;
    }
    
    in.close();    
    
    return readTotal;
  }
  
  InputStream openStream() throws FileNotFoundException
  { return new BufferedInputStream(new FileInputStream(file));
  }
  
  protected void readHeader(InputStream in) throws IOException
  {
    in.read(signature);
    typeCode = readShort(in);
    flags = readShort(in);
    wordCount = readInt(in);
    indexLength = readInt(in);
    langOffset = readInt(in);
    langLength = readInt(in);
    keyOffset = readInt(in);
    keyLength = readInt(in);
    dataOffset = readInt(in);
    dataLength = readInt(in);
    totalSize = readInt(in);
    
    InputStream first = in;
    try
    {
    for (;;)
    { 
      // Each table starts with the offset of the next table (0 ends the chain) and its entry
      // count; every entry is a 4-byte offset, a 2-byte size and 2 reserved bytes.
      long ofs = readInt(in);
      int c = readShort(in);
      
      for (int i = 0; i < c; i++)
      { long recordOfs = readInt(in);
        int recordSize = readShort(in);
        /* Skip reserved field */
        in.skip(2);
        entries.add(new Entry(recordSize, recordOfs));
      }
      
      if (ofs == 0)
        break;
      // The constructor closes its own stream, so this method closes only the streams it opened.
      if (in != first)
        in.close();
      in = openStream();
      in.skip(ofs);
    }
    }
    finally
    { if (in != first)
        in.close();
    }
    
  }
  
  class Entry
  { private long offset;
    private int size;
    
    Entry(int size, long offset)
    { 
      this.offset = offset;
      this.size  = size;
    }
    
    long getOffset()
    { return offset;
    }
    
  }

  
}
