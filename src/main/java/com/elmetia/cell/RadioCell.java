/*
 * List cell showing one report reason with a check box, where a tap on the row makes it the single
 * checked reason among the rows. Only one box stays checked because the last tapped box is kept in
 * the static ReportTopicController.selectedCheckBox and is unchecked before the new one is
 * checked. bindView restores the box from model.checked, and each tap sends action 2000 with the
 * reason.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.model.AppConfig;
import com.elmetia.reply.ReportTopicController;
import com.elmetia.res.ResourceIds;

public class RadioCell extends ListItem {
	public AppConfig.ReportReason model;

	@Override
	protected Object createViewHolder(View layout) {
		return createHolder(layout);
	}

	public RadioCell(AppConfig.ReportReason item, ItemActionListener plistener) {
		setActionListener(plistener);
		this.model = item;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.getId();
	}

	protected RadioHolder createHolder(View layout) {
		RadioHolder viewholder = new RadioHolder();
		viewholder.reason_checkBox = (CheckBox)layout.findViewById(ResourceIds.ViewIds.reasonCheckBox);
		viewholder.reason_text = (TextView) layout.findViewById(ResourceIds.ViewIds.nickname);
		viewholder.layout=layout;
		return viewholder;
	}

	@Override
	protected void bindView(Object value, boolean isScrolling) {
		RadioHolder viewholder = (RadioHolder) value;
		viewholder.reason_text.setText(model.reason);
		viewholder.reason_checkBox.setChecked(model.checked);
		// The box is enabled only when checked, so an unchecked box shows disabled until its row
		// is tapped. A box unchecked by a later tap on another row stays enabled.
		viewholder.reason_checkBox.setEnabled(model.checked);
	}

	@Override
	protected void bindListeners(Object value) {
		final RadioHolder viewholder = (RadioHolder) value;
		// The whole row takes the tap, not just the check box.
		viewholder.layout.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Null until a row has been tapped; after that it holds the box this listener last
				// stored.
				if(ReportTopicController.selectedCheckBox!=null){
					ReportTopicController.selectedCheckBox.setChecked(false);
				}
				viewholder.reason_checkBox.setChecked(true);
				viewholder.reason_checkBox.setEnabled(true);
				// Selection is held in the views and this shared field only. model.checked is not
				// written here, so a later bindView shows whatever model.checked holds.
				ReportTopicController.selectedCheckBox=viewholder.reason_checkBox;
				notifyAction(2000, model);
			}

		});


	}

	@Override
	public void recycle() {
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.reportReasonItem;
	}

	static class RadioHolder {
		TextView reason_text;
		CheckBox reason_checkBox;
		View layout;
	}

}
