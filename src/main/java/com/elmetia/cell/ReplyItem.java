/*
 * Binds a CommentModel into a row whose single emoji text view combines author, optional reply
 * target and body as coloured HTML. Avatar taps, row taps, touch-downs and long presses go to the
 * action listener under numbered codes. The highlight is state held on the item: onEvent sets it
 * and the next bind applies it. recycle clears the model, after which bindView does nothing and
 * getKey returns null.
 */
package com.elmetia.cell;

import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.CommentModel;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

/**
 * One answer in a reply's answer list (reply detail screens): avatar, "nickname [reply to X]: text", time.
 * Actions (data = the CommentModel): 0 avatar, 1 tap (answer it), 2 touch down (the page closes its input),
 * 3 long press (the page offers delete for own answers). Event 0 with arg 1 highlights the row (arg 0 clears).
 */
public class ReplyItem extends ListItem {

	/**
	 * An opaque colour in ARGB form; the 0 used in bindView is fully transparent, which removes
	 * the highlight.
	 */
	private static final int HIGHLIGHT_COLOR = 0xFFFFF3D6;

	private CommentModel model;
	private boolean highlighted;

	static class ReplyHolder {
		View root;
		ImageView avatar;
		KTEmojiText content;
		TextView time;
	}

	public ReplyItem(ItemActionListener listener, CommentModel model) {
		setActionListener(listener);
		this.model = model;
		imageLoader = new ImageLoader(this, BitmapManager.getAvatarConfig());
		imageLoader.setDefaultImage(ResourceIds.DrawableIds.defaultAvatar);
	}

	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.replyItem;
	}

	@Override
	protected Object createViewHolder(View view) {
		ReplyHolder holder = new ReplyHolder();
		holder.root = view;
		holder.avatar = (ImageView) view.findViewById(ResourceIds.ViewIds.avatar);
		holder.content = (KTEmojiText) view.findViewById(ResourceIds.ViewIds.replyContent);
		holder.time = (TextView) view.findViewById(ResourceIds.ViewIds.replyTime);
		return holder;
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return holder instanceof ReplyHolder;
	}

	@Override
	protected void bindView(Object holder, boolean isScrolling) {
		ReplyHolder h = (ReplyHolder) holder;
		// A recycled item has no model, so binding stops here and leaves the views as they were.
		if (model == null) {
			return;
		}
		h.root.setBackgroundColor(highlighted ? HIGHLIGHT_COLOR : 0);
		PageUtils.loadAvatar(model.author == null ? null : model.author.headUrl, imageLoader, h.avatar, isScrolling);

		// Names are HTML-escaped before they go into the markup, so a nickname such as <b> shows
		// literally. String.valueOf turns a null nickname into the text null.
		String nick = model.author == null ? "" : TextUtils.htmlEncode(String.valueOf(model.author.nickname));
		String target = "";
		if (model.targetUser != null) {
			target = " " + AppContext.getContext().getString(ResourceIds.StringIds.replyTo) + " "
					+ TextUtils.htmlEncode(String.valueOf(model.targetUser.nickname));
		}
		// The text is escaped first and newlines then become <br>. Html.fromHtml would fold raw
		// newlines into spaces, and escaping afterwards would show the tags as text.
		String text = TextUtils.isEmpty(model.content) ? "" : TextUtils.htmlEncode(model.content).replaceAll("\n", "<br>");
		h.content.setEmojiText(Html.fromHtml("<font color=\"#000000\">" + nick + "</font><font color=\"#bdbdbd\">"
				+ target + "</font>: <font color=\"#707070\">" + text + "</font>"));
		// The time view is optional in the layout.
		if (h.time != null) {
			// createTime is in seconds and is scaled to milliseconds; for example, 1000 becomes
			// 1000000.
			h.time.setText(Tools.formatTime(AppContext.getContext(), model.createTime * 1000L) + "");
		}
	}

	@Override
	protected void bindListeners(Object holder) {
		ReplyHolder h = (ReplyHolder) holder;
		h.avatar.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(0, model);
			}
		});
		h.root.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View v) {
				notifyAction(1, model);
			}
		});
		h.root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the initial down reports action 2. Returning false leaves the event to the
				// click and long-click listeners.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					notifyAction(2, model);
				}
				return false;
			}
		});
		h.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				notifyAction(3, model);
				// Returning true consumes the long press, so the click listener does not also fire
				// action 1.
				return true;
			}
		});
	}

	@Override
	public void onEvent(int event, int arg, Object data) {
		if (event == 0) {
			// Any arg other than 1 clears the highlight, and the change only shows once the row is
			// bound again.
			highlighted = arg == 1;
		}
	}

	@Override
	public String getKey() {
		return model == null ? null : String.valueOf(model.id);
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public void recycle() {
		model = null;
		super.recycle();
	}
}
