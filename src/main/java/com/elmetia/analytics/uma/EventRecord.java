/*
 * Holds one analytics event: a record key, a timestamp in seconds, a uniq string from the
 * millisecond clock, and string parameters. A record is built from an object map or restored
 * through parseJson, and toJson writes it back in the same field names. A parse failure sets valid
 * to false, which makes toJson return null.
 */
package com.elmetia.analytics.uma;

import android.text.TextUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A serializable event record
 */
public class EventRecord {
	String recordKey;

	long timestamp;

	String uniq;

	Hashtable<String, String> params;

	boolean valid = true; //validation flag

	/**
	 * used for creating from persisted data
	 */
	EventRecord() {
	}

	/**
	 * Constructor
	 */
	EventRecord(String recordKey, Map<String, Object> params) {
		this.recordKey = recordKey;
		// Integer division gives whole seconds, e.g. 12345678 ms becomes 12345.
		timestamp = System.currentTimeMillis() / 1000l;
		// Read from the clock separately, so it may not equal timestamp times 1000.
		uniq = String.valueOf(System.currentTimeMillis());
		if (params != null) {
			this.params = new Hashtable<String, String>();
			Set<String> keys = params.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = params.get(key);
				// Null values are dropped and others stored via toString, so params holds only
				// strings.
				if (value != null) {
					this.params.put(key, value.toString());
				}
			}
		}
	}

	/**
	 * parse from formatted JSON string
	 * 
	 * @param json
	 */
	void parseJson(String json) {
		// Null or empty input leaves every field as it was and valid true.
		if (TextUtils.isEmpty(json) == false) {
			try {
				JSONObject object = new JSONObject(json);
				recordKey = object.optString("record_key");
				timestamp = object.optLong("timestamp");
				uniq = object.optString("uniq");
				// Without "kv", params stays null, matching what toJson omits.
				JSONObject kv = object.optJSONObject("kv");
				if(kv != null){
					params = new Hashtable<String, String>();
					@SuppressWarnings("unchecked")
					Iterator<String> iter = kv.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = kv.optString(key);
						params.put(key, value);
					}
				}
				
			} catch (Exception e) {
				// Fields assigned before the failure keep their new values.
				valid = false;
			}
		}
	}

	/**
	 * Produce a json representation of this object, or null if it is invalid
	 */
	JSONObject toJson() {
		JSONObject obj = null;
		try {
			// Invalid records, and any put that throws, give null.
			if (valid) {
				obj = new JSONObject();
				obj.put("record_key", recordKey);
				obj.put("timestamp", timestamp);
				obj.put("uniq", uniq);
				if (params != null) {
					JSONObject kvObj = new JSONObject();
					Enumeration<String> keys = params.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						String value = params.get(key);
						kvObj.put(key, value);
					}
					obj.put("kv", kvObj);
				}
			}
		} catch (Exception e) {
			obj = null;
		}
		return obj;
	}
}
