/*
 * Checks the character count of the first argument's text, either against one exact length or
 * against optional lower and upper bounds.
 */
package com.elmetia.validation;

/**
 * 检查字符个数合法性
 * 
 */
public class LengthRule implements Validatable.ValidationRule {
	private int minLength = 0;
	private int maxLength = 0;
	private int fixedLength = 0;

	public LengthRule(int fixedLength) {
		this.fixedLength = fixedLength;
	}

	/***
	 * @param minLength
	 *            传入0表示没有min限制
	 * @param maxLength
	 *            传入0表示没有max限制
	 */
	public LengthRule(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	@Override
	public boolean check(Object input1, Object inpu2) {
		boolean result = false;
		if (input1 != null) {
			CharSequence input = input1.toString();
			int length = input.length();

			// 如果有设置固定长度，其他两者就忽略不计
			if (fixedLength != 0) {
				result = length == fixedLength;
				return result;
			}
			boolean aboveMin = true;
			// Zero disables a bound, so LengthRule(3, 0) accepts "abcd" (4 >= 3) with no upper
			// limit; a null input always fails.
			if (minLength != 0) {
				aboveMin = length >= minLength;
			}
			boolean belowMax = true;
			if (maxLength != 0) {
				belowMax = length <= maxLength;
			}
			result = (aboveMin && belowMax);
		}
		return result;
	}
}
