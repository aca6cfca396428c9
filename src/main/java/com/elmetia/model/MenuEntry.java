/*
 * Holds one menu row that is built in code, not from the server. fromJSON is empty, so type,
 * iconRes and textRes must be set directly.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 个人主页菜单的一行（本地数据）
 */
public class MenuEntry implements BaseModel {
	public int type;
	public int iconRes;
	public int textRes;

	@Override
	public String getId() {
		// The type doubles as the id; for example, type 3 gives "3".
		return String.valueOf(type);
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
	}
}
