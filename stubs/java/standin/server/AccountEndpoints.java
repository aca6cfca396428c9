/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the account core (com.elmetia.account.api.AccountApi):
 * register and log in by username, email, phone (+ SMS code), game user id, SNS account, or a saved account of the
 * device (secure login: pick the game you played), verify codes, password resets, profile updates. Users live in
 * the Store as UserModel's JSON; passwords, codes and mails stay here. Every login answer carries a new user_token
 * and the account's platform_login_code; "new_registered":1 when the call made the account.
 * A verify code the server "sends" is kept as an SMS would carry it: verifyCode(regionCode, phone, type).
 * Also the account's credentials: password change / first password, binding an email (verification mails kept as
 * "verify:<email>") or a phone (SMS code type 1); binding sets a password when the account has none.
 * Operator data from seed.json: "games" (the platform's games, decoys of the secure login), "terms" (terms text).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AccountEndpoints implements Endpoints {

	/**
	 * User id to the plain password; the user JSON only carries "password":1 as a flag that one is
	 * set.
	 */
	private static final HashMap<Long, String> passwords = new HashMap<Long, String>();
	/** "regioncode:phone:type" -> the code last sent */
	private static final HashMap<String, String> codes = new HashMap<String, String>();
	/** userId -> ids of the games the user played */
	private static final HashMap<Long, HashSet<String>> played = new HashMap<Long, HashSet<String>>();
	/** secure-login token -> the game ids shown, in order */
	private static final HashMap<String, List<String>> gameLists = new HashMap<String, List<String>>();
	/** the mails the server sent: "reset:<email>" */
	private static final List<String> mails = new ArrayList<String>();
	/**
	 * Shared by code generation and the shuffle of the secure-login game list.
	 */
	private static final Random random = new Random();

	/** The verify code last sent to the phone for this type (0 register, 1 bind, 2 reset), as its SMS carries it. */
	public static String verifyCode(String regionCode, String phone, int type) {
		// Locks the store object, the same monitor mails() takes, before reading the map.
		synchronized (SdkServer.store()) {
			// Key example: region "86", phone "5550100", type 0 gives "86:5550100:0"; null when
			// nothing was sent or useCode already consumed it.
			return codes.get(regionCode + ":" + phone + ":" + type);
		}
	}

	/** The ids of the games the player played (a login plays the app's game), for the profile's game strip. */
	static List<String> played(long userId) {
		HashSet<String> games = played.get(userId);
		// A copy, and an empty list for a user who never logged in here.
		return games == null ? new ArrayList<String>() : new ArrayList<String>(games);
	}

	/** The mails sent so far, e.g. "reset:someone@example.com", "verify:someone@example.com". */
	public static List<String> mails() {
		synchronized (SdkServer.store()) {
			// A snapshot copy, so later mails do not show up in the returned list.
			return new ArrayList<String>(mails);
		}
	}

	public void register(Routes routes) {
		routes.add("account/login", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String name = r.require("username");
				JSONObject user = find("username", name);
				// The name falls back to an email match; both lookups ignore case.
				if (user == null)
					user = find("email", name);
				// checkPassword throws 150201 when neither lookup found a user, before any
				// password is compared.
				return login(checkPassword(user, r.require("password")), false);
			}
		});
		routes.add("account/register", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				// create answers 150203 when the username is taken, ignoring case; the password
				// param is optional there.
				return login(create(r, "username", r.require("username")), true);
			}
		});
		routes.add("account/register/email", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = create(r, "email", r.require("email"));
				// Replaces the -1 that create sets.
				user.put("email_active", 0);
				return login(user, true);
			}
		});
		routes.add("account/login/phone", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				// The number must match exactly, the region code ignoring case.
				JSONObject user = findPhone(r.require("phone_regioncode"), r.require("phone_number"));
				return login(checkPassword(user, r.require("password")), false);
			}
		});
		routes.add("account/register/phone", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String region = r.require("phone_regioncode");
				String phone = r.require("phone_number");
				// The type-0 code is checked and consumed before the lookup, so a known number
				// with a wrong code fails too; a known number with the right code just logs in
				// with new_registered 0.
				useCode(region, phone, 0, r.require("code"));
				JSONObject user = findPhone(region, phone);
				if (user != null)
					return login(user, false);
				// create looks up the number alone, so a number held under another region code
				// answers 150203 here.
				user = create(r, "phone_number", phone);
				user.put("phone_regioncode", region);
				return login(user, true);
			}
		});
		routes.add("account/code/send", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String region = r.require("phone_regioncode");
				String phone = r.require("phone_number");
				int type = r.paramInt("type", 0);
				// Only the reset type (2) requires the number to be registered already.
				if (type == 2 && findPhone(region, phone) == null)
					throw new ApiError(150206, "This phone number is not registered.");
				// 100000 + nextInt(900000) spans 100000 to 999999, always six digits; a new send
				// overwrites the earlier code for the same key.
				codes.put(region + ":" + phone + ":" + type, String.valueOf(100000 + random.nextInt(900000)));
				return null;
			}
		});
		routes.add("account/password/reset/phone", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String region = r.require("phone_regioncode");
				String phone = r.require("phone_number");
				String password = r.require("password");
				// Consuming the code before the lookup means a failed lookup still spends it.
				useCode(region, phone, 2, r.require("code"));
				JSONObject user = findPhone(region, phone);
				if (user == null)
					throw new ApiError(150206, "This phone number is not registered.");
				passwords.put(user.getLong("user_id"), password);
				user.put("password", 1);
				// Ends the account's existing sessions, since the old password no longer holds.
				SdkServer.store().revokeTokens(user.getLong("user_id"));
				return null;
			}
		});
		routes.add("account/password/reset", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String email = r.require("email");
				if (find("email", email) == null)
					throw new ApiError(150207, "No account uses this email.");
				// Only records the mail; no password changes on this route.
				mails.add("reset:" + email);
				return null;
			}
		});
		routes.add("account/login/game", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String gameUserId = r.require("login_user_id");
				JSONObject user = find("login_user_id", gameUserId);
				// A game user id seen for the first time makes a new account and answers
				// new_registered 1.
				return user != null ? login(user, false) : login(create(r, "login_user_id", gameUserId), true);
			}
		});
		routes.add("account/login/sns", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = findSns(r.require("sns_type"), r.require("sns_user_id"));
				// Unlike account/register/sns, an unknown SNS account is created here without
				// error and without a nickname.
				return user != null ? login(user, false) : login(createSns(r), true);
			}
		});
		routes.add("account/register/sns", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				if (findSns(r.require("sns_type"), r.require("sns_user_id")) != null)
					throw new ApiError(150203, "This account is already registered.");
				JSONObject user = createSns(r);
				nickname(user, r.param("nickname"));
				return login(user, true);
			}
		});
		routes.add("account/sns/bind", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String type = r.require("sns_type");
				JSONObject other = findSns(type, r.require("sns_user_id"));
				// Compared by reference, so only a different user object holding this SNS id is
				// refused.
				if (other != null && other != r.user)
					throw new ApiError(150208, "This SNS account is bound to another player.");
				// Overwrites any earlier id the caller had for this SNS type.
				r.user.getJSONObject("sns_list").put(type, r.param("sns_user_id"));
				// Answers a fresh login, so the client gets a new token.
				return login(r.user, false);
			}
		});
		routes.add("account/platform/games", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = find("platform_login_code", r.require("platform_login_code"));
				if (user == null)
					throw new ApiError(150109, "This account no longer exists.");
				// A seed without "games" gives null and an empty list with a token.
				JSONArray catalogue = SdkServer.store().seed().optJSONArray("games");
				ArrayList<JSONObject> shown = new ArrayList<JSONObject>();
				for (int i = 0; catalogue != null && i < catalogue.length(); i++)
					shown.add(catalogue.getJSONObject(i));
				// The shuffle sets the order that the index in account/login/platform refers to.
				Collections.shuffle(shown, random);
				JSONArray games = new JSONArray();
				List<String> ids = new ArrayList<String>();
				for (JSONObject game : shown) {
					games.put(game);
					ids.add(game.optString("game_id"));
				}
				String token = UUID.randomUUID().toString();
				// Example: ids ["g1","g2","g3"] stored under the token; index 1 later means "g2".
				gameLists.put(token, ids);
				return new JSONObject().put("games", games).put("token", token);
			}
		});
		routes.add("account/login/platform", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = find("platform_login_code", r.require("platform_login_code"));
				if (user == null)
					throw new ApiError(150109, "This account no longer exists.");
				// remove makes the token single-use: a wrong pick spends it and the list must be
				// fetched again.
				List<String> ids = gameLists.remove(r.require("token"));
				int index = r.paramInt("index", -1);
				HashSet<String> games = played.get(user.getLong("user_id"));
				// Passes only for a live token, an index inside the list, and a game this account
				// has in its played set.
				if (ids == null || index < 0 || index >= ids.size() || games == null || !games.contains(ids.get(index)))
					throw new ApiError(150110, "That is not a game you played.");
				return login(user, false);
			}
		});
		routes.add("account/profile/update", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject user = r.user;
				nickname(user, r.param("nickname"));
				for (String key : new String[] { "city", "birthday" }) {
					if (r.param(key) != null)
						user.put(key, r.param(key));
				}
				// Without a gender param the stored gender is written back unchanged.
				user.put("gender", r.paramInt("gender", user.optInt("gender")));
				Upload avatar = r.file("avatar");
				if (avatar != null)
					user.put("head_url", SdkServer.store().saveFile(avatar.bytes, ".jpg"));
				// A copy, so the answer does not share the stored user object.
				return new JSONObject(user.toString());
			}
		});
		routes.add("account/password/change", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				// Throws 150202 on a mismatch, leaving the old password in place; tokens are not
				// revoked here.
				checkPassword(r.user, r.require("old_password"));
				passwords.put(r.userId(), r.require("new_password"));
				return null;
			}
		});
		routes.add("account/password/set", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				// Only accounts whose password flag is unset may set a first password; others use
				// account/password/change.
				if (r.user.optInt("password") > 0)
					throw new ApiError(150204, "This account has a password.");
				passwords.put(r.userId(), r.require("password"));
				// put returns the same user object, so the flag is stored before the copy is
				// taken.
				return new JSONObject(r.user.put("password", 1).toString());
			}
		});
		// binding an email or a phone: result -1 used by another account, 1 free, 2 free and a password must be set too
		routes.add("account/email/check", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				return new JSONObject().put("result", bindResult(find("email", r.require("email")), r.user));
			}
		});
		routes.add("account/email/bind", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String email = r.require("email");
				// Same check as account/email/check, repeated because the state may differ between
				// the two calls.
				int result = bindResult(find("email", email), r.user);
				if (result < 0)
					throw new ApiError(150209, "This email is used by another account.");
				if (result == 2)
					passwords.put(r.userId(), r.require("password"));
				// Re-binding the current email, in any case, keeps its email_active value; a new
				// address resets it to 0.
				if (!email.equalsIgnoreCase(r.user.optString("email")))
					r.user.put("email", email).put("email_active", 0);
				r.user.put("password", 1);
				// Each bind records a verification mail, even for an unchanged address.
				mails.add("verify:" + email);
				return new JSONObject().put("result", 1);
			}
		});
		routes.add("account/email/verify", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				// Only the caller's own stored email can be verified again.
				if (!r.require("email").equalsIgnoreCase(r.user.optString("email")))
					throw new ApiError(150207, "No account uses this email.");
				mails.add("verify:" + r.user.optString("email"));
				return new JSONObject().put("result", 1);
			}
		});
		routes.add("account/phone/check", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				JSONObject other = findPhone(r.require("phone_regioncode"), r.require("phone_number"));
				return new JSONObject().put("result", bindResult(other, r.user));
			}
		});
		routes.add("account/phone/bind", true, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				String region = r.require("phone_regioncode"), phone = r.require("phone_number");
				int result = bindResult(findPhone(region, phone), r.user);
				if (result < 0)
					throw new ApiError(150210, "This phone number is used by another account.");
				// The check against holders runs before the code is consumed, so a refused number
				// keeps its code.
				useCode(region, phone, 1, r.require("code"));
				if (result == 2)
					passwords.put(r.userId(), r.require("password"));
				// The password flag is set here even when result was 1, where it already was.
				r.user.put("phone_number", phone).put("phone_regioncode", region).put("password", 1);
				return new JSONObject().put("result", 1);
			}
		});
		routes.add("account/terms", false, new Handler() {
			public Object handle(ApiRequest r) throws Exception {
				return new JSONObject().put("text", SdkServer.store().seed().optString("terms"));
			}
		});
	}

	/** -1: another account holds it; 1: free (or the caller's); 2: free, and the caller has no password yet */
	private static int bindResult(JSONObject holder, JSONObject caller) {
		// Example: holder null, caller with "password":1 gives 1; without it gives 2; a holder
		// that is another object gives -1.
		return holder != null && holder != caller ? -1 : caller.optInt("password") > 0 ? 1 : 2;
	}

	private static JSONObject find(String key, String value) {
		// Linear scan returning the first match; optString gives "" for a missing key, so an empty
		// value matches the first user lacking that key.
		for (JSONObject user : SdkServer.store().users()) {
			if (value.equalsIgnoreCase(user.optString(key)))
				return user;
		}
		return null;
	}

	private static JSONObject findPhone(String region, String phone) {
		for (JSONObject user : SdkServer.store().users()) {
			if (phone.equals(user.optString("phone_number")) && region.equalsIgnoreCase(user.optString("phone_regioncode")))
				return user;
		}
		return null;
	}

	private static JSONObject findSns(String type, String snsUserId) {
		for (JSONObject user : SdkServer.store().users()) {
			JSONObject list = user.optJSONObject("sns_list");
			// The id must match exactly; a user without this SNS type yields "" and does not match
			// a non-empty id.
			if (list != null && snsUserId.equals(list.optString(type)))
				return user;
		}
		return null;
	}

	private static JSONObject checkPassword(JSONObject user, String password) throws ApiError {
		if (user == null)
			throw new ApiError(150201, "This account does not exist.");
		// An account with no stored password gets null here and always fails with 150202, as SNS
		// and game accounts do unless they set one.
		if (!password.equals(passwords.get(user.optLong("user_id"))))
			throw new ApiError(150202, "Wrong password.");
		return user;
	}

	private static void useCode(String region, String phone, int type, String code) throws ApiError {
		if (!code.equals(codes.get(region + ":" + phone + ":" + type)))
			throw new ApiError(150205, "Wrong verification code.");
		// Removed only after a match, so a wrong try leaves the code usable.
		codes.remove(region + ":" + phone + ":" + type);
	}

	private static void nickname(JSONObject user, String nickname) throws Exception {
		// Blank or missing nicknames are ignored; a set one is stored trimmed and clears
		// require_nickname.
		if (nickname != null && nickname.trim().length() > 0)
			user.put("nickname", nickname.trim()).put("require_nickname", 0);
	}

	/** A new account keyed by key=value (taken: 150203), with the request's password if any. */
	private static JSONObject create(ApiRequest r, String key, String value) throws Exception {
		// A null key, as createSns passes, skips the uniqueness check.
		if (key != null && find(key, value) != null)
			throw new ApiError(150203, "This account is already registered.");
		JSONObject user = SdkServer.store().addUser(new JSONObject());
		long id = user.getLong("user_id");
		if (key != null)
			user.put(key, value);
		// Example: id 7 gives nickname "Player7" and a platform_login_code of "plc7" followed by 8
		// characters of a random UUID.
		user.put("nickname", "Player" + id).put("require_nickname", 1).put("gender", 0)
				.put("email_active", -1).put("head_url", "").put("sns_list", new JSONObject())
				.put("platform_login_code", "plc" + id + UUID.randomUUID().toString().substring(0, 8));
		String password = r.param("password");
		if (password != null) {
			passwords.put(id, password);
			user.put("password", 1);
		}
		return user;
	}

	private static JSONObject createSns(ApiRequest r) throws Exception {
		JSONObject user = create(r, null, null);
		// sns_list maps SNS type to the user's id on that SNS.
		user.getJSONObject("sns_list").put(r.param("sns_type"), r.param("sns_user_id"));
		return user;
	}

	/** The login answer: the user with a new token; the account has now played the app's game. */
	private static JSONObject login(JSONObject user, boolean created) throws Exception {
		long id = user.getLong("user_id");
		if (!played.containsKey(id))
			played.put(id, new HashSet<String>());
		// getJSONObject throws when the seed has no "baseinfo"; the set keeps each game id once.
		played.get(id).add(SdkServer.store().seed().getJSONObject("baseinfo").optString("game_id"));
		// Works on a copy, so user_token and new_registered are never stored in the user.
		JSONObject answer = new JSONObject(user.toString());
		answer.put("user_token", SdkServer.store().issueToken(id)).put("new_registered", created ? 1 : 0);
		return answer;
	}
}
