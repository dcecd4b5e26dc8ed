/*
 * Keeps downloaded records as files named REC_<index> in a directory derived from the word file
 * name, plus a HEADER file holding the record count, an optional version tag and a total length.
 * Every public method locks on this, so the header fields and the currentRecord/recordSize pair
 * change together. That pair remembers the last record stored or measured. The constructor reads
 * HEADER at once, and if HEADER is missing or unreadable the defaults stay in place.
 */
package com.fenlerel.msdict.search.cache;

import android.util.Log;

import com.fenlerel.debug.Assert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements RecordStore
{ File cacheDir;
  /**
   * Index of the record whose length is held in recordSize, or -1 when none is; it lets
   * isRecordCached() and getRecordLength() skip the file system.
   */
  int currentRecord = -1;
  int recordSize;
  /**
   * Read from HEADER in loadHeader() and written back unchanged by flushHeader().
   */
  int totalLength;
  /**
   * -1 until a count is stored or read from HEADER; clear() sets it back to -1.
   */
  int cachedCount = -1;
  String headerTag = null;
  
  
  public FileSystemCache(String wordFile, String cacheDirName) throws IOException
  {
      cacheDir = new File(cacheDirName + FileSystemCache.toDirName(wordFile));
      loadHeader();
  }
    
  protected static void deleteRecursively(File wordCacheDir)
  {   
    WirelessDictionary.checkCacheAccess();
    if (wordCacheDir.isDirectory())
    { File children[] = wordCacheDir.listFiles();
      if (children != null)
        for (int i = 0; i < children.length; i++)
          deleteRecursively(children[i]);
    }
    
    // A failed delete is logged and otherwise ignored, so callers get no error.
    if (!wordCacheDir.delete())
      Log.d("MSDict",
          String.format("Can't delete '%s'", wordCacheDir.getPath()));
  }
  
  
  /* Replaces illegal characters from a filename */
  public static String toDirName(String filename)
  {
    int protoEnd = filename.indexOf(":");
    if (protoEnd >= 0)
    { protoEnd++;
      while (filename.charAt(protoEnd) == '/')
        protoEnd++;
      filename = filename.substring(protoEnd);
    }
    
    return "/"+filename.replace('/', '.').replace('?', '.')+"/";
  }
  
  /**
   * Takes wordFile as a path as given, without toDirName(). It renames the directory to <path>.old
   * before deleting, so the original path is free at once; if the rename fails, the directory is
   * deleted in place.
   */
  public static void retireFile(String wordFile)
  { File cacheDir = new File(wordFile);
    if (cacheDir.exists())
    { File retiredCacheDir = new File(cacheDir.getPath()+".old");
      if (!cacheDir.renameTo(retiredCacheDir))
        retiredCacheDir = cacheDir;
      FileSystemCache.deleteRecursively(retiredCacheDir);
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#countRecords()
 */
  @Override
  public int getTotalRecords()
  { synchronized (this)
    { if (!cacheDir.exists())
        return 0;
      /* Count records in the directory */
      FilenameFilter filter = new FilenameFilter(){
        @Override
        public boolean accept( File file, String name )
          { return name.startsWith( "REC_" );
          }
      };
      // Counts REC_ files only, so HEADER is not included.
      return cacheDir.list( filter ).length;
    }
      
  }
  
  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#readRecord(int, int, byte[])
 */
  @Override
  public int readBytes(int recordIndex, int offset, byte[] buffer) throws IOException
  { synchronized (this)
    { File recordFile = new File(cacheDir, recordName(recordIndex));
	    FileInputStream in = new FileInputStream(recordFile);
	    try
	    { in.skip(offset);
	      // A single read: it may return fewer bytes than the buffer holds, or -1 when offset is
	      // at or past the end.
	      return in.read(buffer);
	    } finally
	    { in.close();
	    }
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#setRecordCount(int)
 */
  @Override
  public void setRecordCount(int contentTotalLength) throws IOException
  { synchronized (this)
    { 
	
	      // The value is stored as the record count and written out at once, together with the
	      // current tag and totalLength.
	      cachedCount = contentTotalLength;
	      flushHeader();
      
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#writeRecord(int, byte[])
 */
  @Override
  public void storeRecord(int recordIndex, byte[] recordBody) throws IOException
  { synchronized (this)
    { 
	      cacheDir.mkdirs();
	      
	      File recordFile = new File(cacheDir, recordName(recordIndex));
	      // An existing record file is overwritten.
	      recordFile.createNewFile();
	      FileOutputStream out = new FileOutputStream(recordFile);
	      
	      try
	      { out.write(recordBody);
	        // Set only after the write succeeds, so a failed write does not mark the record as
	        // cached.
	        currentRecord = recordIndex;
	        recordSize = recordBody.length;
	      } finally
	      { out.close();
	      }
    }
    
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#setHeaderTag(java.lang.String)
 */
  @Override
  public void setVersion(String hdrTag) throws IOException
  { synchronized (this)
    { headerTag = hdrTag;
      flushHeader();
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#getRecordCount()
 */
  @Override
  public int getRecordCount()
  { synchronized (this)
    { return cachedCount;
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#hasRecord(int)
 */
  @Override
  public boolean isRecordCached(int recordIndex)
  { synchronized (this)
    { if (recordIndex == currentRecord)
        return true;
      File recordFile = new File(cacheDir, recordName(recordIndex));
      return recordFile.exists();
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#getRecordSize(int)
 */
  @Override
  public int getRecordLength(int recordIndex) throws IOException
  { synchronized (this)
    { if (recordIndex != currentRecord)
      { currentRecord = -1;
        File recordFile = new File(cacheDir, recordName(recordIndex));
        // File.length() returns 0 for a missing file, so an absent record reports 0 and leaves
        // currentRecord at -1.
        recordSize = (int)recordFile.length();
        if (recordFile.exists())
          currentRecord = recordIndex;
      }
      return recordSize;
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#getHeaderTag()
 */
  @Override
  public String getVersion()
  { synchronized (this)
    { return headerTag;
    }
  }

  /* (non-Javadoc)
 * @see com.fenlerel.msdict.search.cache.RecordStore#clear()
 */
  @Override
  public void clear()
  { synchronized (this)
    { deleteRecursively(cacheDir);
      // totalLength and recordSize keep their old values.
      currentRecord = -1;
      cachedCount = -1;
      headerTag = null;
    }
  }
  
  String recordName(int record)
  { return "REC_"+Integer.toString(record);
  }
  
  void flushHeader() throws IOException
  { 
    Assert.log("[FileSystemCache] ", "flushHeader()");
    cacheDir.mkdirs();
    File headerFile = new File(cacheDir, "HEADER");
    
    if (!headerFile.exists())
       headerFile.createNewFile();
    FileOutputStream out = new FileOutputStream(headerFile);
    try
    { DataOutputStream dataOut = new DataOutputStream(out);
      try
      { dataOut.writeInt(1);
        dataOut.writeInt(cachedCount);
        if (headerTag == null)
          dataOut.writeBoolean(false);
        else
        { dataOut.writeBoolean(true);
          dataOut.writeUTF(headerTag);
        }
        dataOut.writeInt(totalLength);
      } finally
      { dataOut.close();
      }
    } finally
    { out.close();
    }
  }
  
  
  void loadHeader()
  {
    synchronized (this)
      { Assert.log("[FileSystemCache] ", "loadHeader()");
        // Any IOException, including a missing HEADER, is swallowed: fields read before the
        // failure keep their new values and the rest stay as they were, which on first
        // construction means cachedCount -1, headerTag null and totalLength 0.
        try
        { File headerFile = new File(cacheDir, "HEADER");
	      FileInputStream in = new FileInputStream(headerFile);
	      try
	      { DataInputStream dataIn = new DataInputStream(in);
	        try
	        { dataIn.readInt(); // version
	          cachedCount = dataIn.readInt();
	          headerTag = null;
	          if (dataIn.readBoolean()) // has header tag?
	            headerTag = dataIn.readUTF();
	          totalLength = dataIn.readInt();
	        } finally
	        { dataIn.close();
	        }
	      } finally
	      { in.close();
	      }
        } catch (IOException e)
        { 
        }
      }
  }
  
}
