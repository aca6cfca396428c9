package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

/**
 * An image: a MediaStore entry or file being picked or posted, or a server image by url.
 * Lists rely on identity (contains / remove / indexOf).
 */
public class ImageModel implements BaseModel, TopicSummaryModel {

	/** MediaStore id (list key) */
	public String id;
	public String path;
	public Uri uri;
	/** a server image's url, or a local picture's path (what the picking grids load; null for the add cell) */
	public String url;
	public Bitmap bitmap;
	public byte[] data;
	public boolean selected;

	public ImageModel() {
	}

	@Override
	public void fromJSON(JSONObject json, String jsonStr) {
		if (json == null)
			return;
		url = json.optString("url");
	}

	@Override
	public String getId() {
		return id;
	}
}
