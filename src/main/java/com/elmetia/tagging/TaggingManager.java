/*
 * Records game, payment and session events as timestamped actions, holds them in an in-memory
 * queue and uploads them in batches to a backend on one worker thread, keeping unsent items in a
 * file under the app's files directory. The public log methods check their arguments against rules
 * loaded by start, build a JSON params object and pass it to submitAction. submitAction queues the
 * action and, on demand, on elapsed time or on queue length, hands a snapshot of the queue to the
 * executor, whose task runs upload. upload merges stored and new items, sends them with device and
 * account ids kept in shared preferences, and stores them again through saveFailedData when
 * sending fails. initAccount creates settings and the file name that the enabled check and file
 * handling read, and configure registers the device and account ids that upload requires.
 */
package com.elmetia.tagging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.PrefsHelper;
import com.lanvotec.util.FileNameUtils;
import com.lanvotec.util.ParamChecker;

import com.elmetia.tagging.net.TaggingClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through static members, so every caller shares one queue, one set of time spans and
 * one executor; the private constructor keeps it from being instantiated.
 */
public class TaggingManager {
	
	/**
	 * When true, each submitted action is logged verbosely and caught exceptions are logged as
	 * errors; otherwise most failures pass without output.
	 */
	static boolean debugEnabled;
	/**
	 * Created by the first initAccount call; while it is null isEnabled returns false and the
	 * public log methods return false without queuing.
	 */
	static TaggingSettings settings;
	/**
	 * File name, inside the app's files directory, of the stored action list; it is assigned only
	 * while null, so the first account that sets it keeps it.
	 */
	private static String storageKey;
	/**
	 * Becomes true only after the validation rules load, so start tries the resource again on each
	 * call until loading succeeds.
	 */
	private static boolean initialized;

	/**
	 * Named time spans (usage, stage, level-up, last send).
	 */
	private static HashMap<String, TimeSpan> timeSpans = new HashMap<String, TimeSpan>();

	/**
	 * Items related to communication with backend.
	 */
	static Vector<TaggingAction> pendingData;
	/**
	 * Built lazily by getExecutor and reused for every upload task.
	 */
	private static ThreadPoolExecutor executor;
	/**
	 * Marks an upload in progress; set by the worker task before upload and cleared on each exit
	 * path of upload or at the end of its network callback.
	 */
	private static volatile boolean uploading;

	/**
	 * Minimum interval between two uploads, in milliseconds.
	 */
	static long sendIntervalMillis = 40000;
	
	/**
	 * Holds the argument rules used by the log methods; start fills them from a raw JSON resource.
	 */
	private static ParamChecker validator = ParamChecker.create(null);
	
	/**
	 * Backend device id, taken from preferences by fetchAccountId or from the registration
	 * response in configure.
	 */
	private static String deviceId;
	
	/**
	 * Per-app tagging settings; the queue and file limits below keep their initial values unless
	 * changed elsewhere.
	 */
	private static class TaggingSettings {
		
	    /**
	     * configure sets this from the server flag and a non-empty app id, and initAccount from
	     * the stored app id.
	     */
	    public boolean enabled = true;
	    public String appId;
	    /**
	     * Account string appended to preference keys, so stage and level-up totals are kept per
	     * account.
	     */
	    public String accountKey;
	    
	    long usageWindowMillis = 30000;
	    long flushIntervalMillis = 40000;
	    /**
	     * shouldSend triggers once the queue holds more than this many items; with 30, the 31st
	     * queued action causes a send.
	     */
	    int maxPendingBeforeSend = 30;
	    /**
	     * Upper bound on items written to the file; trimQueue drops the oldest items beyond it.
	     */
	    int maxStoredData = 1000;
	    /**
	     * Number of items trimQueue removes from the front in each pass while the list is over the
	     * limit.
	     */
	    int trimBatchSize = 1;
	}
	
	/**
	 * Measures time since startTimeMillis and, when persistent, adds accumulatedMillis carried
	 * over in shared preferences from earlier runs.
	 */
	private static class TimeSpan {

	    public Context context;
	    /**
	     * True only for spans built with the preferences constructor; save does nothing for the
	     * others.
	     */
	    public boolean persistent;
	    public String storageKey;
	    private long startTimeMillis;
	    /**
	     * Time from earlier runs; save adds the current run to it and writes the sum under
	     * storageKey.
	     */
	    public long accumulatedMillis;

