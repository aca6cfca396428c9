package com.elmetia.promotion;

import java.util.ArrayList;

/**
 * A named place in the SDK's pages where ads may be inserted (e.g. "ad_mainpage", "ad_reply_list").
 */
public class PromotePosition {

	/** The ads ready for a position: units.get(i) goes at index ids.get(i) of the page's sections. */
	public static class PromotePositionSnapshot {
		public ArrayList<Integer> ids = new ArrayList<Integer>();
		public ArrayList<PromoteUnit> units = new ArrayList<PromoteUnit>();
	}

	public final String name;
	private final PromotePositionSnapshot snapshot = new PromotePositionSnapshot();

	public PromotePosition(String name) {
		this.name = name;
	}

	/** The ads ready at this position now (a pop position shows the first unit). */
	public PromotePositionSnapshot getSnapshot() {
		return snapshot;
	}
}
