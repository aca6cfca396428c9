/*
 * Validates a named field's value against every JSON rule whose name matches it. check walks the
 * rule array, and checkRule applies one rule's tests in order: empty value, numeric type and
 * range, length, then pattern, failing on the first miss.
 */
package com.lanvotec.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Checks values against rules read from JSON. A rule:
 * {"name":"orderId", "required":true, "type":"string"|"number"|"int", "min_length":1, "max_length":64,
 *  "min":0, "max":1000000, "pattern":"regex"}.
 * A field without rules always passes, so no rules at all means everything passes.
 */
public class ParamChecker {

	private JSONArray rules;

	public static ParamChecker create(JSONArray rules) {
		ParamChecker checker = new ParamChecker();
		checker.setRules(rules);
		return checker;
	}

	public synchronized void setRules(JSONArray rules) {
		this.rules = rules;
	}

	/**
	 * Returns false at the first matching rule that rejects the value, so a field named by several
	 * rules must satisfy all of them; array entries that are not objects are skipped.
	 */
	public synchronized boolean check(String field, Object value) {
		if (rules == null)
			return true;
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			if (rule != null && field.equals(rule.optString("name")) && !checkRule(rule, value)) {
				KTLog.v("KTParamChecker", "rejected " + field + "=" + value + " by " + rule);
				return false;
			}
		}
		return true;
	}

	private static boolean checkRule(JSONObject rule, Object value) {
		String text = value == null ? "" : String.valueOf(value);
		// Null and empty text skip every other test: they fail only when the rule has required
		// true.
		if (value == null || text.length() == 0)
			return !rule.optBoolean("required", false);
		String type = rule.optString("type", "string");
		if ("number".equals(type) || "int".equals(type)) {
			double number;
			try {
				number = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				return false;
			}
			// Values are parsed as double, so "3.0" passes an int rule while "3.5" fails; the
			// length limits below still apply to the text itself.
			if ("int".equals(type) && number != Math.floor(number))
				return false;
			if (rule.has("min") && number < rule.optDouble("min"))
				return false;
			if (rule.has("max") && number > rule.optDouble("max"))
				return false;
		}
		if (rule.has("min_length") && text.length() < rule.optInt("min_length"))
			return false;
		if (rule.has("max_length") && text.length() > rule.optInt("max_length"))
			return false;
		String pattern = rule.optString("pattern", null);
		// Pattern.matches needs the whole text to match, not a part of it; an empty pattern is
		// ignored.
		if (pattern != null && pattern.length() > 0 && !Pattern.matches(pattern, text))
			return false;
		return true;
	}
}
