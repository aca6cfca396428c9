/*
 * Stand-in for the Bmob cloud SDK v3 (not on Maven Central). Bmob's rows come from the data file
 * stubs/resources/bmob/data.json instead of the cloud: {"<table>": {"<objectId>": {row}}}.
 */
package cn.bmob.v3;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Bmob {

	static String applicationId;

	public static void initialize(Context context, String appId) {
		applicationId = appId;
	}

	/** The row objectId of the table, or null when the data file has no such row. */
	static JSONObject findRow(String table, String objectId) throws Exception {
		InputStream in = Bmob.class.getResourceAsStream("/bmob/data.json");
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			JSONObject rows = new JSONObject(out.toString("UTF-8")).optJSONObject(table);
			return rows == null ? null : rows.optJSONObject(objectId);
		} finally {
			in.close();
		}
	}
}