	    /**
	     * Reads the stored total when the key exists, so a stage or level that spans app restarts
	     * keeps its earlier time.
	     */
	    public TimeSpan(Context context, long startTimeMillis, String storageKey) {
	        this.context = context;
	        this.persistent = true;
	        this.startTimeMillis = startTimeMillis;
	        this.storageKey = storageKey;

	        SharedPreferences pref = PrefsHelper.getPreferences(context);
	        if (pref.contains(this.storageKey)) {
	            this.accumulatedMillis = pref.getLong(this.storageKey, 0L);
	        }
	    }

	    /**
	     * In-memory span with no context or key; persistent stays false, so save never touches
	     * preferences for it.
	     */
	    public TimeSpan() {
	        this.startTimeMillis = System.currentTimeMillis();
	    }

	    /**
	     * Counts only the current run since the last restart; accumulatedMillis is not included.
	     */
	    public long elapsedUntil(long currentTime) {
	        return currentTime - startTimeMillis;
	    }

	    public long elapsed() {
	        return this.elapsedUntil(System.currentTimeMillis());
	    }

	    /**
	     * Called for every span by stop; start restarts the span afterwards, so the next save
	     * counts only the new run. Example: a stored total of 10000 ms and a start 5000 ms ago
	     * write 15000 ms.
	     */
	    public void save() {
	        if (this.persistent) {
	            this.accumulatedMillis += this.elapsed();
	            Editor e = PrefsHelper.getEditor(this.context);
	            e.putLong(this.storageKey, this.accumulatedMillis);
	            PrefsHelper.commit(e);
	        }
	    }

	    public void restart() {
	        this.startTimeMillis = System.currentTimeMillis();
	    }

	    /**
	     * Returns the whole measured time and begins a new measurement from zero. Example: 20000
	     * ms accumulated and 4000 ms running gives 24000 and leaves both parts at zero;
	     * preferences are not written here, so the stored total changes on the next save.
	     */
	    public long stopAndGet() {
	        long elapsed = this.accumulatedMillis + this.elapsed();
	        this.accumulatedMillis = 0;
	        this.startTimeMillis = System.currentTimeMillis();
	        return elapsed;
	    }
	}
	
	private TaggingManager() {
	}
	
	/**
	 * Session start: loads the rules on the first call that succeeds, restarts every span and
	 * submits an activate action that is sent at once whether or not tagging is enabled.
	 */
	public static void start(Context context) {
	    if (!initialized) {
	        try {
	            final Resources res = context.getResources();
	            final InputStream in = res.openRawResource(res.getIdentifier("lanvotec_tagging_check", "raw", context.getPackageName()));
	            final byte[] b = new byte[in.available()];
	            in.read(b);
	            in.close();
	            final String taggingDefinition = new String(b, "utf-8");

	            // The resource holds a JSON array of rules; any exception is logged at debug level
	            // and leaves initialized false.
	            JSONArray definition = new JSONArray(taggingDefinition);
	            validator.setRules(definition);
	            initialized = true;
	        } catch (Exception e) {
	            KTLog.d("", "", e);
	        }
	    }
	    TimeSpan span;
	    // Makes sure a usage span exists, so stop later has a start time for the session.
	    if (timeSpans.containsKey("usage")) {
	        span = timeSpans.get("usage");
	    } else {
	        span = new TimeSpan();
	        timeSpans.put("usage", span);
	    }

	    // restart all timespans
	    Iterator<String> keys = timeSpans.keySet().iterator();
	    String k;
	    // Moves every span's start to now, so time while the app was stopped is not counted;
	    // accumulated totals stay as they are.
	    while (keys.hasNext()) {
	        k = keys.next();
	        timeSpans.get(k).restart();
	    }
	    logActivate(context);
	}
	
	/**
	 * Session end: reports the session length and then writes every persistent span's total to
	 * preferences.
	 */
	public static void stop(Context context) {
	    TimeSpan span;
	    if (timeSpans.containsKey("usage")) {
	        span = timeSpans.get("usage");
	    } else {
	        span = new TimeSpan();
	        timeSpans.put("usage", span);
	    }

	    // Whole seconds, rounded down and raised to at least 1. Example: 450 ms gives 0, reported
	    // as 1; 86399 is one second short of a day, so a 90000-second session is not reported.
	    long secondsUsed = span.elapsed() / 1000;
	    secondsUsed = (secondsUsed < 1) ? 1 : secondsUsed;
	    if (secondsUsed <= 86399) {
	        logUsage(context, secondsUsed);
	    }

	    // save all timespans
	    Iterator<String> keys = timeSpans.keySet().iterator();
	    String k;
	    // Each persistent span adds this session's running time to its stored total.
	    while (keys.hasNext()) {
	        k = keys.next();
	        timeSpans.get(k).save();
	    }
	}
	
