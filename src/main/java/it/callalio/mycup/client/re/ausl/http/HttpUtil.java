package it.callalio.mycup.client.re.ausl.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.properties.Constants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Static helper that runs form-encoded POST requests on a shared pool and reports each result to a
 * listener under the caller-chosen callId. The pool and the callId maps live for the whole
 * process.
 */
public class HttpUtil {

	public static final String LOG_TAG = "HTTP";

	public static final String PARAM_DATA = "encdata";
	public static final String PARAM_TOKEN = "token";

	private static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Zero disables the read timeout, so a server that stops sending holds the pool thread until
	 * the stream ends or the read fails.
	 */
	private static final int RESPONSE_TIMEOUT = 0;
	
	private static final long SHUTDOWN_MAX_WAIT_TIME = 5;  // seconds
	
	/**
	 * This is the number of steps, not the size of one: 20 steps of 5% each, so progress is
	 * reported at most once per 5% gained.
	 */
	private static final int PERCENTAGE_STEP_TO_NOTIFY = 20;
	
	/**
	 * Null until initializeHttpClient runs. submitHttpRequest and shutdownHttpClient need it set.
	 */
	private static ThreadPoolExecutor httpPostPerfomerThreadThreadPool = null;
	
	private static String defaultUserAgent = null;
	
	/**
	 * Keeps open requests indexed by callId 
	 */
	private static final SparseArray<WeakReference<Future<?>>> requestsMap = new SparseArray<WeakReference<Future<?>>>();
	
	/**
	 * Keeps runnable responsible for open requests indexed by callId
	 */
	private static final SparseArray<WeakReference<HttpPostPerfomerThread>> runnablesMap = new SparseArray<WeakReference<HttpPostPerfomerThread>>();
	
	private static class HttpPostPerfomerThread implements Runnable {

		private int callId;
	
		private URL httpUrl = null;

		private HashMap<String, String> params = null;

		private WeakReference<HttpCallListener> caller = null;
		
		private boolean notifyCallerWithProgress = true; 
		
		/**
		 * Creates a HttpPostPerfomerThread. 
		 * <br>
		 * Perfoms a thread that actually gets data stream (with progress updates).
		 * A real task can be cancelled with Future::cancel(false| true) on the object returned by ExecutorService.submit().
		 * If caller is an Activity, callbacks will be performed on its UI thread, otherwise on this thread. 
		 *  
		 * @param callId	Unique id to identify in callbacks
		 * @param httpUrl	Target url
		 * @param params	Optional parameters in POST body
		 * @param caller	Optional listener for this class.
		 * @param notifyCallerWithProgress	Optional parameter to notify listener for progress status.
		 */
		public HttpPostPerfomerThread(int callId, URL httpUrl, HashMap<String, String> params, HttpCallListener caller, 
				boolean notifyCallerWithProgress) {
			
			this.callId = callId;
			this.httpUrl = httpUrl;
			this.params = params;
			// The listener is held weakly so a pending request does not keep an Activity alive. If
			// it has been collected, callbacks are dropped and only a warning is logged.
			this.caller = new WeakReference<HttpCallListener>(caller);
			this.notifyCallerWithProgress = notifyCallerWithProgress;
		}
	
