/*
 * Stand-in for Bmob's BmobQuery: getObject reads the row from Bmob's data file (the table is the
 * row class's simple name), fills the object's fields by name and answers on the main thread;
 * no such row (or no initialize) answers onFailure.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Iterator;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.GetListener;

/**
 * The table name is read from the listener's generic superclass, so the listener must be a
 * subclass that names its row type; a missing row answers code 101, and any other failure answers
 * code 9015.
 */
public class BmobQuery<T> {

	public void getObject(Context context, final String objectId, final GetListener<T> listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		try {
			if (Bmob.applicationId == null) {
				throw new IllegalStateException("Bmob is not initialized");
			}
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass())
					.getActualTypeArguments()[0];
			JSONObject row = Bmob.findRow(type.getSimpleName(), objectId);
			if (row == null) {
				handler.post(new Runnable() {
					public void run() {
						listener.onFailure(101, "object not found for " + objectId);
					}
				});
				return;
			}
			final T object = type.newInstance();
			fill(object, row);
			handler.post(new Runnable() {
				public void run() {
					listener.onSuccess(object);
				}
			});
		} catch (final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					listener.onFailure(9015, e.toString());
				}
			});
		}
	}

	private static void fill(Object object, JSONObject row) throws Exception {
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			Field field;
			try {
				field = object.getClass().getDeclaredField(key);
			} catch (NoSuchFieldException e) {
				continue;
			}
			Class<?> t = field.getType();
			Object value;
			if (t == int.class || t == Integer.class) {
				value = row.getInt(key);
			} else if (t == boolean.class || t == Boolean.class) {
				value = row.getBoolean(key);
			} else if (t == BmobFile.class) {
				JSONObject file = row.getJSONObject(key);
				value = new BmobFile(file.getString("url"));
			} else {
				value = row.getString(key);
			}
			setField(object, field, value);
		}
	}

	private static void setField(Object object, Field field, Object value) throws IllegalAccessException {
		field.setAccessible(true);
		field.set(object, value);
	}
}
