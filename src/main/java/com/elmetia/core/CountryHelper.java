/*
 * Reads the country list from a raw JSON resource on the first call and caches it. Later calls,
 * and lookups by region code, reuse the cached list.
 */
package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.KTLog;
import com.elmetia.model.CountryInfo;
import com.elmetia.res.ResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The countries and dial codes of the phone login, read once from res/raw/countries.json
 * ([{"code":"CN","dial":"86","name":"China"}, ...]).
 */
public class CountryHelper {
	private static ArrayList<CountryInfo> countries;

	public static synchronized ArrayList<CountryInfo> getCountries(Context context) {
		// If reading or parsing fails, the cache keeps whatever countries were parsed so far,
		// possibly none, and the file is not read again.
		if (countries == null) {
			countries = new ArrayList<CountryInfo>();
			try {
				InputStream in = context.getResources().openRawResource(ResourceIds.RawIds.countries);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				JSONArray array = new JSONArray(out.toString("UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					String code = o.getString("code");
					countries.add(new CountryInfo(code, code, o.getString("dial"), o.getString("name")));
				}
			} catch (Exception e) {
				KTLog.e("CountryHelper", "countries", e);
			}
		}
		return countries;
	}

	/** The country of a region code ("CN"), or null. */
	public static CountryInfo getCountryInfo(Context context, String regionCode) {
		for (CountryInfo info : getCountries(context)) {
			// Matching ignores case, so "cn" finds "CN". A null regionCode matches nothing, and
			// the method returns null.
			if (info.regionCode.equalsIgnoreCase(regionCode)) {
				return info;
			}
		}
		return null;
	}
}
