/*
 * Renders one key of the emoji panel into a single TextView and reports taps to the item's action
 * listener. bindView picks the text from the model's key, and bindListeners wires or removes the
 * click handler to match, so the two must agree on the "delete" and "dummy" keys.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.model.EmojiModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.EmojiTools;

/**
 * One key of the emoji panel: an emoji, the "delete" key (erases one emoji) or an empty "dummy" filler.
 * A tap on a real key fires action 1000 with the EmojiModel.
 */
public class EmojiItem extends ListItem {

	private static final String DELETE_SIGN = "\u232B";

	private final Context context;
	private final EmojiModel model;

	public EmojiItem(Context context, EmojiModel model, ItemActionListener listener) {
		setActionListener(listener);
		this.context = context;
		this.model = model;
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.emojiItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		return view.findViewById(ResourceIds.ViewIds.emojiText);
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder instanceof TextView;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		TextView text = (TextView) holder;
		// Any key other than the two reserved ones is looked up through EmojiTools.getEmoji.
		if ("delete".equals(model.key)) {
			text.setText(DELETE_SIGN);
		} else if ("dummy".equals(model.key)) {
			text.setText(null);
		} else {
			text.setText(EmojiTools.getEmoji(context, model.key));
		}
	}

	@Override
	protected void bindListeners(Object holder) {
		TextView text = (TextView) holder;
		// A dummy key clears the listener and clickability, so a view reused from a real key stops
		// firing.
		if ("dummy".equals(model.key)) {
			text.setOnClickListener(null);
			text.setClickable(false);
			return;
		}
		// The delete key also fires action 1000; the receiver tells it apart by the model's key.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyAction(1000, model);
			}
		});
	}

	@Override
	public String getKey() {
		return model.key;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}
}
