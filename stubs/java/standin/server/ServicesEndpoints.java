/*
 * Part of the stand-in for the SDK's own server (see SdkServer): redemption codes, share rewards and reward claims
 * (RedemptionApi, GameApi.shareContent, RewardApi / GameApi.requestReward), and the two other servers the SDK
 * reports to, reached under this one: the own analytics server (AnalyticsManager, baseinfo analytics_server.url =
 * .../uma) and the tagging server (TaggingClient, baseinfo tagging.url = .../tagging), which send no app_key.
 *
 * Operator data from seed.json: "redeem_codes" {code: [reward items]} and "share_rewards" {"<type>:<type_id>":
 * [reward items]} (type 0 topic, 1 collection); a reward item is {"id","name","icon","value"} (KTRewardItem).
 * A code is spent once per player; a reward message is claimed once per player. A logged-in sharer's reward message
 * goes into their message box (MessageEndpoints).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class ServicesEndpoints implements Endpoints {

	/** reward messages: msg_id -> their reward items */
	private static final HashMap<String, JSONArray> rewardMessages = new HashMap<String, JSONArray>();
	/** "userId:code" spent, "userId:msgId" claimed */
	private static final HashSet<String> spent = new HashSet<String>();
	/** what the analytics server got (each: the "headers" JSON and its records), in order */
	public static final List<JSONObject> analyticsRecords = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** what the tagging server got: each submitted action with "device_id" and "account_id" added, in order */
	public static final List<JSONObject> taggingActions = Collections.synchronizedList(new ArrayList<JSONObject>());
	private static final HashMap<String, String> taggingDevices = new HashMap<String, String>();
	private static final HashMap<String, String> taggingAccounts = new HashMap<String, String>();

	/** Puts a reward message (claimable by every player once) and gives its msg_id. For the message box too. */
	public static synchronized String addRewardMessage(JSONArray contents) {
		String msgId = String.valueOf(SdkServer.store().nextId("message"));
		rewardMessages.put(msgId, contents);
		return msgId;
	}

	/** True once the player claimed the reward message. */
	public static synchronized boolean isClaimed(long userId, String msgId) {
		return spent.contains(userId + ":" + msgId);
	}

	public void register(Routes routes) {
		routes.add("game/redeem/check", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				return contents(redeemItems(request.require("redeem_code")));
			}
		});
		routes.add("game/redeem/usage", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String code = request.require("redeem_code");
				JSONArray items = redeemItems(code);
				synchronized (ServicesEndpoints.class) {
					if (!spent.add(request.userId() + ":" + code))
						throw new ApiError(150302, "code already used");
				}
				JSONObject data = contents(items);
				data.put("time", request.paramLong("time", 0));
				return data;
			}
		});
		routes.add("game/share/shared", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject data = new JSONObject();
				data.put("game_id", SdkServer.store().seed().optJSONObject("baseinfo").optInt("game_id"));
				JSONObject rewards = SdkServer.store().seed().optJSONObject("share_rewards");
				JSONArray items = rewards == null ? null
						: rewards.optJSONArray(request.paramInt("type", 0) + ":" + request.require("type_id"));
				data.put("has_reward", items == null ? 0 : 1);
				if (items != null) {
					JSONObject reward = contents(items);
					reward.put("msg_id", addRewardMessage(items));
					if (request.user != null)
						MessageEndpoints.sendReward(request.userId(), reward.getString("msg_id"), items);
					data.put("reward", reward);
				}
				return data;
			}
		});
		routes.add("game/rewards/request", true, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				String msgId = request.require("msg_id");
				synchronized (ServicesEndpoints.class) {
					JSONArray items = rewardMessages.get(msgId);
					if (items == null)
						throw new ApiError(150303, "no such reward");
					if (!spent.add(request.userId() + ":" + msgId))
						throw new ApiError(150304, "reward already claimed");
					return contents(items);
				}
			}
		});
		routes.add("uma/1/app/record", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				JSONObject batch = new JSONObject();
				batch.put("app_id", request.require("app_id"));
				batch.put("headers", new JSONObject(request.require("headers")));
				batch.put("datas", new JSONArray(request.require("datas")));
				analyticsRecords.add(batch);
				return null;
			}
		});
		routes.add("tagging/1/device/init", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				checkSign(request);
				String key = request.require("app_id") + ":" + request.require("device_key");
				JSONObject data = new JSONObject();
				synchronized (ServicesEndpoints.class) {
					String deviceId = taggingDevices.get(key);
					if (deviceId == null) {
						deviceId = "d" + SdkServer.store().nextId("tagging_device");
						taggingDevices.put(key, deviceId);
					}
					data.put("device_id", deviceId);
				}
				return data;
			}
		});
		routes.add("tagging/1/account/init", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				checkSign(request);
				String deviceId = knownDevice(request);
				String key = request.paramInt("type", 0) + ":" + request.require("account_key");
				JSONObject data = new JSONObject();
				synchronized (ServicesEndpoints.class) {
					String accountId = taggingAccounts.get(key);
					if (accountId == null) {
						accountId = "a" + SdkServer.store().nextId("tagging_account");
						taggingAccounts.put(key, accountId);
					}
					data.put("account_id", accountId);
				}
				return data;
			}
		});
		routes.add("tagging/1/account/submit", false, new Handler() {
			public Object handle(ApiRequest request) throws Exception {
				checkSign(request);
				String deviceId = knownDevice(request);
				String accountId = request.require("account_id");
				synchronized (ServicesEndpoints.class) {
					if (!taggingAccounts.containsValue(accountId))
						throw new ApiError(800001, "unknown account");
				}
				JSONArray actions = new JSONArray(request.require("datas"));
				for (int i = 0; i < actions.length(); i++) {
					JSONObject action = actions.getJSONObject(i);
					action.put("device_id", deviceId);
					action.put("account_id", accountId);
					taggingActions.add(action);
				}
				return null;
			}
		});
	}

	private static JSONArray redeemItems(String code) throws ApiError {
		JSONObject codes = SdkServer.store().seed().optJSONObject("redeem_codes");
		JSONArray items = codes == null ? null : codes.optJSONArray(code);
		if (items == null)
			throw new ApiError(150301, "invalid code");
		return items;
	}

	private static JSONObject contents(JSONArray items) throws Exception {
		JSONObject data = new JSONObject();
		data.put("contents", new JSONArray(items.toString()));
		return data;
	}

	private static synchronized String knownDevice(ApiRequest request) throws ApiError {
		String deviceId = request.require("device_id");
		if (!taggingDevices.containsValue(deviceId))
			throw new ApiError(800001, "unknown device");
		return deviceId;
	}

	/** The tagging sign: md5(md5("Tagging") + "k1%3Dv1%26k2%3Dv2...") over the sorted parameters but "sign". */
	private static void checkSign(ApiRequest request) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String name : new TreeSet<String>(request.params.keySet())) {
			if (name.equals("sign"))
				continue;
			text.append(text.length() == 0 ? "" : "%26").append(name).append("%3D").append(request.params.get(name));
		}
		if (!md5(md5("Tagging") + text).equals(request.param("sign")))
			throw new ApiError(800002, "bad sign");
	}

	private static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
