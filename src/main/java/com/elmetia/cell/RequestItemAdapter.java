/*
 * Builds a row for a request: a user's nickname, the request message and a status button whose
 * text, background and colour follow the request's state. Taps on the action area report action 0
 * for a status-0 request and action 1 for one not yet sent, and do nothing once it is sent.
 * onEvent action 2 swaps in an updated request and asks the owning adapter to redraw, so the new
 * state reaches the button through bindView.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.model.RequestModel;
import com.elmetia.res.ResourceIds.ColorRes;
import com.elmetia.res.ResourceIds.DrawableIds;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;

@SuppressLint("NewApi")
public class RequestItemAdapter extends ListItem {
	/**
	 * Public and replaced wholesale by onEvent action 2; getKey reads its nested user id, so the
	 * model and its user must be set whenever the key is asked for.
	 */
	public RequestModel model;
	@Override
	protected Object createViewHolder(View item) {
		return createHolder(item);
	}

	public RequestItemAdapter(ItemActionListener listener, RequestModel model, boolean defaultChecked) {
		setActionListener(listener);
		this.model = model;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public String getKey() {
		return model.user.userId;
	}

	static class RequestItemHolder {
		TextView nameText;
		TextView subtitleText;
		TextView statusButton;
		View itemView;
		View actionView;
	}
	
	@Override
	protected void bindListeners(Object viewHolder){
		final RequestItemHolder holder = (RequestItemHolder) viewHolder;
		holder.actionView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Reads the model at click time, so a request replaced through onEvent is judged
				// by its new status and isSent values.
				if(model.status == 0){
					notifyAction(0, model);
				} else if(!model.isSent){
					notifyAction(1, model);
				}
			}
		});
	}

	protected RequestItemHolder createHolder(View item) {
		RequestItemHolder holder = new RequestItemHolder();
		holder.nameText = (TextView) item.findViewById(ViewIds.nickname);
		holder.subtitleText = (TextView) item.findViewById(ViewIds.message);
		holder.statusButton = (TextView) item.findViewById(ViewIds.statusButton);
		holder.actionView = item.findViewById(ViewIds.actionArea);
		holder.itemView = item;
		return holder;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		RequestItemHolder holder = (RequestItemHolder) viewHolder;
		if (model == null || holder == null) {
			return;
		}
		
		holder.nameText.setText(model.user.nickname);
		holder.subtitleText.setText(model.message);
		
		// There are three looks. Status 0 shows the action label on the action background.
		// Otherwise isSent picks either the done label and background or the waiting ones, both
		// with the status text colour.
		if (model.status == 0) {
			holder.statusButton.setText(AppContext.getContext().getString(StringIds.requestActionLabel));
			holder.statusButton.setBackgroundDrawable(AppContext.getContext()
					.getResources()
					.getDrawable(DrawableIds.requestActionBackground));
			holder.statusButton.setTextColor(AppContext.getContext()
					.getResources()
					.getColor(ColorRes.requestActionTextColor));
		} else {
			if (model.isSent) {
				holder.statusButton.setText(AppContext.getContext().getString(StringIds.requestDoneLabel));
				holder.statusButton.setBackgroundDrawable(AppContext.getContext()
						.getResources()
						.getDrawable(DrawableIds.requestDoneBackground));
				holder.statusButton.setTextColor(AppContext.getContext()
						.getResources()
						.getColor(ColorRes.requestStatusTextColor));
			} else {
				holder.statusButton.setText(AppContext.getContext()
						.getString(StringIds.requestWaitingLabel));
				holder.statusButton.setBackgroundDrawable(AppContext.getContext()
						.getResources()
						.getDrawable(DrawableIds.requestWaitingBackground));
				holder.statusButton.setTextColor(AppContext.getContext()
						.getResources()
						.getColor(ColorRes.requestStatusTextColor));
			}
		}
	}
	
	@Override
	public void onEvent(int action, int result, Object object) {
		switch (action) {
		case 2:
			// The object is cast without a check, so action 2 must carry a RequestModel.
			RequestModel updatedModel = (RequestModel) object;
			model = updatedModel;
			dispatchUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the row has no adapter; otherwise the whole list rebinds, which redraws
	 * this row from the new model.
	 */
	private void dispatchUpdate() {
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void recycle() {
		model = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.requestItem;
	}
}
