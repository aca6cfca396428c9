/*
 * Builds one option row of a vote inside a topic. The constructor finds which option topics appear
 * in the vote's topic list, keeps the matching topic and its video, picks a display mode, and
 * copies the option's count, text and image url. bindView shows either a results layout with a
 * proportional bar and percentage or a selectable layout with a checkbox. bindListeners turns taps
 * into actions or opens the video player, and a static locked flag is shared by all rows.
 */
package com.elmetia.cell;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapConfig;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.CompatibilityChecker;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.ScreenInfo;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.ControllerManager;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicModel;
import com.elmetia.model.VideoModel;
import com.elmetia.model.VoteResult.OptionModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;

public class VoteItem extends ListItem {
	public OptionModel option;
	public TopicModel topic;
	/**
	 * Holds the id found for this option's topic in the vote's topic list, or 0 when none matched.
	 * Code below compares it with optionId to decide whether the option is available.
	 */
	public int votedId;
	public ArrayList votedIds;
	public int optionId;
	/**
	 * After construction this holds the id of the last topic scanned in the constructor loop, and
	 * onVoteClick passes that value to showKTError.
	 */
	public int topicId;
	public VideoModel topicExtra;
	public TopicModel matchedTopic;
	public int position;
	/**
	 * Static, so one value is shared by every VoteItem. Each constructor sets it to false, and the
	 * row listener reads it both at bind time and again at tap time.
	 */
	public static boolean locked;
	private int voteType;
	/**
	 * Modes 1 and 2 both select the results layout in bindView; mode 0 selects the selectable
	 * layout.
	 */
	private int displayMode;
	private int totalVotes;
	private boolean hasVoted;
	private int voteCount;
	private String imageUrl;
	private String optionText;
	private boolean noImages;
	private boolean checked;
	private boolean voteSuccess;

	@Override
	protected Object createViewHolder(View view) {

		return createHolder(view);
	}

	public VoteItem(ItemActionListener listener, TopicModel model,
			int position, boolean checked, boolean voteSuccess) {

		setActionListener(listener);
		this.position = position;
		this.option = model.voteResult.options.get(position);
		this.topic = model;
		this.voteSuccess = voteSuccess;
		this.votedIds = new ArrayList();
		// For each option, store its topic id if that topic is in the vote's topic list, otherwise 0
		for (int i = 0; i < model.voteResult.options.size(); i++) {
			this.optionId = model.voteResult.options.get(i).topicId;
			this.votedIds.add(0);
			for (int j = 0; j < model.voteResult.topics.size(); j++) {
				this.topicId = (int) model.voteResult.topics.get(j).id;
				if (this.optionId == this.topicId) {
					this.votedIds.set(i, this.topicId);
				}
			}
		}
		this.votedId = Integer.parseInt(String.valueOf(this.votedIds
				.get(position)));
		this.optionId = model.voteResult.options.get(position).topicId;
		// The first topic whose id matches this option's topicId supplies topicExtra and
		// matchedTopic. Both stay null when no topic matches.
		for (TopicModel topic : model.voteResult.topics) {
			if (topic.id == option.topicId) {
				this.topicExtra = topic.video;
				this.matchedTopic = topic;
				break;
			}
		}
		BitmapManager.init();
		BitmapConfig config = BitmapManager.getBitmapConfig();
		imageLoader = new ImageLoader(this, config);
		this.voteType = model.voteResult.type;
		// 2: stats count not positive, 1: multi-select vote, 0: otherwise
		if (model.stats.count <= 0) {
			this.displayMode = 2;
		} else if (model.voteResult.multiSelect) {
			this.displayMode = 1;
		} else {
			this.displayMode = 0;
		}
		this.hasVoted = model.voteResult.results.get(position).hasVoted;
		this.totalVotes = model.voteResult.total;
		this.voteCount = model.voteResult.results.get(position).count;
		this.imageUrl = model.voteResult.options.get(position).url;
		this.optionText = model.voteResult.options.get(position).text;
		this.noImages = isTextOnly(model);
		this.checked = checked;
		locked = false;
	}

	@Override
	public BaseModel getModel() {

		return option;
	}

	@Override
	public String getKey() {

		return "" + position;
	}

