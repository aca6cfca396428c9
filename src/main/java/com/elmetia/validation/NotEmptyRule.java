/*
 * Passes when the first argument's text still has characters after trimming surrounding
 * whitespace.
 */
package com.elmetia.validation;

import android.text.TextUtils;

/**
 * 合法性规则：非空
 */
public class NotEmptyRule implements Validatable.ValidationRule {
	private static NotEmptyRule instance;

	@Override
	public boolean check(Object input1, Object input2) {
		if (input1 != null) {
			CharSequence input = input1.toString().trim();
			return !TextUtils.isEmpty(input);
		}
		return false;
	}
	
	/**
	 * Creates the shared instance lazily on first call and returns that same object afterwards.
	 */
	public static NotEmptyRule getInstance() {
		if(instance == null) {
			instance = new NotEmptyRule();
		}
		return instance;
	}
	

}
