/*
 * Wraps one plugin for a login button. Its id is the plugin's name, resolved with the app context,
 * and JSON parsing does nothing.
 */
package com.elmetia.model;

import com.lanvotec.plugin.KTPlugin;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * 登录页 SNS 按钮的数据：一个支持 authorize 的插件
 */
public class PluginNameProvider implements BaseModel {
	public KTPlugin plugin;

	/** 插件名，即 sns 类型 **/
	@Override
	public String getId() {
		// plugin must be set before this call, because it is dereferenced directly.
		return plugin.getName(AppContext.getContext());
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
	}
}