		/**
		 * Runnabe's run method.
		 * 
		 * Synchronous operation that sends the HTTP response to the caller's onHttpResponse()
		 * include the HTTP response code. The connection is automatically disconnected.
		 */
		@Override
		public void run() {

			int responseCode = -1;
			String responseMessage = null;
			Map<String, List<String>> responseHeaders = null;
			String responseContent = null;
			Exception responseException = null;
			
			HttpURLConnection httpUrlConn = null;
			
			try {
				StringBuilder data = new StringBuilder();
				if (params != null) {
					for (String key : params.keySet()) {
						String value = params.get(key);
						if (data.length() > 0) {
							data.append("&");
						}
						// Only values are URL-encoded. A null value is sent as "key=", and pair
						// order follows HashMap iteration, not insertion.
						data.append(key).append("=").append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
					}
				}
				
				// GZIP request encoding is disabled
				boolean preferGzipRequest = false;
				// The body is encoded before connecting because setFixedLengthStreamingMode needs
				// its exact byte count, and writing a different count fails.
				final byte[] orignalPostBytes = data.toString().getBytes("UTF-8");
				byte[] sentPostBytes = orignalPostBytes;
				
				Log.d(LOG_TAG, "Sending request " + callId + " to " + httpUrl);
				httpUrlConn = (HttpURLConnection) httpUrl.openConnection();
					
				httpUrlConn.setRequestMethod("POST");

				// Tell the server that we accept GZIP response
				// no harm if server responds in non-GZIP
				httpUrlConn.setRequestProperty("Accept-Encoding", "gzip");
				
				// Tell the server that we're capable to see charset
				httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				
				// Tell the server whether we're encoding with GZIP
				httpUrlConn.setRequestProperty("Content-Encoding", preferGzipRequest ? "gzip" : "identity");
				
				// Tell the server the length of the sent data
				httpUrlConn.setFixedLengthStreamingMode(sentPostBytes.length);
				
				// Tell the server our User-Agent
				if (defaultUserAgent != null) {
					httpUrlConn.setRequestProperty("User-Agent", defaultUserAgent);
				}
				
				// Identify app to the server
				httpUrlConn.setRequestProperty(Constants.HTTP_HEADER_CALLALIO_CLIENT, ApplicationInstance.APP_VERSION);				
				
				// This setting is static and applies to every HttpURLConnection in the process,
				// not just this one.
				HttpURLConnection.setFollowRedirects(true);
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setDoInput(true);
				httpUrlConn.setDoOutput(true);

				httpUrlConn.setConnectTimeout(CONNECTION_TIMEOUT);
				httpUrlConn.setReadTimeout(RESPONSE_TIMEOUT);

				
				DataOutputStream wr = new DataOutputStream(httpUrlConn.getOutputStream());
				wr.write(sentPostBytes);
				
				wr.flush();
				wr.close();

				responseCode = httpUrlConn.getResponseCode();
				responseMessage = httpUrlConn.getResponseMessage();
				responseHeaders = httpUrlConn.getHeaderFields();
				
				// For status 400 and above this throws, after responseCode has already been read;
				// the dispatch below relies on that ordering.
				InputStream responseInputStream = httpUrlConn.getInputStream();
				
				String contentEncoding = httpUrlConn.getContentEncoding();
				
				// Checks header for an explicit charset, falls back to UTF_8
				String charset = null;
				String contentType = httpUrlConn.getContentType();
				if (contentType != null) {
					try {
						String contentTypeLowerCase = contentType.toLowerCase(Locale.ENGLISH);							
						int charsetIndex = contentTypeLowerCase.indexOf("charset");
						if (charsetIndex != -1) {
							// The "=" is looked up in the original header. For example,
							// `text/html; Charset="ISO-8859-1"; q` yields ISO-8859-1.
							int startValue = contentType.indexOf("=", charsetIndex);
							if (startValue != -1) {
								String detectedCharset = contentType.substring(startValue + 1).split(";")[0].replace("\"", "").trim();
								Log.d(LOG_TAG, "Detected response charset: " + detectedCharset);
								if (detectedCharset.length() > 0) {
									charset = detectedCharset;
								}
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception while retrieving charset from header: " + contentType, e);
					}
				}
				if (charset == null) {
					charset = "UTF-8";
				}
				
				// This is -1 when unknown. For gzip responses it counts compressed bytes while the
				// loop counts decoded chars, which is why progress is capped at 100 below.
				int contentLenght = httpUrlConn.getContentLength();
				
				// Notify on progress only if size is known
				boolean canShowProgress = false;
				int responseBufferCapacity = contentLenght;
				if (contentLenght > 0) {
					canShowProgress = true;
				}
				if (responseBufferCapacity < 0) {
					responseBufferCapacity = 4096;
				}
				
				/*
				 * Reads the input stream, reading the charset configuration
				 */
				BufferedReader in = null;
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					in = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(responseInputStream)
							,charset));
				} else {
					in = new BufferedReader(new InputStreamReader(responseInputStream, charset));
				}
				
				StringBuilder buffer = new StringBuilder(responseBufferCapacity);
				
				// Reads the response until end of stream or thread interruption
				try {
					char[] tmp = new char[1024];
					
					long completeLenght = 0;					
					
					int inputLine;		
					
					int notifiedPercentageStep = 0;
					
					// Future.cancel(true) sets this flag. Checking it between reads lets a
					// cancelled request stop and report an InterruptedException instead of
					// content.
					while (!Thread.currentThread().isInterrupted()) {
						
						inputLine = in.read(tmp);
						if (inputLine == -1) {
							break;
						}
						
						buffer.append(tmp, 0, inputLine);
						
						completeLenght += inputLine;
						
						if (canShowProgress && notifyCallerWithProgress) {
							double progress = completeLenght;
							progress /= contentLenght;
							progress *= 100;
							progress = Math.min(progress, 100);
							
							// Is suited to define and detect percentual step
							int currentPercentageStep = (int)Math.floor((progress / 100) * PERCENTAGE_STEP_TO_NOTIFY);
							
							if (currentPercentageStep > notifiedPercentageStep) {
								// This takes the same lock as updateCaller, so the listener cannot
								// be swapped or cleared midway through a dispatch.
								synchronized (httpUrl) {
									if (caller.get() != null) {
										HttpCallListener runnableCaller = caller.get(); 
										// Activities get callbacks on their UI thread and none
										// once finishing. Other listeners are called directly on
										// this pool thread.
										if (runnableCaller instanceof Activity) {
											if (!((Activity)runnableCaller).isFinishing()) {
												((Activity)runnableCaller).runOnUiThread(
														new ProgressCallbackRunnable(callId, runnableCaller, (int)Math.round(progress)));
											}
										} else {
											runnableCaller.onHttpProgress(callId, (int)Math.round(progress));
										}	
									} else {
										Log.w(LOG_TAG, "HTTP progress to callId " + callId + " not handled from any caller");
									}										
								}
								// This advances even when no listener is present, so a later
								// listener does not receive the skipped steps.
								notifiedPercentageStep = currentPercentageStep;
							} 
						}
					}
					
					if (Thread.currentThread().isInterrupted()) {						
						throw new InterruptedException("User interrupted");
					}
					
					responseContent = buffer.toString();
					
				} finally {
					in.close();
				}
				
			} catch (Exception e) {
				responseException = e;
			} finally {
				if (httpUrlConn != null) 
					httpUrlConn.disconnect();
			}
			
