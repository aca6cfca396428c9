/*
 * Aggregates several Validatable inputs and reports to a subclass whether all of them are
 * currently valid, keeping one bit per input in an int.
 */
package com.elmetia.validation;

import java.util.ArrayList;

/**
 * 观察并执行用户输入数据的验证规则
 * 
 */
public abstract class Observer2 {

	private ArrayList<Validatable> conditions = new ArrayList<Validatable>();
	private int flags;

	/**
	 * 向该对象聚合一个输入验证实例
	 */
	public void addCondition(Validatable condition) {
		conditions.add(condition);
		condition.addObserver(this);
		// Bit index equals the condition's list position; a set bit means invalid, so a new
		// condition counts as invalid until evaluate() or an update clears it.
		flags |= 1 << (conditions.size() - 1);
	}
	
	public void evaluate() {
		int i = 0;
		for(Validatable condition: conditions) {
			setBit(i, condition.isValid());
			i++;
		}
		// Reports valid only when every bit is clear.
		onStateChanged(flags == 0);
	}

	private void setBit(int idx, boolean result) {
		if(idx != -1) {
			if(result) {
				flags = flags & ~(1 << idx);
			}else {
				flags = flags | (1 << idx);
			}
		}
	}

	/**
	 * 用于被{@link Validatable#notifyObservers()}调用，外部无需调用该方法
	 */
	protected void updateCondition(Validatable data, boolean result) {
		// Returns -1 for an input not registered here, which setBit then ignores.
		int idx = conditions.indexOf(data);
		
		setBit(idx, result);
		onStateChanged(flags == 0);
	}

	protected void onRelease() {};
	
	public void release() {
		onRelease();
		
		// Observers are told nothing after release; each aggregated input is disposed and the list
		// dropped.
		if(conditions != null) {
			for(Validatable condition: conditions) {
				condition.dispose();
			}
			conditions = null;
		}
	}
	
	/**
	 * @param valid
	 *            所有输入项全部合法的情况下为true
	 */
	protected abstract void onStateChanged(boolean valid);
}
