package com.elmetia.model;

/**
 * A media item attached to a draft: it can be written out (and read back through fromJSON) with the draft.
 */
public interface MediaSource {

	/** JSON of the local media, or null when there is nothing local to keep */
	String toJson();
}