	/**
	 * Synchronized on the class, so queuing, draining the queue and the send timer in shouldSend
	 * are not interleaved by concurrent callers.
	 */
	private synchronized static void submitAction(final Context context, String action, JSONObject params, boolean immediately) {
	    if (debugEnabled) {
	        KTLog.v("KTTagging", "logSubmitData,action=" + action + ",params=" + params);
	    }
	    TaggingAction vd = new TaggingAction(action, params);
	    enqueue(context, vd);
	    // When immediately is true shouldSend is skipped, so urgent actions do not restart the
	    // send timer.
	    if (immediately || shouldSend()) {
	        //immediately send UploadData
	        boolean uploadAllInMem = true;
	        // The worker gets a copy and the shared queue is cleared, so new actions go into an
	        // empty queue while the snapshot uploads. An empty queue still schedules a task, which
	        // can then send items from the stored file.
	        final Vector<TaggingAction> datas = new Vector<TaggingAction>();
	        if (pendingData == null || pendingData.size() <= 0) {
	            uploadAllInMem = false;
	        }
	        if (uploadAllInMem) {
	            datas.addAll(pendingData);
	            pendingData.clear();
	        }
	        try {
	            // A task the executor refuses, for example when its 100-slot queue is full, raises
	            // an exception here that is only logged in debug mode.
	            getExecutor().execute(new Runnable() {
	                @Override
	                public void run() {
	                    // upload can return with the flag still set and clear it later in the
	                    // request callback, so the next task polls every 10 ms until the previous
	                    // request has finished.
	                    while (uploading) {
	                        SystemClock.sleep(10);
	                    }
	                    uploading = true;
	                    upload(context, datas);
	                }
	            });
	        } catch (Exception e) {
	            if (debugEnabled) {
	                KTLog.e("KTTagging", "", e);
	            }
	        }
	    }
	}
	
	private static boolean isEnabled() {
	    return settings != null && settings.enabled;
	}
	
	/**
	 * One worker thread named Tagging with a bounded queue of 100 tasks; allowCoreThreadTimeOut
	 * exists from API 9 on, hence the version check, and lets the thread end after 15 idle
	 * seconds.
	 */
	@SuppressLint("NewApi")
	private static ThreadPoolExecutor getExecutor() {
	    if (executor == null) {
	        executor = new ThreadPoolExecutor(1, 1,
	                15,
	                TimeUnit.SECONDS,
	                new ArrayBlockingQueue<Runnable>(100));

	        if (Build.VERSION.SDK_INT > 8) {
	            executor.allowCoreThreadTimeOut(true);
	        }
	        executor.setThreadFactory(new ThreadFactory() {
	            @Override
	            public Thread newThread(Runnable r) {
	                Thread result = new Thread(r, "Tagging");
	                return result;
	            }
	        });
	    }
	    return executor;
	}
	
	/**
	 * Null actions are ignored; the queue is created on first use and appended to under its own
	 * lock.
	 */
	private static void enqueue(Context context, TaggingAction submitData) {
	    if (submitData != null) {
	        if (pendingData == null) {
	            pendingData = new Vector<TaggingAction>();
	        }
	        synchronized (pendingData) {
	            pendingData.add(submitData);
	        }
	    }
	}
	
	/**
	 * Send decision with two triggers: more than sendIntervalMillis since the last send, or too
	 * many queued items. The first call ever returns true, since it creates the timer span.
	 */
	private static boolean shouldSend() {
	    boolean shouldSend = false;
	    TimeSpan span;
	    boolean timeout = false;
	    if (timeSpans.containsKey("lastSendTime")) {
	        span = timeSpans.get("lastSendTime");
	        // Example: with 40000 ms, a last send 41 seconds ago is a timeout and restarts the
	        // timer; a send triggered by queue length alone leaves the timer unchanged.
	        timeout = span.elapsed() > sendIntervalMillis;
	    } else {
	        span = new TimeSpan();
	        timeSpans.put("lastSendTime", span);
	        timeout = true;
	    }
	    if (timeout) {
	        span.startTimeMillis = System.currentTimeMillis();
	        shouldSend = true;
	    }
	    boolean moreThanMaxCount = pendingData != null && pendingData.size() > settings.maxPendingBeforeSend;
	    if (moreThanMaxCount) {
	        shouldSend = true;
	    }
	    return shouldSend;
	}
	
