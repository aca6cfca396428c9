/*
 * Shows one activity message as a list row with an icon, title, content, time and at most one
 * action button picked by message type. getActionType turns the type string into a code, and
 * bindView and bindListeners both switch on it, so the visible button and its listener come from
 * the same model. Taps are passed up through notifyAction with a code per action. onEvent lets the
 * owner mark the message read. Content is capped at ten lines, and a check after layout decides
 * whether to offer an expand button that lifts the cap and records this in the model.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.MessageModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchListener;

public class ActivityItem extends ListItem{
	
	protected MessageModel model;
	
	@Override
	protected Object createViewHolder(View convertView){
		return findViews(convertView);
	}
	
	/**
	 * Keeps the listener that notifyAction reports to and the message, and sets up the icon loader
	 * with a placeholder drawable as its default image.
	 */
	public ActivityItem(ItemActionListener l, MessageModel message){
		setActionListener(l);
		model = message;
		imageLoader = new ImageLoader(this, BitmapManager.getBitmapConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.placeholder_image);
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.activity_item;
	}
	
	/**
	 * Looks up every child view once per row view; createViewHolder returns the result so later
	 * binds receive it as their tag instead of searching again.
	 */
	protected ActivityHolder findViews(View convertView){
		ActivityHolder holder = new ActivityHolder();
		AppContext.getContext();
		holder.iconView = (ImageView)convertView.findViewById(ResourceIds.ViewIds.activity_icon);
		holder.titleView = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_title);
		holder.contentView = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_content);
		holder.timeView = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_time);
		holder.rewardButton = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_reward_button);
		holder.notifyButton = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_notify_button);
		holder.deeplinkButton = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_deeplink_button);
		holder.topicButton = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_topic_button);
		holder.expandButton = (TextView)convertView.findViewById(ResourceIds.ViewIds.activity_expand_button);
		holder.itemView = convertView;
		
		return holder;
	}
	
	/**
	 * Maps the type to the code both switches use: reward 1, notification 2, invite 3, deeplink 4,
	 * gotopic 5, gocollection 6, otherwise 0. A notification with a null or empty target falls
	 * through to 0 and gets no button; a null type also gives 0 because the literals call equals.
	 */
	private int getActionType(){
		if ("reward".equals(model.type)){
			return 1;
		}else if ("notification".equals(model.type)){
			if (!TextUtils.isEmpty(model.target)) {
				return 2;
			}
		}else if ("invite".equals(model.type)){
			return 3;
		}else if ("deeplink".equals(model.type)){
			return 4;
		}else if ("gotopic".equals(model.type)){
			return 5;
		}else if ("gocollection".equals(model.type)){
			return 6;
		}
		return 0;
	}
	
	/**
	 * Status "2" is the read state that bindView draws in gray and, for rewards, as a disabled
	 * received button; notifying the adapter makes the list rebind so the change shows.
	 */
	private void markRead(){
		model.status = "2";
		getAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected void bindView(Object tag, boolean isScrolling){
		ActivityHolder holder = (ActivityHolder)tag;
		if (model == null || holder == null){return;}
		
		Context  context = AppContext.getContext();
		// An empty icon URL removes the icon from the layout; otherwise a 120 by 120 URL is built
		// and loaded, with the last argument true only while the list is not scrolling.
		if (TextUtils.isEmpty(model.iconUrl)){
			holder.iconView.setVisibility(View.GONE);
		}else{
			imageLoader.load(StringFormatter.buildImageUrl(model.iconUrl, 120, 120), holder.iconView, !isScrolling);
			holder.iconView.setVisibility(View.VISIBLE);
		}
		

		holder.titleView.setText(""+model.title);
		holder.contentView.setText(model.content == null ? "" : toHalfWidth(model.content));
		int titleColor = context.getResources().getColor(ResourceIds.ColorRes.text_dark);
		int subtitleColor = context.getResources().getColor(ResourceIds.ColorRes.text_gray);
		// Only status "0" keeps the dark color; every other status, including "2", uses gray.
		holder.titleView.setTextColor(model.status.equals("0")?titleColor:subtitleColor);
		holder.contentView.setTextColor(model.status.equals("0")?titleColor:subtitleColor);
		// time is scaled from seconds to milliseconds, for example 1700 becomes 1700000; the long
		// literal makes the product a long.
		holder.timeView.setText(""+Tools.formatTime(context, model.time * 1000L));
		
		// Collapsed rows cap content at ten lines, the same threshold the pre-draw check uses;
		// expanded rows reuse the maxLines saved when they were expanded. The expand button starts
		// hidden in both branches and only the pre-draw check can show it.
		if (!model.expanded){
			holder.contentView.setMaxLines(10);
			holder.expandButton.setVisibility(View.GONE);
		}else{
			holder.contentView.setMaxLines(model.maxLines);
			holder.expandButton.setVisibility(View.GONE);
		}
		
	    // Each case hides the buttons it does not show, since a reused row view may still show the
	    // button of its previous message.
	    int type = getActionType();
	    switch(type){
	    case 1:
	    	// A read reward (status "2") shows as received and cannot be pressed; any other status
	    	// offers the claim label.
	    	holder.rewardButton.setEnabled(model.status.equals("2")?false:true);
	    	if (model.status.equals("2")){
		    	holder.rewardButton.setText(ResourceIds.StringIds.reward_received);
		    }else{
		    	holder.rewardButton.setText(ResourceIds.StringIds.reward_claim);
		    }
	    	holder.rewardButton.setVisibility(View.VISIBLE);
	    	holder.notifyButton.setVisibility(View.GONE);
	    	holder.deeplinkButton.setVisibility(View.GONE);
	    	holder.topicButton.setVisibility(View.GONE);
	    	break;
	    case 2:
	    case 3:
	    	holder.notifyButton.setEnabled(true);
	    	holder.notifyButton.setVisibility(View.VISIBLE);
	    	holder.rewardButton.setVisibility(View.GONE);
	    	holder.deeplinkButton.setVisibility(View.GONE);
	    	holder.topicButton.setVisibility(View.GONE);
	    	break;
	    case 4:
	    	holder.deeplinkButton.setEnabled(true);
	    	holder.deeplinkButton.setVisibility(View.VISIBLE);
	    	holder.notifyButton.setVisibility(View.GONE);
	    	holder.rewardButton.setVisibility(View.GONE);
	    	holder.topicButton.setVisibility(View.GONE);
	    	break;
	    case 5:
	    case 6:
	    	holder.notifyButton.setVisibility(View.GONE);
	    	holder.rewardButton.setVisibility(View.GONE);
	    	holder.deeplinkButton.setVisibility(View.GONE);
	    	holder.topicButton.setVisibility(View.VISIBLE);
	    	break;
	    default:
	    	holder.notifyButton.setVisibility(View.GONE);
	    	holder.rewardButton.setVisibility(View.GONE);
	    	holder.deeplinkButton.setVisibility(View.GONE);
	    	holder.topicButton.setVisibility(View.GONE);
	    	break;
	    }
	}
	
	/**
	 * U+3000 becomes a plain space and each char strictly between U+FF00 and U+FF5F moves down by
	 * 0xFEE0, so U+FF21 becomes U+0041 A and U+FF5E becomes U+007E. All other chars, U+FF00
	 * included, are kept; input must be non-null.
	 */
	public String toHalfWidth(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int c = chars[i];
            if (c == 0x3000) chars[i] = 0x20;
            else if (chars[i] > 0xFF00 && chars[i] < 0xFF5F) chars[i] -= 0xFEE0;

        }
        return new String(chars);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void bindListeners(Object tag){
		final ActivityHolder holder = (ActivityHolder)tag;
		if (holder == null){return;}
		
		// Same code as bindView, so the listener lands on the visible button. Action codes: reward
		// 4, notification or invite 3, deeplink 5, topic 7, collection 8.
		int type = getActionType();
		switch(type){
		case 1:
			holder.rewardButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(4, model);
				}
			});
	    	holder.rewardButton.setOnTouchListener(new TouchListener());
	    	break;
	    case 2:
	    case 3:
	    	holder.notifyButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(3, model);
				}
			});
	    	holder.notifyButton.setOnTouchListener(new TouchListener());
	    	break;
	    case 4:
	    	holder.deeplinkButton.setOnClickListener(new ThrottledClickListener() {
	    		@Override
				public void onSingleClick(View v) {
					notifyAction(5, model);
				}
	    	});
	    	holder.deeplinkButton.setOnTouchListener(new TouchListener());
	    	break;
	    case 5:
	    	holder.topicButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onSingleClick(View v) {
					notifyAction(7, model);
				}
			});
	    	break;
	    case 6:
	    	holder.topicButton.setOnClickListener(new ThrottledClickListener() {
	    		@Override
				public void onSingleClick(View v) {
					notifyAction(8, model);
				}
	    	});
	    	break;
	    default:
	    	break;
	    }
		
		holder.iconView.setOnClickListener(new ThrottledClickListener(){
			@Override
			public void onSingleClick(View v) {
				notifyAction(0, model);
			}
		});
		
		
		// A long press on the whole row reports code 6 and returns false, so the event is not
		// marked as consumed.
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				notifyAction(6, model);
				return false;
			}
		});
		
		// Line count is only known after layout, so the check waits for the content view's next
		// pre-draw pass.
		ViewTreeObserver vto = holder.contentView.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				Log.v("", "OnPreDrawListener.onPreDraw");
				// Removing the listener first makes the check run once per bindListeners call, not
				// on every frame.
				holder.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
				
				// The row may be recycled between binding and drawing; returning true lets the
				// draw proceed.
				if (model == null){
					return true;
				}
				
				holder.contentView.getWidth();
				int lineCount = holder.contentView.getLineCount();
				
				Paint paint = holder.contentView.getPaint();
				paint.measureText(holder.contentView.getText().toString());
				// A collapsed row with ten or more lines shows the button: 12 lines shows it, 9
				// lines hides it.
				if (model.expanded || lineCount < 10){
					holder.expandButton.setVisibility(View.GONE);
				}else{
					holder.expandButton.setVisibility(View.VISIBLE);
					holder.expandButton.setOnClickListener(new ThrottledClickListener(){

						@Override
						public void onSingleClick(View v) {
							// The visibility test ignores clicks once expanded. Writing expanded
							// and maxLines into the model makes a later bindView of this message
							// take its expanded branch and stay open.
							if (holder.expandButton.getVisibility() == View.VISIBLE){
								holder.contentView.setMaxLines(Integer.MAX_VALUE);
								holder.expandButton.setVisibility(View.GONE);
								model.expanded = true;
								model.maxLines = Integer.MAX_VALUE;
							}
						}
					});
				}
				return true;
			}
		});
		
	}

	@Override
	public BaseModel getModel() {
		return model;
	}
	
	@Override
	public String getKey(){
		return String.valueOf(model.id);
	}

	@Override
	public void onEvent(int type, int code, Object obj) {
		switch(type){
		case 1:
			markRead();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void recycle(){
		model = null;
		super.recycle();
	}
	
	static class ActivityHolder{
		ImageView iconView;
		TextView titleView;
		TextView contentView;
		TextView timeView;
		TextView rewardButton;
		TextView notifyButton;
		TextView deeplinkButton;
		TextView expandButton;
		TextView topicButton;
		View itemView;
	}
}