			synchronized(httpUrl) {
				if (caller.get() != null) {
					HttpCallListener runnableCaller = caller.get();
					
					HttpServerResponse httpResponse;
					// This branch also covers code -1, when no response was received, and 200
					// responses whose reading failed or was cancelled.
					if (responseException != null && responseCode < 400) {
						httpResponse = new HttpServerResponse(null, responseException, 
								responseCode, responseMessage, responseHeaders);
					} else if (responseCode == 200) {
						httpResponse = new HttpServerResponse(responseContent, null, 
								responseCode, responseMessage, responseHeaders);
					} else {
						// Non-200 response codes are reported as HttpRetryException
						HttpRetryException retryException = new HttpRetryException(responseMessage, responseCode);
						Log.e(LOG_TAG, "HTTP error, response code " + responseCode + ": " + responseMessage);
						httpResponse = new HttpServerResponse(null, retryException, 
								responseCode, responseMessage, responseHeaders);
					}
					
					if (runnableCaller instanceof Activity) {
						if (!((Activity)runnableCaller).isFinishing()) {
							((Activity)runnableCaller).runOnUiThread(
									new ResponseCallbackRunnable(callId, runnableCaller, httpResponse));
						}
					} else {
						runnableCaller.onHttpResponse(callId, httpResponse);
					}	
				} else {
					Log.w(LOG_TAG, "HTTP response error to callId " + callId + " not handled from any caller");
				}					
			}		
		}
		
		/**
		 * Holds the listener strongly until the UI thread runs it, unlike the weak reference in
		 * the enclosing runnable.
		 */
		private class ResponseCallbackRunnable implements Runnable {
			private int callId;
			private HttpCallListener caller;
			private HttpServerResponse httpResponse;
			
			public ResponseCallbackRunnable(int callId, HttpCallListener caller, HttpServerResponse httpResponse) {
				this.callId = callId;
				this.caller = caller;
				this.httpResponse = httpResponse;
			}
			
			@Override
			public void run() {
				caller.onHttpResponse(callId, httpResponse);				
			}			
		}
		
		private class ProgressCallbackRunnable implements Runnable {
			private int callId;
			private HttpCallListener caller;
			private int progress;
			
			public ProgressCallbackRunnable(int callId, HttpCallListener caller, int progress) {
				this.callId = callId;
				this.caller = caller;
				this.progress = progress;
			}
			
			@Override
			public void run() {
				caller.onHttpProgress(callId, progress);
			}			
		}
		