	// Inverts every byte; used to obfuscate the stored data file.
	private static final byte[] scramble(byte[] data) {
	    // Bitwise NOT of each byte; applying it twice returns the input, so the same method
	    // encodes in saveData and decodes in loadSavedData. Example: 0x41 becomes 0xBE and back.
	    final int sz = data.length;
	    byte[] result = new byte[sz];
	    for (int x = 0; x < sz; x++) {
	        result[x] = (byte) (~data[x]);
	    }
	    return result;
	}
	
	/**
	 * Reads the file written by saveData: after inversion, an int count followed by that many UTF
	 * strings, each a JSON action. Returns null when there is no file or reading fails, in which
	 * case the file is kept.
	 */
	private static List<TaggingAction> loadSavedData(Context context) {
	    List<TaggingAction> result = null;
	    File file = new File(context.getFilesDir() + File.separator + storageKey);
	    if (!file.exists()) {
	        result = null;
	    } else {
	        try {
	            FileInputStream fis = context.openFileInput(storageKey);
	            byte[] buffer = new byte[fis.available()];
	            fis.read(buffer);
	            buffer = scramble(buffer);

	            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
	            DataInputStream din = new DataInputStream(in);
	            int sz = din.readInt();
	            ArrayList<TaggingAction> datas = new ArrayList<TaggingAction>();
	            for (int i = 0; i < sz; i++) {
	                String strData = din.readUTF();
	                TaggingAction submitData = new TaggingAction();
	                submitData.fromJson(strData);
	                datas.add(submitData);
	            }
	            fis.close();
	            // The file is removed once read, so the loaded items now exist only in the
	            // caller's list, which must send them or save them again.
	            file.delete();
	            result = datas;
	        } catch (Exception e) {
	            KTLog.d("KTTagging", "", e);
	        }
	    }
	    return result;
	}
	
