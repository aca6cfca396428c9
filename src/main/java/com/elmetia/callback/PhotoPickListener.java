package com.elmetia.callback;

import com.elmetia.model.ImageModel;

import java.util.ArrayList;

/**
 * Receives the images picked on the photo picker page (gallery.ImagePickerPage).
 */
public interface PhotoPickListener {

	void onImagesPicked(ArrayList<ImageModel> images);
}
