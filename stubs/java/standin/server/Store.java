/*
 * Part of the stand-in for the SDK's own server (see SdkServer): what the server keeps, in memory. Shared by
 * all areas: ids, users and their tokens, uploaded files, and the operator's seed data
 * (stubs/resources/server/seed.json). Each area keeps its own other data in its Endpoints class.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Store {

	static class StoredFile {
		final String contentType;
		final byte[] bytes;

		StoredFile(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private final String baseUrl;
	private final JSONObject seed;
	private final HashMap<String, Long> counters = new HashMap<String, Long>();
	private final LinkedHashMap<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	private final HashMap<String, Long> tokens = new HashMap<String, Long>();
	private final HashSet<String> revoked = new HashSet<String>();
	private final HashMap<String, StoredFile> files = new HashMap<String, StoredFile>();

	Store(String baseUrl) {
		this.baseUrl = baseUrl;
		this.seed = loadSeed();
		JSONObject images = seed.optJSONObject("images");
		if (images != null) {
			Iterator<String> names = images.keys();
			while (names.hasNext()) {
				String name = names.next();
				int color = (int) Long.parseLong(images.optString(name).replace("#", ""), 16);
				files.put(name, new StoredFile("image/png", solidPng(64, 64, color)));
			}
		}
		JSONArray seedUsers = seed.optJSONArray("users");
		if (seedUsers != null) {
			for (int i = 0; i < seedUsers.length(); i++)
				addUser(seedUsers.optJSONObject(i));
		}
	}

	private static JSONObject loadSeed() {
		try {
			InputStream in = Store.class.getResourceAsStream("/server/seed.json");
			if (in == null)
				return new JSONObject();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
				out.write(b, 0, n);
			in.close();
			return new JSONObject(new String(out.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("bad seed file server/seed.json", e);
		}
	}

	/** the operator data (seed.json) */
	public JSONObject seed() {
		return seed;
	}

	/** "http://127.0.0.1:18380/" */
	public String baseUrl() {
		return baseUrl;
	}

	/** 1, 2, 3... per kind ("user", "topic"...) */
	public long nextId(String kind) {
		Long last = counters.get(kind);
		long next = (last == null ? 0 : last) + 1;
		counters.put(kind, next);
		return next;
	}

	/** Keeps a user (JSON as UserModel reads it); gives it a "user_id" when it has none. */
	public JSONObject addUser(JSONObject user) {
		try {
			long id = user.optLong("user_id");
			if (id == 0) {
				id = nextId("user");
				user.put("user_id", id);
			} else if (counters.get("user") == null || counters.get("user") < id) {
				counters.put("user", id);
			}
			users.put(id, user);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return user;
	}

	public JSONObject user(long userId) {
		return users.get(userId);
	}

	public List<JSONObject> users() {
		return new ArrayList<JSONObject>(users.values());
	}

	/** A new token for the user (a login); older tokens of the user stay valid. */
	public String issueToken(long userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	public void revokeToken(String token) {
		if (tokens.remove(token) != null)
			revoked.add(token);
	}

	/** Ends all the user's sessions (e.g. a password reset): their tokens answer 150104 from now on. */
	public void revokeTokens(long userId) {
		for (String token : new ArrayList<String>(tokens.keySet())) {
			if (tokens.get(token) == userId)
				revokeToken(token);
		}
	}

	/** True for a token that was valid and has been revoked (expired session, 150104). */
	public boolean isRevoked(String token) {
		return token != null && revoked.contains(token);
	}

	/** @return the user of the token, or null */
	public JSONObject userForToken(String token) {
		Long id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	/** Keeps the bytes and gives the absolute URL they are served at (/files/...). */
	public String saveFile(byte[] bytes, String extension) {
		String name = "f" + nextId("file") + "_" + UUID.randomUUID().toString().substring(0, 8) + extension;
		files.put(name, new StoredFile(contentType(extension), bytes));
		return baseUrl + "files/" + name;
	}

	StoredFile file(String name) {
		return files.get(name);
	}

	static String contentType(String extension) {
		String ext = extension.toLowerCase();
		if (ext.endsWith("png"))
			return "image/png";
		if (ext.endsWith("jpg") || ext.endsWith("jpeg"))
			return "image/jpeg";
		if (ext.endsWith("gif"))
			return "image/gif";
		if (ext.endsWith("amr"))
			return "audio/amr";
		if (ext.endsWith("mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}

	/** A w x h PNG of one colour (ARGB), for the seed's placeholder images. */
	static byte[] solidPng(int w, int h, int argb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write((argb >> 16) & 0xFF);
					raw.write((argb >> 8) & 0xFF);
					raw.write(argb & 0xFF);
					raw.write((argb >>> 24) & 0xFF);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished())
				z.write(buf, 0, deflater.deflate(buf));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(new byte[] { 8, 6, 0, 0, 0 });
			chunk(png, "IHDR", ihdr.toByteArray());
			chunk(png, "IDAT", z.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		writeInt(out, data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}
}