	protected ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.picture = (ImageView) view
				.findViewById(ResourceIds.ViewIds.vote_option_image);
		holder.marker = (ImageView) view
				.findViewById(ResourceIds.ViewIds.vote_option_marker);
		holder.stateIcon = (ImageView) view
				.findViewById(ResourceIds.ViewIds.vote_option_state);
		holder.titleText = (TextView) view
				.findViewById(ResourceIds.ViewIds.vote_option_title);
		holder.checkBox = (CheckBox) view
				.findViewById(ResourceIds.ViewIds.vote_option_check);
		holder.percentText = (TextView) view
				.findViewById(ResourceIds.ViewIds.vote_option_bar);
		holder.summaryText = (TextView) view
				.findViewById(ResourceIds.ViewIds.vote_option_summary);
		holder.barLayout = (LinearLayout) view
				.findViewById(ResourceIds.ViewIds.vote_option_bar_layout);
		holder.itemView = view;
		return holder;
	}

	static class ViewHolder {
		ImageView picture;
		ImageView marker;
		ImageView stateIcon;
		TextView titleText;
		CheckBox checkBox;
		View itemView;
		TextView percentText;
		TextView summaryText;
		LinearLayout barLayout;
	}

	private int getVotePercent() {
		int voteResule = 0;
		if (this.voteCount <= 0 || this.totalVotes <= 0) {
			return voteResule;
		} else {
			// Integer division truncates, so 1 vote of 3 gives 33; a zero count or zero total
			// gives 0.
			voteResule = this.voteCount * 100 / this.totalVotes;
			return voteResule;
		}
	}

	private int getBarWidth() {
		Resources res = AppContext.getContext().getResources();
		int limitWidth = 0;
		// Width is the screen minus three paddings, also minus the image size when this row or any
		// other option has an image. Example with a 1080 px screen, 30 px padding and a 150 px
		// image: 990 px without images, 840 px with them.
		if (TextUtils.isEmpty(this.imageUrl)) {
			limitWidth = ScreenInfo.screenRect.width()
					- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding) * 2
					- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding);
		} else {
			limitWidth = ScreenInfo.screenRect.width()
					- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding) * 2
					- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_option_image_size)
					- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding);
		}
		if (!this.noImages) {
			if (TextUtils.isEmpty(this.imageUrl)) {
				limitWidth = ScreenInfo.screenRect.width()
						- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding) * 2
						- res.getDimensionPixelSize(ResourceIds.DimenIds.vote_option_image_size) - res
							.getDimensionPixelSize(ResourceIds.DimenIds.vote_item_padding);
			}
		}
		// Scales that width by this option's share of the votes, so 25 of 100 votes on 840 px
		// gives 210 px.
		double voteBar = limitWidth * ((double) voteCount / totalVotes);
		return (int) voteBar;
	}

	/**
	 * Returns true only when no option has an image url, and bindView then hides the picture
	 * column. In a vote that has images, an option with no url turns INVISIBLE, which keeps its
	 * layout space.
	 */
	public boolean isTextOnly(TopicModel model) {
		boolean isHasImage = true;
		if (model.voteResult.options != null) {
			for (int i = 0; i < model.voteResult.options.size(); i++) {
				if (!TextUtils.isEmpty(model.voteResult.options.get(i).url)) {
					isHasImage = false;
					break;
				}
			}
		}
		return isHasImage;
	}

	@Override
	protected void bindView(Object viewHolder, boolean isScrolling) {
		final ViewHolder holder = (ViewHolder) viewHolder;
		if (this.option != null && this.option.markerType == 1) {
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			holder.marker.setVisibility(View.GONE);
		}

		if (option != null && holder != null) {
			if (this.noImages) {
				holder.picture.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(this.imageUrl)) {
					imageLoader.load(StringFormatter.buildImageUrl(this.imageUrl,
							ImageConfig.thumbnailSize,
							ImageConfig.thumbnailSize), holder.picture,
							!isScrolling);
					holder.picture.setVisibility(View.VISIBLE);
				} else {
					holder.picture.setVisibility(View.INVISIBLE);
				}
			}
			holder.titleText.setText((position + 1) + ". " + this.optionText);
		}

		// In the results layout, an option whose topic was not found shows the state icon and the
		// unavailable text in place of its title.
		if (displayMode == 2 || displayMode == 1) {
			if (this.optionId != this.votedId) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.picture.setVisibility(View.GONE);
				holder.titleText.setText(ResourceIds.StringIds.vote_option_unavailable);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}

			// The row counts as voted if hasVoted, voteSuccess or checked is true. For example
			// hasVoted false, voteSuccess false and checked true still adds the voted suffix.
			boolean isHasVoted = this.hasVoted ? this.hasVoted:
			                        (this.voteSuccess?this.voteSuccess:this.checked);
			if (isHasVoted) {
				holder.barLayout.setBackgroundColor(Color
						.parseColor("#D3D3D3"));
				holder.summaryText
						.setText(StringFormatter.formatNumber(
								Integer.toString(this.voteCount), 3)
								+ " ("
								+ getVotePercent()
								+ "%)"
								+ AppContext.getContext().getString(
										ResourceIds.StringIds.vote_option_voted));
			} else {
				holder.barLayout.setBackgroundColor(Color
						.parseColor("#0a000000"));
				holder.summaryText
						.setText(StringFormatter.formatNumber(
								Integer.toString(this.voteCount), 3)
								+ " ("
								+ getVotePercent()
								+ "%)");
			}

			holder.checkBox.setVisibility(View.GONE);
			holder.summaryText.setTextAppearance(
					AppContext.getContext(), ResourceIds.StyleIds.vote_result_text);
			holder.percentText.setWidth(getBarWidth());
		} else {
			// In the selectable layout, vote types 1 and 2 hide the bar and the numbered title,
			// and the summary carries the option text instead.
			if (this.voteType == 1) {
				holder.percentText.setVisibility(View.GONE);
				holder.titleText.setVisibility(View.GONE);
			} else if (this.voteType == 2) {
				holder.percentText.setVisibility(View.GONE);
				holder.titleText.setVisibility(View.GONE);
			}
			holder.summaryText.setTextAppearance(
					AppContext.getContext(), ResourceIds.StyleIds.vote_option_text);

			if (this.optionId == this.votedId) {
				holder.summaryText.setText(this.optionText);
				holder.stateIcon.setVisibility(View.GONE);
			} else {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.picture.setVisibility(View.GONE);
				holder.summaryText.setText(ResourceIds.StringIds.vote_option_unavailable);
			}

			// The checkbox follows the checked flag on each bind, so changes from click handlers
			// or from event 1 appear after rebinding.
			holder.checkBox.setChecked(this.checked);
		}
		holder.itemView.setEnabled(true);
		holder.itemView.setClickable(true);
	}

	public void onVoteClick() {
		CompatibilityChecker.Result check = FeatureFlags.compatibility.check();
		// Both compatibility failure reasons show the same toast. Otherwise only an available
		// option calls showKTError with topicId and then opens the matched topic's video in the
		// controller on top of the current manager.
		if ("osVersion".equalsIgnoreCase(check.reason)) {
			StringFormatter.showToast(ResourceIds.StringIds.feature_unsupported);
		} else if ("plugin".equalsIgnoreCase(check.reason)) {
			StringFormatter.showToast(ResourceIds.StringIds.feature_unsupported);
		} else {
			if (this.optionId == this.votedId) {
				PageUtils.showKTError(this.topicId);
				PageController controller = (PageController) ControllerManager
						.getCurrentManager().peek();
				PageUtils.openVideoPlayer(this.topicExtra, this.matchedTopic,
						controller);
			}
		}
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		final ViewHolder holder = (ViewHolder) viewHolder;
		holder.picture.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				// For marker options a picture tap runs onVoteClick when the option is available;
				// for other options it reports action 3 with the image url.
				if (VoteItem.this.option.markerType == 1) {
					if (VoteItem.this.optionId == VoteItem.this.votedId) {
						onVoteClick();
					}
				} else {
					VoteItem.this.notifyAction(3,
							VoteItem.this.imageUrl);
				}
			}
		});

		// If locked is set at bind time the row gets no listener at all. The check inside
		// onSingleClick covers rows bound before locked changed.
		if (locked) {
			holder.itemView.setOnClickListener(null);
		} else {
			holder.itemView.setOnClickListener(new ThrottledClickListener() {

				@Override
				public long getIntervalMillis() {
					return 200;
				}

				@Override
				public void onSingleClick(View v) {
					if (!locked) {
						// Type 1: the first tap on an available, unchecked option marks it checked
						// and reports action 1 with this item. Later taps do nothing until event 1
						// clears checked.
						if (VoteItem.this.voteType == 1) {
							if (!VoteItem.this.checked
									&& VoteItem.this.optionId == VoteItem.this.votedId) {

								VoteItem.this.checked = true;
								VoteItem.this
										.notifyAction(
												1,
												VoteItem.this);
							}
						}
						// Type 2 toggles the checkbox. An available option that was checked is
						// unchecked and reports action 2; an unchecked one is checked and reports
						// action 1, both with this item.
						if (VoteItem.this.voteType == 2) {
							boolean ischeckeds = holder.checkBox.isChecked();
							if (ischeckeds == true) {
								if (VoteItem.this.optionId == VoteItem.this.votedId) {
									holder.checkBox.setChecked(false);
									VoteItem.this
											.notifyAction(
													2,
													VoteItem.this);
								}
							} else if (VoteItem.this.optionId == VoteItem.this.votedId) {
								holder.checkBox.setChecked(true);
								VoteItem.this
										.notifyAction(
												1,
												VoteItem.this);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onEvent(int event, int arg, Object obj) {
		super.onEvent(event, arg, obj);
		// Event 1 clears checked, which lets a type 1 row react to taps again. The base class
		// still receives every event first.
		switch (event) {
		case 1:
			this.checked = false;
			break;
		}
	}

	@Override
	public void recycle() {

		option = null;
		super.recycle();
	}

	@Override
	protected int getLayoutId() {

		return ResourceIds.LayoutIds.vote_option_item;
	}
}
