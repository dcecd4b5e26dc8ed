/*
 * Fetches dictionary data over HTTP from baseUrl. loadRecordCount() requests baseUrl with
 * "&header" and reads the count and total length from response headers. loadRecord() requests
 * "&record=<index>" and copies the body to the caller's stream. Record redirects are followed by
 * hand, and the redirect target replaces baseUrl, so later header and record requests go to the
 * new location.
 */
package com.fenlerel.msdict.search.cache;

import com.fenlerel.debug.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader
{ protected int totalLength;
  protected String timestamp = null;
  
  protected String baseUrl;
  
  public HttpRecordLoader(String baseUrl)
  { this.baseUrl = baseUrl;
  }
  
  private int fetchRecordCount(String urlString) throws IOException
  { Assert.log("[RecordHttpLoader] ", "Loading Record count:" + urlString);

    URL u = new URL(urlString);
    URLConnection c = u.openConnection();
    try
    { c.connect();
    
    /* Read the response */
    String contentType = c.getContentType();
    
    // Both the exact content type string and a positive record-count header are required; anything
    // else is rejected as an invalid response.
    if (contentType == null 
     || !contentType.equals("aplication/x-msdict-header"))
    { throw new IOException("Invalid server response.");
    }
    
    int recordCount = 
	    c.getHeaderFieldInt("X-MSDict-Record-Count", -1);
    if (recordCount <= 0)
    { throw new IOException("Invalid server response.");
    }
    
    // A missing total-length header gives 0.
    totalLength = c.getHeaderFieldInt("X-MSDict-Total-Length", 0);
    
	Assert.log("[RecordHttpLoader] ", 
	         "Record count loaded successfully:" + urlString +
	         ", RecordCount: " + recordCount + ".");
	return recordCount;
    } finally
    { if (c instanceof HttpURLConnection)
        ((HttpURLConnection)c).disconnect();
    }
  }
  
  private void fetchRecord(int recordIndex, OutputStream out) throws IOException
  {
	Assert.log("[RecordHttpLoader] ", "Loading record from: " + baseUrl + "&record=" + recordIndex);

	HttpURLConnection conn = null;
	
	try
	{ 
	  for (;;)
	  { URL u = new URL(baseUrl + "&record=" + recordIndex);
	    conn = (HttpURLConnection)u.openConnection();
	    // Automatic redirects are off so the Location can be inspected and its base kept.
	    conn.setInstanceFollowRedirects(false);
	    conn.connect();
	    
	    int responseCode = conn.getResponseCode();
	    // Any status outside 300–399 leaves the loop and is handled by the content-type check
	    // below.
	    if (responseCode < 300 || responseCode >= 400)
	      break;
	    
	    // extract new url and continue.
	    String newUrl = conn.getHeaderField("Location");
	    int lastRecordStart = 
	    	newUrl.indexOf("&record=");
	    
	    if (lastRecordStart >= 0)
	      baseUrl = newUrl.substring(0, lastRecordStart);
	    
	    conn.disconnect();
	  }
	  
	  // Holds the timestamp of the last record request, or "n/a" when the header is absent.
	  timestamp = conn.getHeaderField("X-MSDict-Timestamp");
	  if (timestamp == null)
		timestamp = "n/a";
		  
	  /* Read the response */
	  
	  String contentType = conn.getContentType();
	  if (contentType != null
	   && contentType.equals("aplication/x-msdict-record"))
	  { 
	    InputStream in = conn.getInputStream();
	    copyStream(in, out);
	    /* Read the content */
	    Assert.log("[RecordHttpLoader] ", 
		         "Record loaded successfully:" + baseUrl + "&record="
		             + recordIndex);
		return;
	  }
	  throw new IOException("Cannot load content-type from server or content-type wrong.");
	} finally 
	{
	  if (conn != null)
		conn.disconnect();
	}
  }

  public String getTimestamp()
  { return timestamp;
  }
  
  public void loadRecord(int recordIndex, OutputStream out) throws IOException
  { fetchRecord(recordIndex, out);    	  
  }
  
  void copyStream(InputStream inStream, OutputStream outStream) throws IOException
  {
	byte buffer[] = new byte[65535];
    int readCount = 0;
    
    // Copies until end of stream; neither stream is closed here.
    while (readCount != -1)
    { 
      readCount = inStream.read(buffer);
      if (readCount > 0)
        outStream.write(buffer, 0, readCount);
    }
  }
  
  public String getBaseUrl()
  { return baseUrl;
  }

  public int loadRecordCount() throws IOException
  { return fetchRecordCount(baseUrl + "&header");
  }
  
}
