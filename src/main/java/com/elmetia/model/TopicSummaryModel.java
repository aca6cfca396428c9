package com.elmetia.model;

import org.json.JSONObject;

/**
 * What the list parsers (Pagination, KeyedArrayParser) and setSuccessClass build: a model filled from one JSON object.
 */
public interface TopicSummaryModel {

	void fromJSON(JSONObject json, String jsonStr);
}
