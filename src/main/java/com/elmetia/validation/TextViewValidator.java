/*
 * Validates the text of a TextView against its rules and, for editable views, re-validates on
 * every edit and pushes the result to its observers.
 */
package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 输入框合法性验证
 */
public class TextViewValidator extends Validatable implements TextWatcher {
	private TextView textView;

	public TextViewValidator(TextView view) {
		this.textView = view;
		// Only an EditText gets the listener, so a plain TextView is validated only when an
		// observer calls evaluate().
		if (textView instanceof EditText) {
			EditText et = (EditText) textView;
			et.addTextChangedListener(this);
		}
	}

	@Override
	public boolean isValid() {
		// With no rules the input is valid; otherwise checking stops at the first failing rule.
		boolean result = true;
		CharSequence input = textView.getText();
		ArrayList<ValidationRule> rules = getRules();
		for (ValidationRule rule : rules) {
			result = rule.check(input, null);
			if (result == false) {
				break;
			}
		}
		return result;
	}

	@Override
	public void dispose() {
		if (textView instanceof EditText) {
			EditText et = (EditText) textView;
			et.removeTextChangedListener(this);
		}
		textView = null;
		// Detaches from the view first, then the base class clears rules and observers.
		super.dispose();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each completed edit recomputes validity and feeds it to every observer's bit.
		notifyObservers();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
}
