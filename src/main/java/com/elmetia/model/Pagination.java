package com.elmetia.model;

import com.elmetia.core.BaseModel;
import com.lanvotec.util.KTLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of a list answer, and its parser: {"&lt;listKey&gt;":[items], "total":N, "time":serverTime, "has_more":bool or 1/0}.
 * Given to a request with setSuccessObject; the listener gets it back filled.
 */
public class Pagination implements BaseModel {

	/** {@link #code}: more pages follow */
	public static final int CODE_MORE = 0;
	/** {@link #code}: this is the last page */
	public static final int CODE_END = 1;
	/** {@link #code}: the answer did not say; judge by total and count */
	public static final int CODE_UNKNOWN = -10;

	protected final String listKey;
	protected final Class<?> itemClass;
	protected final ArrayList<TopicSummaryModel> items = new ArrayList<TopicSummaryModel>();
	protected int total;
	protected long timestamp;
	public int code = CODE_UNKNOWN;

	public Pagination(String listKey, Class<?> itemClass) {
		this.listKey = listKey;
		this.itemClass = itemClass;
	}

	public ArrayList<TopicSummaryModel> getItems() {
		return items;
	}

	public int getTotalCount() {
		return total;
	}

	public int getPageItemCount() {
		return items.size();
	}

	/** @return the server's time of the query (as it sent it) */
	public long getTimestamp() {
		return timestamp;
	}

	/** @return whether the answer was made for the request sent at this time */
	public boolean matchesTimestamp(long time) {
		return timestamp == time;
	}

	@Override
	public String getId() {
		return listKey;
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		items.clear();
		if (json == null)
			return;
		JSONArray array = json.optJSONArray(listKey);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj == null)
					continue;
				TopicSummaryModel item = createItem(obj);
				if (item != null)
					items.add(item);
			}
		}
		total = json.optInt("total", 0);
		timestamp = json.optLong("time", 0);
		if (json.has("has_more")) // true/false, or 1/0 as the server's other flags
			code = json.optBoolean("has_more") || json.optInt("has_more") > 0 ? CODE_MORE : CODE_END;
		else
			code = CODE_UNKNOWN;
	}

	protected TopicSummaryModel createItem(JSONObject obj) {
		try {
			Object item = itemClass.newInstance();
			if (item instanceof TopicSummaryModel) {
				((TopicSummaryModel) item).fromJSON(obj, obj.toString());
				return (TopicSummaryModel) item;
			}
			KTLog.e("KTPagination", itemClass.getName() + " is not a TopicSummaryModel");
		} catch (Exception e) {
			KTLog.e("KTPagination", "cannot parse an item of " + listKey + " as " + itemClass.getName(), e);
		}
		return null;
	}
}
