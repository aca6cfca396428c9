package com.elmetia.core;

/**
 * State of an expandable text (PageUtils.bindExpandableText): whether the reader expanded it. One per item, so the
 * state survives row recycling.
 */
public class ImageRequestQueue {

	public boolean expanded;
}
