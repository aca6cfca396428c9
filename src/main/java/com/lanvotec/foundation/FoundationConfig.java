/*
 * Initialises the foundation layer in a fixed order: resource ids first, then image size limits
 * read from integer resources, then the plugin registry.
 */
package com.lanvotec.foundation;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lanvotec.foundation.res.ResourceIds;
import com.lanvotec.plugin.PluginRegistry;

public class FoundationConfig {

	public static int maxImageHeight;
	public static int maxImageWidth;
	
	public static final void init(Context context) {
		
		// Must run before loadImageLimits, which reads the IntegerRes ids that this call sets.
		ResourceIds.loadIds(context);
		loadImageLimits(context);
		PluginRegistry.init(context);
	}
	
	private static void loadImageLimits(Context context){
		
		try{
			Resources res = context.getResources();
			maxImageHeight = res.getInteger(ResourceIds.IntegerRes.maxImageHeight);
			maxImageWidth = res.getInteger(ResourceIds.IntegerRes.maxImageWidth);
		} catch (Exception e){
			Log.e("KTFoundation", "", e);
		}
		
		// A limit that is missing, failed to load or is not positive falls back to 1024.
		if(maxImageHeight <= 0){
			maxImageHeight = 1024;
		}
		if(maxImageWidth <= 0){
			maxImageWidth = 1024;
		}
	}
}
