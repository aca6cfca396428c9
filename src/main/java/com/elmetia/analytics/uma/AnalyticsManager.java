package com.elmetia.analytics.uma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.HashUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreSdk;
import com.elmetia.core.ImageConfig;
import com.elmetia.model.AppConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class AnalyticsManager
 */
public class AnalyticsManager {
	static boolean debugEnabled = false;
	// There should be only one instance in one process.

	private static AnalyticsManager instance;

	// application key - uniq app id on server-side
	String appKey;

	// device id uniq identification of the device
	String deviceId;

	// session id uniq identification of the current session
	String sessionId;

	// report api url
	private String apiUrl;

	// analytics configuration
	AnalyticsConfig config = new AnalyticsConfig();

	// last send time of event collection
	long lastSendTime;

	// filename used for storing unsent events.
	String storageFileName;

	// pending events to be sent
	Vector<EventRecord> pendingEvents;

	// default flush interval
	static long defaultFlushIntervalMs = 30000l;
	// default timeout for sending
	static long defaultTimeoutMs = 40000l;

	private static ThreadPoolExecutor eventExecutor;// used for events
	private static ThreadPoolExecutor netExecutor;// used for net send

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getNetExecutor() {
		if (netExecutor == null) {
			// A single worker with a 50-slot queue and no rejection handler set, so
			// ThreadPoolExecutor's default policy applies once the queue is full.
			netExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			// allowCoreThreadTimeOut exists only from API 9, so the idle worker exits after 15
			// seconds only on those versions.
			if (Build.VERSION.SDK_INT > 8) {
				netExecutor.allowCoreThreadTimeOut(true);
			}
			netExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable runnable) {

					return new Thread(runnable, "ElmeTia-UMA-Net");
				}
			});
		}

		return netExecutor;

	}

	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getEventExecutor() {
		if (eventExecutor == null) {
			eventExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (Build.VERSION.SDK_INT > 8) {
				eventExecutor.allowCoreThreadTimeOut(true);
			}
			// When 50 tasks are already queued, new tasks run on the calling thread, so logEvent
			// can block its caller.
			eventExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
			eventExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable runnable) {

					return new Thread(runnable, "ElmeTia-UMA");
				}
			});
		}

		return eventExecutor;

	}

	public static synchronized AnalyticsManager getInstance() {
		// Returns null until the server config has both a non-empty url and app_id, so callers
		// must null-check. The instance is built once; later config changes do not update its key
		// or url.
		if (AppConfig.analyticsServerConfig != null) {
			String url = AppConfig.analyticsServerConfig.optString("url");
			String appKey = AppConfig.analyticsServerConfig.optString("app_id");
			if (TextUtils.isEmpty(appKey) == false && TextUtils.isEmpty(url) == false) {
				if (instance == null) {
					instance = new AnalyticsManager();
					instance.appKey = appKey;
					instance.apiUrl = url;
					// The file name is derived from the app key, so each key keeps its own file of
					// unsent events.
					instance.storageFileName = HashUtil.hash("elmetia_analytics_" + appKey);
				}

				return instance;
			}
		}

		return null;
	}

	/**
	 * Constructor - create a instance that does not generate events
	 */
	private AnalyticsManager() {
		// just prevent from direct instantiation

	}

	/**
	 * start a new session and flush pending events
	 * 
	 * @param context
	 *            - android context
	 */
	public void startSession(Context context) {
		sessionId = generateSessionId();
		flushIfNeeded(context, true/* force check */);
	}

	/**
	 * end current session and flush pending events
	 * 
	 * @param context
	 */
	public void stopSession(Context context) {
		flushIfNeeded(context, true/* force sending */);
		sessionId = null;
	}

	/**
	 * Generate an event
	 * 
	 * @param context
	 *            - android context
	 * @param recordKey
	 *            - key of the event record
	 * @param kv
	 *            - additional event properties
	 */
	public void logEvent(final Context context, String recordKey, Map<String, Object> kv) {
		if (debugEnabled) {
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId=" + recordKey + ",eventParams=" + kv);
		}
		if (TextUtils.isEmpty(recordKey) == false) {
			final EventRecord event = new EventRecord(recordKey, kv);
			getEventExecutor().execute(new Runnable() {
				@Override
				public void run() {
					addEvent(context, event);
				}
			});
			// The event is only queued here, so it may not be counted yet. Any send queued on the
			// same single worker still runs after addEvent and includes it.
			flushIfNeeded(context, false/* no need on checking flush */);
		}
	}

	/**
	 * send events to server if possible
	 */
	private void flushIfNeeded(final Context context, boolean performCheck) {
		// A forced check also sends when events are waiting, even if neither threshold has been
		// reached.
		if (shouldFlush() || (performCheck && pendingEvents != null && pendingEvents.isEmpty() == false)) {
			getEventExecutor().execute(new Runnable() {
				@Override
				public void run() {
					sendEvents(context);
				}
			});
		}
	}

	private String generateSessionId() {
		long timestamp = System.currentTimeMillis();
		String seedString = timestamp + appKey + deviceId;
		String sessionId = HashUtil.hash(seedString);
		return sessionId;
	}

	/**
	 * Add an event to pending list waiting for being sent.
	 * 
	 * @param context
	 * @param event
	 */
	private void addEvent(Context context, EventRecord event) {
		if (event != null) {
			if (pendingEvents == null) {
				pendingEvents = new Vector<EventRecord>();
			}
			synchronized (pendingEvents) {
				pendingEvents.add(event);
			}
		}

	}

	/**
	 * Check if events should be flushed to server.
	 */
	private boolean shouldFlush() {
		// lastSendTime starts at 0, so the first check always passes.
		boolean reachForgingeSendInterval = (System.currentTimeMillis() - lastSendTime) > config.forceSendIntervalMs;
		// The count must exceed the limit, not just reach it.
		boolean reachMaxPendingEvents = pendingEvents != null && pendingEvents.size() > config.maxEventsBeforeSend;
		return reachForgingeSendInterval || reachMaxPendingEvents;
	}

	/**
	 * Retrieve events saved locally
	 * 
	 * @param context
	 *            - android context
	 */
	private List<EventRecord> loadSavedEvents(Context context) {
		File file = new File(context.getFilesDir() + File.separator + storageFileName);
		if (file.exists()) {
			try {
				FileInputStream fis = context.openFileInput(storageFileName);
				DataInputStream dis = new DataInputStream(fis);
				// File layout: an int count, then that many writeUTF strings, each holding one
				// event as JSON.
				int count = dis.readInt();
				List<EventRecord> events = new ArrayList<EventRecord>();
				for (int i = 0; i < count; i++) {
					String json = dis.readUTF();
					EventRecord event = new EventRecord();
					event.parseJson(json);
					// Records that fail to parse are dropped and are not written back.
					if (event.valid) {
						events.add(event);
					}
				}
				fis.close();
				// After this point, the loaded events exist only in memory until they are sent or
				// saved again.
				file.delete();// delete the file once the previously stored
								// events read out
				return events;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return null;
	}

	/**
	 * save events to local
	 * 
	 * @param context
	 *            - android context
	 * @param events
	 *            - a list of events to be saved
	 */
	private boolean saveEvents(Context context, List<EventRecord> events) {
		if (events != null && events.isEmpty() == false) {
			try {
				// MODE_PRIVATE replaces any existing file, so each save writes the whole batch.
				FileOutputStream fos = context.openFileOutput(storageFileName, Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos);
				int count = events.size();
				dos.writeInt(count);
				for (int i = 0; i < count; i++) {
					JSONObject obj = events.get(i).toJson();
					String json = obj.toString();
					// writeUTF throws for strings over 65535 encoded bytes. The catch below then
					// returns false and nothing is stored.
					dos.writeUTF(json);
				}
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return false;
	}

	private static JSONObject commonHeader;

	/**
	 * Build application-related info string
	 * 
	 * @param context
	 *            - android context
	 */
	private JSONObject buildCommonHeader(Context context) {
		// Built once and cached statically, so locale or version changes are not seen until the
		// process restarts.
		if (commonHeader == null) {
			try {
				commonHeader = new JSONObject();
				commonHeader.put("appkey", AppContext.getAppKey());
				commonHeader.put("device_id", deviceId);
				commonHeader.put("platform", "Android");
				commonHeader.put("sdk_version", ImageConfig.getSdkVersion(context));
				commonHeader.put("channel", CoreSdk.channel);
				commonHeader.put("app_version", SysUtils.getVersionName(context));
				commonHeader.put("country", Locale.getDefault().getCountry());
				commonHeader.put("app_name", SysUtils.getAppName(context));
				commonHeader.put("language", Locale.getDefault().getLanguage());
				// JSONObject.put replaces the earlier device_id entry, so this value is the one
				// sent.
				commonHeader.put("device_id", SysUtils.generateDeviceId(context));
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return commonHeader;
	}

	private JSONArray toJsonArray(Context context, List<EventRecord> events) {
		if (events != null && events.isEmpty() == false) {
			try {
				JSONArray array = new JSONArray();
				for (Iterator<EventRecord> iterator = events.iterator(); iterator.hasNext();) {
					EventRecord eventRecord = iterator.next();
					array.put(eventRecord.toJson());
				}
				return array;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return null;
	}

	/**
	 * Send app info and events to the server
	 * 
	 * @param context
	 *            - android context
	 */
	private synchronized void sendEvents(final Context context) {
		if (TextUtils.isEmpty(appKey) == false && TextUtils.isEmpty(apiUrl) == false) {
			final Vector<EventRecord> eventsToSend = new Vector<EventRecord>();
			try {
				// 我这里假设所有判断条件都已经具备
				// conditions satisfied at this point, starting to send
				// pending events

				// mark current time to prevent sending task too long
				lastSendTime = System.currentTimeMillis();

				// collect events from :
				// app info and previous unsent events
				List<EventRecord> savedEvents = loadSavedEvents(context);
				if (savedEvents != null) {
					eventsToSend.addAll(savedEvents);
				}

				// pending events
				if (pendingEvents != null) {
					// Copy and clear under one lock, so an event added concurrently is neither
					// lost nor sent twice.
					synchronized (pendingEvents) {
						eventsToSend.addAll(pendingEvents);
						pendingEvents.clear();
					}
				}

				// check on what state our app is in -- no net, send failed.
				if (eventsToSend.isEmpty() == false) {
					if (SysUtils.isNetworkAvailable(context) == false) {
						saveFailedEvents(context, eventsToSend, 1/* no net */);
					} else {

						JSONObject deviceInfo = buildCommonHeader(context);
						JSONArray events = toJsonArray(context, eventsToSend);
						KTNetRequest request = new KTNetRequest();
						request.setDispatchResponseInMainThread(false);
						request.addParameter("app_id", appKey);
						request.addParameter("headers", deviceInfo.toString());
						request.addParameter("datas", events.toString());
						request.setURL(apiUrl + "/1/app/record");
						request.setExecuteService(getNetExecutor());
						request.setHttpMethod(1);
						request.setMIMEDataParser(KTNetJSONParser.getInstance());
						request.setContentType("multipart/form-data");
						request.setModelParser(new KTNetModelParser() {

							// check if send successfully
							@Override
							public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object modelObject) {
								// optInt returns 0 when "code" is missing, so any JSON object
								// without a code also counts as success.
								return modelObject != null && (modelObject instanceof JSONObject) && ((JSONObject) modelObject).optInt("code") == 0;
							}

							@Override
							public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object modelObject) {
								return modelObject;
							}

							@Override
							public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object modelObject) {
								return modelObject;
							}
						});
						request.addListener(new KTNetRequestAdapter() {

							// delete the local file at successful sending
							@Override
							public void onNetRequestComplete(KTNetRequest aRequest, boolean success, Object successModel, Object failureModel) {
								if (success) {
									// The file was already deleted during loading. This removes
									// any file saved since then.
									deleteSavedEvents(context);
								} else {
									// The whole batch is saved again, including events that were
									// loaded from the file.
									saveFailedEvents(context, eventsToSend, 2/* net error */);
								}
							}

						});
						KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
						dispatcher.dispatchRequest(request);
					}
				}
			} catch (Exception e) {
				if (debugEnabled) {
					KTLog.e("KTPluginUMAnalytics", "", e);
				}
				// Any exception while building or dispatching the request keeps the batch on disk.
				saveFailedEvents(context, eventsToSend, 2);
			}
		}
	}

	private void saveFailedEvents(final Context context, Vector<EventRecord> eventsToSend, int errType) {
		// Resetting the clock means a retry waits a full forceSendIntervalMs instead of firing on
		// the next event.
		lastSendTime = System.currentTimeMillis();

		// without network, trim and save the events locally
		if (errType == 1/* no net */ || errType == 2/* net error */) {
			// Trimming runs on the current thread, and only the file write is queued.
			final Vector<EventRecord> processedEvent = trimEvents(context, eventsToSend);
			getEventExecutor().execute(new Runnable() {
				@Override
				public void run() {
					saveEvents(context, processedEvent);
				}
			});
		}
	}

	private void deleteSavedEvents(Context context) {
		lastSendTime = System.currentTimeMillis();
		File file = new File(context.getFilesDir() + File.separator + storageFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	// if queue size exceeds the limit, sort by time and drop batches of the
	// earliest events
	private Vector<EventRecord> trimEvents(Context context, Vector<EventRecord> currentEvents) {
		// Trimming happens only above maxStoredEvents. Events are sorted oldest first, so the
		// oldest are dropped.
		if (currentEvents != null && currentEvents.size() > config.maxStoredEvents) {
			Collections.sort(currentEvents, new Comparator() {
				private int compareEvents(EventRecord left, EventRecord right) {
					long t1 = left.timestamp;
					long t2 = right.timestamp;
					long diff = t1 - t2;
					if (diff < 0) {
						return -1; // left is earlier, comes first
					} else if (diff > 0) {
						return 1; // right is earlier, comes first
					} else {
						return 0; // on the same position
					}
				}

				public int compare(Object obj1, Object obj2) {
					// sort in ascending order according to
					// event times
					EventRecord left = (EventRecord) obj1;
					EventRecord right = (EventRecord) obj2;
					return compareEvents(left, right);
				}
			});

			// Whole batches are dropped until the count fits. For example, with a limit of 100, a
			// batch size of 10 and 115 events, two passes leave 95. trimBatchSize must be positive
			// or this loop never ends.
			while (currentEvents.size() > config.maxStoredEvents) {
				for (int i = 0; i < config.trimBatchSize; i++) {
					currentEvents.remove(0);
				}
			}
		}

		return currentEvents;
	}

}
