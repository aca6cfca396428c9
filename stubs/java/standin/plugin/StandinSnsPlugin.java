/*
 * Stand-in for the SNS plugins (WeChat, QQ, Weibo, Facebook...) behind com.lanvotec.plugin: those are outside SDKs
 * that cannot be had here. This plugin acts as one SNS, "standin_sns", in both regions: it authorizes a fixed local
 * account, reports its profile and a small friend list, and "posts" a status by recording it in memory. A request
 * made before authorize is answered for that account, as an SNS app gets the player's consent on first use.
 */
package standin.plugin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StandinSnsPlugin extends KTPlugin {

	public static final String NAME = "standin_sns";
	private static final String FILES = "http://127.0.0.1:18380/files/";

	/** the statuses posted (each the data map of a postStatus call) */
	public static final List<HashMap<String, Object>> posts = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	/** set to make the next actions fail as if the user cancelled (code 11008) */
	public static volatile boolean cancelNext;

	private static final List<String> ACTIONS = Arrays.asList("authorize", "requestUserInfo", "requestFriends", "postStatus",
			"clearAuthorization");

	static KTSNSUser localUser() {
		return new KTSNSUser(NAME, "sns_user_1", "Stand-in Player", FILES + "sns_avatar.png", FILES + "sns_avatar.png", "Shanghai", 1);
	}

	static ArrayList<KTSNSUser> localFriends() {
		ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();
		friends.add(new KTSNSUser(NAME, "sns_friend_1", "Alice", FILES + "sns_avatar.png", FILES + "sns_avatar.png", "Beijing", 2));
		friends.add(new KTSNSUser(NAME, "sns_friend_2", "Bob", FILES + "sns_avatar.png", FILES + "sns_avatar.png", "Tokyo", 1));
		friends.add(new KTSNSUser(NAME, "sns_friend_3", "Carol", null, null, "", 0));
		return friends;
	}

	@Override
	public String getName(Context context) {
		return NAME;
	}

	@Override
	public int getPriority(Context context) {
		return 10;
	}

	@Override
	public boolean isActionSupported(Context context, String action) {
		return ACTIONS.contains(action);
	}

	@Override
	public Object getProperty(Context context, String key) {
		if ("region".equals(key))
			return "China,International";
		if ("name".equals(key))
			return "Stand-in SNS";
		if ("targets".equals(key))
			return new String[] { NAME };
		if (key.startsWith("icon."))
			return new ColorDrawable(0xFF3B9BE0);
		if ("image.type".equals(key))
			return "photo";
		if ("image.path.type".equals(key))
			return "url";
		if ("friends_hint_visibility".equals(key))
			return "visible";
		return null;
	}

	@Override
	public void execute(Context context, String action, HashMap<String, Object> data, KTPluginExecutor.Callback callback) {
		if (cancelNext) {
			cancelNext = false;
			callback.onExecutionFailure(new KTPluginError(KTPluginError.CANCELLED, "cancelled"));
			return;
		}
		if ("authorize".equals(action)) {
			KTSNSUser user = localUser();
			callback.onExecutionSuccess(new KTSNSAccount(NAME, user.getUserId(), user));
		} else if ("clearAuthorization".equals(action)) {
			callback.onExecutionSuccess(null);
		} else if ("requestUserInfo".equals(action)) {
			callback.onExecutionSuccess(localUser());
		} else if ("requestFriends".equals(action)) {
			callback.onExecutionSuccess(localFriends());
		} else if ("postStatus".equals(action)) {
			posts.add(new HashMap<String, Object>(data));
			callback.onExecutionSuccess(null);
		}
	}
}
