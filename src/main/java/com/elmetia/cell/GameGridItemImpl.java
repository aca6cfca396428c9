package com.elmetia.cell;

import com.lanvotec.util.DensityUtil;
import com.elmetia.core.AppContext;
import com.elmetia.model.GameBrief;

/**
 * A game in the login page's game grid (GameIconItem's rounded icon) that can be the selected one:
 * event 1 with arg 1 selects it (a coloured frame), arg 0 clears.
 */
public class GameGridItemImpl extends GameIconItem {

	private static final int SELECTED_FRAME = 0xFF16AE2B;

	private boolean selected;

	public GameGridItemImpl(GameBrief model) {
		super(model);
	}

	@Override
	protected void bindView(Object tag, boolean isScrolling) {
		super.bindView(tag, isScrolling);
		GameIconHolder holder = (GameIconHolder) tag;
		int frame = selected ? DensityUtil.dip2px(AppContext.getContext(), 3) : 0;
		holder.imageView.setPadding(frame, frame, frame, frame);
		holder.imageView.setBackgroundColor(selected ? SELECTED_FRAME : 0);
	}

	@Override
	public void onEvent(int event, int arg, Object data) {
		if (event == 1) {
			selected = arg == 1;
		}
	}
}
