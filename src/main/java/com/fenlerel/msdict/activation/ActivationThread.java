/*
 * Runs one licence-verification request on its own thread and reports the outcome to an optional
 * listener. run() clears the flags and calls verify(), which builds a GET URL from the URL-encoded
 * key, product id, site id, device and manufacturer, plus optional imei, hash and check
 * parameters. It sends the request and turns the first byte of a 2xx response body into a result
 * for onResult. Any other outcome goes to onError. cancel() sets a volatile flag that is checked
 * before each callback, so callbacks stop once it is seen.
 */
package com.fenlerel.msdict.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivationThread extends Thread {
	
	private Context context;
	private ActivationListener listener;
	private String key;
	private String imei;
	private String hash;
	private String productId;
	private String siteId;
	private boolean check;
	
	/**
	 * Set to true once a response arrives and cleared only after a body has been read; if it is
	 * still true, verify() reports an error.
	 */
	private boolean failed;
	
	public ActivationThread(Context context, ActivationListener listener, String key, String imei, String hash, int productId, int siteId, boolean check) {
		this.context = context;
		this.listener = listener;
		this.key = key;
		this.imei = imei;
		this.hash = hash;
		this.productId = new Integer(productId).toString();
		this.siteId = new Integer(siteId).toString();
		this.check = check;
	}
	
	private void notifyResult(int result) {
		if (listener != null) 
			listener.onResult(result);
	}
	
	private void verify() throws ClientProtocolException, IOException {
		
		StringBuilder post = new StringBuilder();
		// The positional specifiers %1$s to %5$s are filled in order by the String.format call
		// below, and platform is always sent as 16.
		String formatStr =
				activationUrl() + "?" +
				"key=%1$s" +
				"&PID=%2$s" +
				"&SiteID=%3$s" +
				"&platform=16" +
				"&device=%4$s" + 
				"&manufacturer=%5$s";
		
		// Build fields can be null, and URLEncoder.encode needs a non-null string, so an empty
		// string is used in their place.
		String model = "";
    	if (Build.DEVICE != null)
    		model = Build.DEVICE;
		String manu = "";
		if (Build.MANUFACTURER != null)
			manu = Build.MANUFACTURER;
		
		String postUrl = String.format(formatStr, 
				URLEncoder.encode(key, "UTF-8"),
				URLEncoder.encode(productId, "UTF-8"),
				URLEncoder.encode(siteId, "UTF-8"),
				URLEncoder.encode(model, "UTF-8"),
				URLEncoder.encode(manu, "UTF-8"));
		
		post.append(postUrl);
		// The imei and hash parameters are left out entirely when null, rather than sent empty.
		if (imei != null)
			post.append("&imei=" + URLEncoder.encode(imei, "UTF-8"));
		if (hash != null)
			post.append("&hash=" + URLEncoder.encode(hash, "UTF-8"));
		
		if (check)
			post.append("&check=true");
		
		HttpGet get = new HttpGet(post.toString());
	    HttpClient client = new DefaultHttpClient();
	    HttpResponse resp = client.execute(get);
	    HttpEntity entity = null;
	    int result = 0;
	    
	    failed = true;
	    // Integer division accepts any 2xx status, e.g. 204/100 = 2, while 404/100 = 4 leaves
	    // failed set.
	    if (resp.getStatusLine().getStatusCode()/100 == 2) {
	    	entity = resp.getEntity();
	    	if (entity != null) {
	    		InputStream instream = entity.getContent();
	    		// Only the first byte is used: a body of "3" reads 51 and becomes 3 below, other
	    		// bytes pass through unchanged, and an empty body gives -1.
	    		result = instream.read();
				try {
					instream.close();
				} catch (IOException e) {}
    			failed = false;
    			
    			// 48 = '0';
    			if (result >= 48 && result <= 48 + 9)
    				result = result - 48;

    			if (!cancelled) {
    				notifyResult(result);
    			}
	    	} 	
	    } 
	    // This is reached for a non-2xx status or a missing entity; exceptions instead propagate
	    // to run().
	    if (failed && !cancelled) {
	    	if (listener != null) {
	    		listener.onError(new NetworkErrorException("Activation failed."));
	    	}
	    } 
	}

	/**
	 * The licence server's address: the code's own, unless the JVM's "msdict.activation.url"
	 * property names another (the host uses it to reach its licence-server stand-in).
	 */
	static String activationUrl() {
		return System.getProperty("msdict.activation.url", "https://activation.example/voucher_verify.php");
	}

	/**
	 * The field is volatile so that a cancel() call from another thread is seen by the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	// Suppresses further listener callbacks.
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		// Because the flag is reset here, a cancel() made before start() has no effect.
		cancelled = false;
		failed = false;
		try {
			verify();
		} catch (Throwable throwall) {
			if (!cancelled && listener != null) {
				listener.onError(throwall);
			}
		}
	}
}