		/**
		 * Use this method to setup new listener while this runnable has yet been 
		 * enqueued, enter 'null' updating caller to force the garbage collector 
		 * to collect resources that would otherwise remain blocked holding a
		 * strong reference to main (UI) thread.
		 * @param caller	Caller implementing HttpCallListener
		 */
		public void updateCaller(HttpCallListener caller) {
			synchronized(httpUrl) {
				this.caller = new WeakReference<HttpCallListener>(caller);
			}
		}
	}
	
	/**
	 * Initializes the thread pool and http default user agent
	 * 
	 * @param ctx	Context 
	 * @throws Exception	if Context is null
	 */
	public static void initializeHttpClient(Context ctx) throws Exception {
		
		// A null Context ends in a NullPointerException from getResources in the fallback path.
		defaultUserAgent = getDefaultUserAgent(ctx);
		
		// With no core threads, unbounded max threads and a handoff queue, every submit starts or
		// reuses its own thread. Idle threads end after 60 seconds. Daemon threads do not keep the
		// process alive.
		httpPostPerfomerThreadThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>(true),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread th = new Thread(r);
						th.setDaemon(true);
						th.setName("HttpPostPerfomerThread-" + th.getId()); 
						return th;
					}
			});
	}
	
	/**
	 * Closes thread pool and references
	 */
	public static void shutdownHttpClient() {
		
		// This interrupts running requests, which then report an InterruptedException to their
		// listeners. Requests submitted afterwards are rejected by the executor.
		httpPostPerfomerThreadThreadPool.shutdownNow();
		
		try {
			httpPostPerfomerThreadThreadPool.awaitTermination(SHUTDOWN_MAX_WAIT_TIME, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "Error waiting httpClientResponseReaderThreadPool's termination", e);
		}
	}
	
	/**
	 * Invoke a HTTP POST passing URL and any parameter via Map<String, String>.
	 * Server response will be passed to caller by means of onHttpResponse.
	 * The HTTP call will be made asynchronously.
	 * 
	 * It's up to the caller perform extra operation to detect response errors if any.
	 * 
	 * @param callId	Unique id to identify in callbacks
	 * @param httpUrl	Target url
	 * @param params	Optional parameters in POST body
	 * @param caller	Listener for onHttpResponse
	 */	
	public static void submitHttpRequest(int callId, URL httpUrl, HashMap<String, String> params	
			, HttpCallListener caller) {
		
		submitHttpRequest(callId, httpUrl, params, caller	
				, true);
	}	
	
	/**
	 * Invoke a HTTP POST passing URL and any parameter via Map<String, String>.
	 * Server response will be passed to caller by means of onHttpResponse.
	 * The HTTP call will be made asynchronously.
	 * 
	 * It's up to the caller perform extra operation to detect response errors if any.
	 * 
	 * @param callId	Unique id to identify in callbacks
	 * @param httpUrl	Target url
	 * @param params	Optional parameters in POST body
	 * @param caller	Listener for onHttpResponse
	 * @param notifyCallerWithProgress	Optional parameter to 
	 * notify listener for progress status.
	 */
	public static void submitHttpRequest(int callId, URL httpUrl, HashMap<String, String> params	
			, HttpCallListener caller
			, boolean notifyCallerWithProgress) {
		
		// Cancels any request with the same callId
		// if any
		WeakReference<Future<?>> previousRequestWeakRef = requestsMap.get(callId);
		// A request that is already running still completes with a callback under this same
		// callId, carrying its cancellation exception. The listener may see two responses for one
		// id.
		if  (previousRequestWeakRef != null && previousRequestWeakRef.get() != null) {
			previousRequestWeakRef.get().cancel(true);
		}
		
		HttpPostPerfomerThread newRunnable = 
				new HttpPostPerfomerThread(callId, httpUrl, params, caller, notifyCallerWithProgress);
		// Registered before submission so listener updates can find the runnable as soon as it is
		// queued.
		runnablesMap.put(callId, new WeakReference<HttpPostPerfomerThread>(newRunnable));
		
		Future<?> future = httpPostPerfomerThreadThreadPool.submit(newRunnable);
		
		// Held weakly, so once the task finishes the entry may be cleared and cancelHttpRequest
		// becomes a no-op.
		requestsMap.put(callId, new WeakReference<Future<?>>(future));		
	}
	
	/**
	 * Tries to cancel a request previously submited with submitHttpRequest
	 * 
	 * @param callId	Input parameter to detect the running request
	 */
	public static void cancelHttpRequest(int callId) {
	
		WeakReference<Future<?>> ref = requestsMap.get(callId);
		if  (ref != null && ref.get() != null) {
			ref.get().cancel(true);
			// Only the runnable entry is removed, so later listener updates for this id are
			// ignored. The future entry stays.
			runnablesMap.remove(callId);
		}		
	}
	
	/**
	 * Allows to invalidate callId dissociating
	 * previous listener. Helpful when it's wanted to reset
	 * the caller listener so that it can be garbage collected.
	 * 
	 *  @param callId	Input parameter to detect the running request
	 */
	public static void invalidateCallListener(int callId) {
		
		// This does nothing once the runnable has finished and been collected.
		WeakReference<HttpPostPerfomerThread> ref = runnablesMap.get(callId);
		if  (ref != null && ref.get() != null) {
			ref.get().updateCaller(null);
			Log.d(LOG_TAG, "Reset caller for callId " + callId);
		}
	}	
	
	/**
	 * Allows to enstablish new reference for listener
	 *
	 * @param callId	Input parameter to detect the running request
	 */
	public static void setNewCallListener(int callId, HttpCallListener newListener) {
		
		WeakReference<HttpPostPerfomerThread> ref = runnablesMap.get(callId);
		if  (ref != null && ref.get() != null) {
			ref.get().updateCaller(newListener);
			Log.d(LOG_TAG, "Set new caller for callId " + callId);
		}
	}

	/**
	 * Reflection keeps WebSettings.getDefaultUserAgent off older API levels. Below 17, or if the
	 * lookup fails, a user agent in the stock browser format is built instead.
	 */
	@SuppressLint("DefaultLocale") @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static String getDefaultUserAgent(Context ctx) {
		
		// Use default user agent on API >= 17
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Class<?> webSettingsClass = Class.forName("android.webkit.WebSettings");
				Method getDefaultUserAgent = webSettingsClass.getMethod("getDefaultUserAgent", Context.class);
				return (String) getDefaultUserAgent.invoke(null, ctx);				
			} catch (ClassNotFoundException e) {
				Log.d(LOG_TAG, "Cannot instantiate class android.webkit.WebSettings, custom User-Agent will be used");
			} catch (NoSuchMethodException e) {
				Log.d(LOG_TAG, "Cannot find getDefaultUserAgent method in class android.webkit.WebSettings, custom User-Agent will be used");
			} catch (Exception e) {
				Log.d(LOG_TAG, "Cannot invoke getDefaultUserAgent method on class android.webkit.WebSettings, custom User-Agent will be used");
			} 
		}
		
		// Fall back to a custom user agent
		StringBuffer strBuf = new StringBuffer();
				
		String buildVersion = Build.VERSION.RELEASE;
	
		// For example, release "4.0.4" with locale en_US and model M with build id B gives "4.0.4;
		// en-us; M Build/B".
		if ( buildVersion.length() > 0 ) {
			if ( Character.isDigit(buildVersion.charAt(0)) ) {
				//Release is a version number
				strBuf.append(buildVersion);
			} else {
				//Release is not a version number, use the API level
				strBuf.append("API-").append(Build.VERSION.SDK_INT);
			}
		} else {
			strBuf.append("1.0");
		}
	
		//Add locale info
		strBuf.append("; ");
		Locale locale = Locale.getDefault();
		if (locale != null) {
			String lang = locale.getLanguage();
			if (lang != null) {
				strBuf.append(lang);
				String country = locale.getCountry();
				if ( country != null) {
					strBuf.append("-");
					strBuf.append(country.toLowerCase(locale));
				}
			} else {
				strBuf.append("en");
			}
		}
	
		strBuf.append(";");
	
		buildVersion = Build.VERSION.CODENAME;	
		// The model is added only on release builds, which report "REL" as CODENAME.
		if ( "REL".equals(buildVersion) ) {
			//Release build, pass on build info
			buildVersion = Build.MODEL;
			if ( buildVersion.length() > 0 ) {
				strBuf.append(" ");
				strBuf.append(buildVersion);
			}
		}
	
		buildVersion = Build.ID;
		if ( buildVersion.length() > 0 ) {
			strBuf.append(" Build/").append(buildVersion);
		}
		
		// The trailing space in "Mobile " is needed because the format joins the argument directly
		// to "Safari". Tablets omit the token.
		return String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1", strBuf,
				ctx.getResources().getBoolean(R.bool.isTablet) ? "" : "Mobile ");
	}	
}
