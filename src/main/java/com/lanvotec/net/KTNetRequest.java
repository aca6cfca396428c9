package com.lanvotec.net;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP request: URL, method, parameters, files, how to parse the answer and who to tell.
 * Sent by {@link KTNetDefaultDispatcher}.
 */
public class KTNetRequest {

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	private static final AtomicInteger nextTag = new AtomicInteger(100);

	private final int tag = nextTag.getAndIncrement();
	private String url;
	private int httpMethod = METHOD_GET;
	private String contentType;
	private final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
	private LinkedHashMap<String, byte[]> files;
	private Class<?> successClass;
	private Object successObject;
	private KTNetJSONParser mimeParser;
	private KTNetModelParser modelParser;
	private ExecutorService executor;
	private boolean dispatchInMainThread = true;
	private final List<KTNetRequestListener> listeners = new ArrayList<KTNetRequestListener>();
	private final HashMap<String, Object> extras = new HashMap<String, Object>();
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public int getTag() {
		return tag;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	/** @param method 0 GET, 1 POST */
	public void setHttpMethod(int method) {
		this.httpMethod = method;
	}

	public int getHttpMethod() {
		return httpMethod;
	}

	/** "multipart/form-data" for a multipart body; requests with files are always multipart */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void addParameter(String name, Object value) {
		synchronized (parameters) {
			parameters.put(name, value);
		}
	}

	public Object getParameter(String name) {
		synchronized (parameters) {
			return parameters.get(name);
		}
	}

	public Set<String> getParameterNames() {
		synchronized (parameters) {
			return new java.util.LinkedHashSet<String>(parameters.keySet());
		}
	}

	public void addFile(String name, byte[] data) {
		if (files == null)
			files = new LinkedHashMap<String, byte[]>();
		files.put(name, data);
	}

	/** @return the names of the attached files, or null when there are none */
	public Set<String> getFileNames() {
		return files == null ? null : files.keySet();
	}

	public byte[] getFile(String name) {
		return files == null ? null : files.get(name);
	}

	/** The answer is parsed into a new instance of this class. */
	public void setSuccessClass(Class<?> successClass) {
		this.successClass = successClass;
	}

	public Class<?> getSuccessClass() {
		return successClass;
	}

	/** The answer is parsed into this object (e.g. a list parser), which the listener then gets. */
	public void setSuccessObject(Object successObject) {
		this.successObject = successObject;
	}

	public Object getSuccessObject() {
		return successObject;
	}

	public void setMIMEDataParser(KTNetJSONParser parser) {
		this.mimeParser = parser;
	}

	public KTNetJSONParser getMIMEDataParser() {
		return mimeParser;
	}

	public void setModelParser(KTNetModelParser parser) {
		this.modelParser = parser;
	}

	public KTNetModelParser getModelParser() {
		return modelParser;
	}

	public void setExecuteService(ExecutorService executor) {
		this.executor = executor;
	}

	public ExecutorService getExecuteService() {
		return executor;
	}

	/** true (default): listeners are called on the main thread; false: on the worker thread */
	public void setDispatchResponseInMainThread(boolean inMainThread) {
		this.dispatchInMainThread = inMainThread;
	}

	public boolean isDispatchResponseInMainThread() {
		return dispatchInMainThread;
	}

	public void addListener(KTNetRequestListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	public List<KTNetRequestListener> getListeners() {
		synchronized (listeners) {
			return new ArrayList<KTNetRequestListener>(listeners);
		}
	}

	public void putExtra(String name, Object value) {
		extras.put(name, value);
	}

	public Object getExtra(String name) {
		return extras.get(name);
	}

	/** Stops the request: it is not sent if it has not started, and its listeners are never called. */
	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			try {
				c.disconnect();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}
}
