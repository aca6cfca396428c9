/*
 * Holds an input's validation rules and the observers to notify; subclasses supply isValid(), and
 * notifyObservers() pushes the result to each Observer2.
 */
package com.elmetia.validation;

import java.util.ArrayList;

public abstract class Validatable {
	private ArrayList<ValidationRule> rules = new ArrayList<Validatable.ValidationRule>();
	private ArrayList<Observer2> observers = new ArrayList<Observer2>();

	/**
	 * 验证自身有效性，如果输入被改变，就有可能导致有效性变化，此时由
	 * 该方法通知所有“观察者”，所有“观察者”将相应进行更新，通常是UI界面。
	 */
	public void notifyObservers() {
		for (Observer2 handler : observers) {
			// isValid() is recomputed once per observer.
			handler.updateCondition(this, isValid());
		}
	}

	/**
	 * 在聚合{@link Observer2}实例并进行验证前调用该方法
	 */
	void addObserver(Observer2 handler) {
		// Skipping duplicates keeps one observer from being updated twice per change.
		if (!observers.contains(handler)) {
			observers.add(handler);
		}
	}

	/**
	 * 向该对象添加一个规则
	 */
	public void addRule(ValidationRule rule) {
		// Membership uses equals, so the shared NotEmptyRule instance is stored at most once.
		int have = indexOfRule(rule);
		if (have < 0) {
			rules.add(rule);
		}
	}

	public void removeRule(ValidationRule rule) {
		rules.remove(rule);
	}

	/**
	 * 获取该输入的所有规则
	 */
	protected ArrayList<ValidationRule> getRules() {
		return rules;
	}

	/**
	 * Both lists become null, so the object is not meant to be used after this.
	 */
	protected void dispose() {
		if (rules != null) {
			rules.clear();
			rules = null;
		}
		if (observers != null) {
			observers.clear();
			observers = null;
		}
	}

	public int indexOfRule(ValidationRule rule) {
		return rules.indexOf(rule);
	}

	/**
	 * 用户输入验证规则
	 */
	public interface ValidationRule {
		/**
		 * 执行验证，根据验证方式，可能只须要参数input1或者input2
		 */
		boolean check(Object input1, Object input2);
	}

	public abstract boolean isValid();
}