	/**
	 * Trims the list, then replaces the file with the whole list; returns true on success, false
	 * for an empty list or on an exception, in which case the file is left unchanged.
	 */
	private static boolean saveData(Context context, Vector<TaggingAction> submitDatas) {
	    if (submitDatas == null || submitDatas.isEmpty()) {
	        return false;
	    }

	    // trimQueue changes the given vector in place and returns the same object.
	    submitDatas = trimQueue(context, submitDatas);
	    try {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);

	        int sz = submitDatas.size();
	        // The count header matches the readInt in loadSavedData; writeUTF throws for strings
	        // whose encoded form exceeds 65535 bytes, and that exception makes the method return
	        // false.
	        dos.writeInt(sz);
	        String strData;
	        for (int i = 0; i < sz; i++) {
	            strData = submitDatas.get(i).toJson().toString();
	            dos.writeUTF(strData);
	        }
	        byte[] obfuscateBytes = scramble(bos.toByteArray());
	        FileOutputStream fos = context.openFileOutput(storageKey, Context.MODE_PRIVATE);
	        fos.write(obfuscateBytes);
	        fos.flush();
	        fos.close();
	        return true;
	    } catch (Exception e) {
	        KTLog.d("KTTagging", "", e);
	    }
	    return false;
	}
	
	/**
	 * Sends stored items first and new items after them, so older actions come first in the
	 * payload; each path that ends the upload here or in the callback clears uploading.
	 */
	private static void upload(final Context context, final Vector<TaggingAction> memDatas) {
	    // if read from store file, using it to read
	    final Vector<TaggingAction> submitDatas = new Vector<TaggingAction>();
	    try {
	        List<TaggingAction> savedSubmitDatas;
	        // Locked on the class like saveFailedData, so reading and deleting the file cannot
	        // interleave with writing it; this also blocks submitAction for the duration of the
	        // read.
	        synchronized (TaggingManager.class) {
	            savedSubmitDatas = loadSavedData(context);
	        }
	        if (savedSubmitDatas != null) {
	            submitDatas.addAll(savedSubmitDatas);
	        }

	        if (memDatas.size() > 0) {
	            submitDatas.addAll(memDatas);
	        }
	        if (submitDatas.isEmpty()) {
	            uploading = false;
	            return;
	        }

	        // Offline batches are written to the file with code 1, which saveFailedData keeps.
	        if (!SysUtils.isNetworkAvailable(context)) {
	            //network not available , try using temp file
	            saveFailedData(context, submitDatas, 1);
	            uploading = false;
	            return;
	        }

	        final SharedPreferences pref = PrefsHelper.getPreferences(context);
	        // Both ids come from the configure and fetchAccountId callbacks; until both exist each
	        // batch is stored with code 3 and retried on a later upload.
	        if (!pref.contains("tagging_device_id") || !pref.contains("tagging_account_id")) {
	            // no device or account id
	            saveFailedData(context, submitDatas, 3);
	            uploading = false;
	        } else {
	            String deviceID = pref.getString("tagging_device_id", "");
	            String accountID = pref.getString("tagging_account_id", "");

	            // Each action becomes an object with action, timestamp and params in the array
	            // sent to the backend.
	            JSONArray datas = new JSONArray();
	            for (TaggingAction dt : submitDatas) {
	                JSONObject data = new JSONObject();
	                data.put("action", dt.action);
	                data.put("timestamp", dt.timestamp);
	                data.put("params", dt.params);
	                datas.put(data);
	            }
	            String s = datas.toString();
	            if (debugEnabled) {
	                KTLog.i("KTTagging", s);
	            }
	            com.elmetia.tagging.net.TaggingClient.submitAccount(deviceID, accountID, SysUtils.getVersionName(context), datas, new KTNetRequestAdapter() {
	                @Override
	                public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object successObj, Object failedObj) {
	                    if (successObj != null) {
	                        JSONObject o = (JSONObject) successObj;
	                        try {
	                            int code = o.getInt("code");
	                            // Code 0 means the batch was accepted, so any stored file is
	                            // removed; any other response code goes to saveFailedData.
	                            if (code == 0) {
	                                deleteSavedFile(context);
	                            } else {
	                                saveFailedData(context, submitDatas, code);
	                            }
	                        } catch (Exception e) {
	                            if (debugEnabled) {
	                                KTLog.e("KTTagging", "", e);
	                            }
	                        }
	                    } else {
	                        JSONObject o = (JSONObject) failedObj;
	                        // A failure without a response body, or without a code in it, is
	                        // treated as code 2 and stored.
	                        int code = 2;
	                        if (o != null) {
	                            try {
	                                if (o.has("code")) {
	                                    code = o.getInt("code");
	                                }
	                            } catch (Exception e) {
	                                if (debugEnabled) {
	                                    KTLog.e("KTTagging", "", e);
	                                }
	                            }
	                        }
	                        saveFailedData(context, submitDatas, code);
	                    }
	                    uploading = false;
	                }
	            });
	        }
	    } catch (Exception e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	        // An exception while building or issuing the request, for example a JSONException from
	        // put, stores the batch with code 2.
	        uploading = false;
	        saveFailedData(context, submitDatas, 2);
	    }
	}

	/**
	 * Stores the batch for a later upload for every code except 800001, for which the batch is
	 * dropped.
	 */
	private static void saveFailedData(Context context, Vector<TaggingAction> submitDatas, int code) {
	    // data failed with this code is dropped instead of stored
	    if (code == 800001) {
	        return;
	    }
	    synchronized (TaggingManager.class) {
	        saveData(context, submitDatas);
	    }
	}
	
	private static void deleteSavedFile(Context context) {
	    File file = new File(context.getFilesDir() + File.separator + storageKey);
	    if (file.exists()) {
	        file.delete();
	    }
	}
	
	/**
	 * Removes items from the front, the oldest, in passes of trimBatchSize. Example: limit 1000,
	 * batch 1, 1003 items gives three passes and 1000 items; with a batch of 5 one pass leaves
	 * 998.
	 */
	private static Vector<TaggingAction> trimQueue(Context context, Vector<TaggingAction> submitDatas) {

	    if (submitDatas != null && submitDatas.size() > settings.maxStoredData) {
	        while (submitDatas.size() > settings.maxStoredData) {
	            for (int i = 0; i < settings.trimBatchSize; i++) {
	                submitDatas.remove(0);
	            }
	        }
	    }
	    return submitDatas;
	}
	
	/**
	 * Sends the device model, cut to 128 characters, with a generated device key, the channel and
	 * the app version; the callback receives the server response.
	 */
	private static void registerDevice(Context context, String appId, String channelId, KTNetRequestListener callback) {
	    final String deviceModel = android.os.Build.MODEL;
	    String deviceKey = SysUtils.generateDeviceId(context);
	    String deviceName = deviceModel;
	    if (!TextUtils.isEmpty(deviceName) && deviceName.length() > 128) {
	        deviceName = deviceName.substring(0, 128);
	    }
	    TaggingClient.initDevice(appId, deviceKey, deviceName, channelId, SysUtils.getVersionName(context), callback);
	}
	
	/**
	 * Requests the backend account id for an account string; it needs a device id, from memory or
	 * preferences, and does nothing when the account or device id is empty.
	 */
	public static void fetchAccountId(final Context context, int accountType, String account) {
	    if (TextUtils.isEmpty(account)) {
	        return;
	    }
	    final SharedPreferences pref = PrefsHelper.getPreferences(context);
	    if (TextUtils.isEmpty(deviceId)) {
	        deviceId = pref.getString("tagging_device_id", "");
	    }
	    if (!TextUtils.isEmpty(deviceId)) {
	        if (storageKey == null) storageKey = FileNameUtils.fromKey("elmetia_tagging_" + account); // keep the queue file of initAccount
	        TaggingClient.initAccount(deviceId, accountType, account, SysUtils.getVersionName(context), new KTNetRequestAdapter() {
	            @Override
	            public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object successObj, Object failObj) {
	                // A failed request is ignored; the stored account id stays as it was.
	                if (succeeded) {
	                    JSONObject ret = (JSONObject) successObj;
	                    try {
	                        JSONObject data = ret.getJSONObject("data");
	                        String accountId = data.getString("account_id");
	                        String oldAccountID = pref.getString("tagging_account_id", "");
	                        // When a different account id replaces a stored one, all time spans
	                        // are dropped so the previous account's measurements do not carry
	                        // over.
	                        if (!TextUtils.isEmpty(oldAccountID) && !TextUtils.equals(oldAccountID, accountId)) {
	                            // clear timespan
	                            timeSpans.clear();
	                        }
	                        Editor e = pref.edit();
	                        e.putString("tagging_account_id", accountId);
	                        PrefsHelper.commit(e);
	                    } catch (Exception e) {
	                        if (debugEnabled) {
	                            KTLog.e("KTTagging", "", e);
	                        }
	                    }
	                }
	            }
	        });
	    }
	}
	
	/**
	 * Applies server configuration and needs settings created by initAccount. When disabled it
	 * stores an empty app id, deletes the file and clears the queue; otherwise it stores the app
	 * id and fetches any missing device or account id.
	 */
	public static void configure(final Context context, JSONObject data, String channelId, String account) {
	    TaggingClient.baseUrl = data.optString("url");
	    settings.appId = data.optString("app_id");
	    settings.enabled = data.optBoolean("enabled") && !TextUtils.isEmpty(settings.appId);

	    final SharedPreferences pref = PrefsHelper.getPreferences(context);
	    Editor e = pref.edit();
	    if (!isEnabled()) {
	        e.putString("tagging_appid", "");
	        deleteSavedFile(context);

	        if (pendingData != null && !pendingData.isEmpty()) {
	            pendingData.clear();
	        }

	        PrefsHelper.commit(e);
	        return;
	    }

	    // An empty stored app id is the mark written by the disabled branch above; on re-enabling,
	    // the level-up span is restarted from zero.
	    if (pref.contains("tagging_appid")) {
	        String curAppId = pref.getString("tagging_appid", "");
	        if (TextUtils.isEmpty(curAppId)) {
	            TimeSpan span;
	            if (timeSpans.containsKey("levelUp")) {
	                span = timeSpans.get("levelUp");
	            } else {
	                span = new TimeSpan(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + settings.accountKey);
	                timeSpans.put("levelUp", span);
	            }
	            span.stopAndGet();
	        }
	    }
	    e.putString("tagging_appid", settings.appId);
	    PrefsHelper.commit(e);

	    // Registration stores the new device id and then fetches the account id, using the
	    // generated device id as the account with type 0.
	    if (!pref.contains("tagging_device_id")) {
	        registerDevice(context, settings.appId, channelId, new KTNetRequestAdapter() {
	            @Override
	            public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object successObj, Object failObj) {
	                if (succeeded) {
	                    JSONObject data = (JSONObject) successObj;
	                    try {
	                        data = data.getJSONObject("data");
	                        deviceId = data.getString("device_id");
	                        Editor e = pref.edit();
	                        e.putString("tagging_device_id", deviceId);
	                        PrefsHelper.commit(e);
	                        fetchAccountId(context, 0, SysUtils.generateDeviceId(context));
	                    } catch (Exception e) {
	                        if (debugEnabled) {
	                            KTLog.e("KTTagging", "", e);
	                        }
	                    }
	                }
	            }
	        });
	    } else if (!pref.contains("tagging_account_id")) {
	        fetchAccountId(context, 0, SysUtils.generateDeviceId(context));
	    }
	}
	
	/**
	 * The first call creates settings and the file name from this account; later calls keep them,
	 * whatever account is passed.
	 */
	public static void initAccount(Context context, String account) {
	    if (settings == null) {
	        settings = new TaggingSettings();
	        storageKey = FileNameUtils.fromKey("elmetia_tagging_" + account);
	        settings.accountKey = account;
	    }

	    // read appid and set time span
	    SharedPreferences pref = PrefsHelper.getPreferences(context);
	    // With no stored app id the enabled flag keeps its value; an empty one disables tagging
	    // and drops the level-up span; any other value enables it.
	    if (pref.contains("tagging_appid")) {
	        String curAppId = pref.getString("tagging_appid", "");
	        if (TextUtils.isEmpty(curAppId)) {
	            settings.enabled = false;
	            timeSpans.remove("levelUp");
	            return;
	        }
	        settings.enabled = true;
	    }
	    // A new persistent level-up span starts only for an account with no stored total;
	    // otherwise logLevelUp creates the span later and loads that total.
	    if (!pref.contains("tagging_levelup_accumtimemillis" + settings.accountKey)) {
	        TimeSpan levelUptimeSpan = new TimeSpan(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + settings.accountKey);
	        timeSpans.put("levelUp", levelUptimeSpan);
	    }
	}
	
	/**
	 * Invalid currency type, order id or amount returns false without submitting; an invalid
	 * payment channel or product id still submits but returns false. productCount is not checked.
	 */
	public static boolean logChargeRequest(
	        Context context,
	        String orderId, 
	        String currencyType, 
	        double currencyAmount,
	        String productId,
	        long productCount,
	        String paymentChannel) {

	    if (!isEnabled()) {
	        return false;
	    }

	    boolean ignore = false;

	    if (!validator.check("currencyType", currencyType)) {
	        return false;
	    }

	    if (!validator.check("orderId", orderId)) {
	        return false;
	    }

	    if (!validator.check("paymentChannel", paymentChannel)) {
	        ignore = true;
	    }

	    if (!validator.check("currencyAmount", currencyAmount)) {
	        return false;
	    }

	    if (!validator.check("productId", productId)) {
	        ignore = true;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("order_id", orderId);
	        paramObj.put("currency_type", currencyType);
	        paramObj.put("currency_amount", currencyAmount);
	        paramObj.put("iap_type", productId);
	        paramObj.put("iap_amount", productCount);
	        paramObj.put("source", paymentChannel);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    // Charge requests are sent at once instead of waiting for a time or queue-size trigger.
	    submitAction(context, "charge_request", paramObj, true);
	    return !ignore;
	}
	
	public static boolean logChargeSuccess(Context context, String orderId) {
	    // Empty or invalid order ids are rejected before anything is queued.
	    if (!isEnabled() || TextUtils.isEmpty(orderId) || !validator.check("orderId", orderId)) {
	        return false;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("order_id", orderId);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "charge_success", paramObj, true);
	    return true;
	}
	
	/**
	 * Starts timing a stage; an invalid stage number is still recorded but makes the method return
	 * false.
	 */
	public static boolean startStage(Context context, int stage) {
	    if (!isEnabled()) {
	        return false;
	    }

	    boolean ignore = false;

	    if (!validator.check("stage", stage)) {
	        ignore = true;
	    }

	    TimeSpan timespan;
	    if (timeSpans.containsKey("stage")) {
	        timespan = timeSpans.get("stage");
	    } else {
	        timespan = new TimeSpan(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + settings.accountKey);
	        timeSpans.put("stage", timespan);
	    }
	    SharedPreferences pref = PrefsHelper.getPreferences(context);
	    int lastStage = 0;
	    if (pref.contains("tagging_last_stage")) {
	        lastStage = pref.getInt("tagging_last_stage", 0);
	        // if last == current, means user don't leave the stage
	        // we need to send a complete for previous stage
	        // we have already turn the previous start tagging, so just send the complete tagging with automatic duration
	        if (timespan.accumulatedMillis > 0 && lastStage == stage) {
	            completeStage(context, lastStage, 0, timespan.accumulatedMillis / 1000);
	        }
	    }

	    // Restarts stage timing from zero for the stage starting now.
	    timespan.stopAndGet();

	    Editor e = PrefsHelper.getEditor(context);
	    e.putInt("tagging_last_stage", stage);
	    PrefsHelper.commit(e);

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("stage", stage);
	    } catch (JSONException e1) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e1);
	        }
	    }
	    submitAction(context, "stage_start", paramObj, false);

	    return !ignore;
	}
	
	/**
	 * A duration of 0 means the span measures it and is restarted; any other duration is sent as
	 * given and leaves the span running.
	 */
	public static boolean completeStage(Context context, int stage, int status, long duration) {
	    if (!isEnabled()) {
	        return false;
	    }

	    boolean ignore = false;

	    if (!validator.check("stage", stage)) {
	        ignore = true;
	    }
	    JSONObject paramObj = new JSONObject();
	    TimeSpan timespan;
	    if (timeSpans.containsKey("stage")) {
	        timespan = timeSpans.get("stage");
	    } else {
	        timespan = new TimeSpan(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + settings.accountKey);
	        timeSpans.put("stage", timespan);
	    }
	    long seconds = duration;
	    // Example: 30000 ms accumulated plus 15500 ms running gives 45500 ms, sent as 45 seconds.
	    if (duration == 0) {
	        seconds = timespan.stopAndGet() / 1000;
	    }
	    try {
	        paramObj.put("stage", stage);
	        paramObj.put("status", status);
	        paramObj.put("duration", seconds);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "stage_complete", paramObj, false);
	    return !ignore;
	}
	
	/**
	 * A duration of 0 is replaced by the time since the last level-up, including earlier sessions,
	 * and the span restarts for the next level.
	 */
	public static boolean logLevelUp(Context context, int level, long duration) {
	    if (!isEnabled()) {
	        return false;
	    }

	    boolean ignore = false;

	    if (!validator.check("level", level)) {
	        ignore = true;
	    }

	    TimeSpan timespan;
	    if (timeSpans.containsKey("levelUp")) {
	        timespan = timeSpans.get("levelUp");
	    } else {
	        timespan = new TimeSpan(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + settings.accountKey);
	        timeSpans.put("levelUp", timespan);
	    }

	    if (duration == 0) {
	        duration = timespan.stopAndGet() / 1000;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("duration", duration);
	        paramObj.put("level", level);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "level", paramObj, false);
	    return !ignore;
	}
	
	/**
	 * Each check is soft: the profile is always submitted when enabled, and the result is false if
	 * any value fails its rule.
	 */
	public static boolean setProfile(Context context, String character, int age, int gender) {
	    if (!isEnabled()) {
	        return false;
	    }

	    boolean ignore = false;
	    if (!validator.check("username", character)) {
	        ignore = true;
	    }

	    if (!validator.check("age", age)) {
	        ignore = true;
	    }

	    if (!validator.check("gender", gender)) {
	        ignore = true;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("name", character);
	        paramObj.put("age", age);
	        paramObj.put("gender", gender);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "profile", paramObj, false);
	    return !ignore;
	}
	
	/**
	 * Submitted at once without the enabled check; stop calls it only for sessions under one day.
	 */
	private static void logUsage(Context context, long seconds) {
	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("duration", seconds);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "usage", paramObj, true);
	}
	
	/**
	 * Sends an activate action with empty params at once, again without the enabled check.
	 */
	private static void logActivate(Context context) {
	    JSONObject paramObj = new JSONObject();
	    submitAction(context, "activate", paramObj, true);
	}
	
	/**
	 * An empty or invalid key rejects the label; an invalid value is still submitted but the
	 * method returns false.
	 */
	public static boolean logLabel(Context context, String key, String value) {
	    if (!isEnabled()) {
	        return false;
	    }

	    if (TextUtils.isEmpty(key)) {
	        return false;
	    }

	    if (!validator.check("labelKey", key)) {
	        return false;
	    }

	    boolean ignore = false;
	    if (!validator.check("labelValue", value)) {
	        ignore = true;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("key", key);
	        paramObj.put("value", value);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "label", paramObj, false);
	    return !ignore;
	}
	
	/**
	 * Same key checks as logLabel; the number itself is not validated.
	 */
	public static boolean logNumber(Context context, String key, long number) {
	    if (!isEnabled() || TextUtils.isEmpty(key) || !validator.check("labelKey", key)) {
	        return false;
	    }

	    JSONObject paramObj = new JSONObject();
	    try {
	        paramObj.put("key", key);
	        paramObj.put("value", number);
	    } catch (JSONException e) {
	        if (debugEnabled) {
	            KTLog.e("KTTagging", "", e);
	        }
	    }
	    submitAction(context, "number", paramObj, false);
	    return true;
	}
}
