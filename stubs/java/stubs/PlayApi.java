// Stand-in for the app's own backend (the Play API), with stand-in Facebook/Twitter sign-in pages: its state lives in memory.
package stubs;

import com.garrobex.mobile.core.crypto.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's API paths over HTTP with JSON built from static in-memory users, sessions,
 * accounts, shares, alerts and pictures. reset empties that state, and the public static methods
 * let tests fill and inspect it. handle serves the config file, stored images and sign-in pages
 * itself. It passes every other path to answer, which routes it under the class lock and wraps the
 * result or an error in the response envelope. The Facebook and Twitter sign-in pages come from
 * this host, not those networks: they ask only for an account id a test registered, with no
 * password, and redirect straight to the callback.
 */
public final class PlayApi implements Servers.Site {
	static final String DEFAULT_HOST = "api.tunes-service.example";
	private static final String CONFIG = "src/main/assets/android_play_config_v2.json";
	private static final String[] NETWORKS = { "fb", "facebook", "tw", "twitter", "aol", "aol" };
	private static final String[] SETTINGS = { "emailNotifications", "emailOnFollow", "emailListSubscribe",
			"statusBarNotifications", "statusBarNotifyOnFollow", "statusBarNotifyOnLike", "statusBarNotifyOnComment",
			"statusBarNotifyOnTag", "private_profile", "hide_location" };
	private static final String[] FEED_DATA = { "artist", "song_name", "album", "user_comment", "release_date", "genre",
			"label", "song_url", "rdio_id", "itunes_url", "station_name", "station_id", "bitrate", "mimetype", "server_urls" };

	private static int sNext;
	private static long sClock;
	private static final Map<String, User> sUsers = new LinkedHashMap<String, User>();
	private static final Map<String, User> sSessions = new LinkedHashMap<String, User>();
	private static final Map<String, Account> sAccounts = new LinkedHashMap<String, Account>();
	private static final Map<String, Account> sCodes = new LinkedHashMap<String, Account>();
	private static final List<Item> sItems = new ArrayList<Item>();
	private static final List<Alert> sAlerts = new ArrayList<Alert>();
	private static final Map<String, byte[]> sImages = new LinkedHashMap<String, byte[]>();
	private static final List<String> sResets = new ArrayList<String>();

	/** Anything with a creation time in seconds; no two share one, so paging by time skips nothing. */
	private static class Timed {
		final long time = tick();
	}

	private static final class User {
		final String id = "u" + (++sNext);
		String username, password, firstname, lastname, email, birthday = "", timezone = "", image = "", network = "";
		long lastLogin;
		int plays;
		final Set<User> following = new LinkedHashSet<User>(), requests = new LinkedHashSet<User>(), blocked = new LinkedHashSet<User>();
		final Map<String, String> settings = new LinkedHashMap<String, String>(), devices = new LinkedHashMap<String, String>();
	}

	/** A Facebook, Twitter or AOL account, the Play user it belongs to (or null) and its friends' account ids. */
	private static final class Account {
		String network, id, name, token = token();
		User user;
		final List<String> friends = new ArrayList<String>(), posts = new ArrayList<String>();
	}

	private static final class Item extends Timed {
		final String id = "f" + (++sNext);
		User user;
		String type;
		final Map<String, String> data = new LinkedHashMap<String, String>();
		final List<Entry> likes = new ArrayList<Entry>(), comments = new ArrayList<Entry>();
	}

	/** A like (no text) or a comment. */
	private static final class Entry extends Timed {
		User user;
		String text;
	}

	private static final class Alert extends Timed {
		final String id = "a" + (++sNext);
		User to, from;
		String type;
		Item item;
	}

	/** An API error: the ErrorData code and message the app is sent. */
	private static final class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One call: its parameters, file parts and the host it was made to. */
	private static final class Call {
		final Map<String, String> p;
		final Map<String, byte[]> files;
		final String host;

		Call(Map<String, String> p, Map<String, byte[]> files, String host) {
			this.p = p;
			this.files = files;
			this.host = host;
		}

		String s(String key) {
			String value = p.get(key);
			return value == null ? "" : value;
		}

		long number(String key) {
			try {
				return Long.parseLong(s(key));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	// ---- what tests call ----

	/** Forgets every user, session, account, share, alert and picture. */
	public static synchronized void reset() {
		sUsers.clear();
		sSessions.clear();
		sAccounts.clear();
		sCodes.clear();
		sItems.clear();
		sAlerts.clear();
		sImages.clear();
		sResets.clear();
	}

	/** Adds a Play user with a plain password (kept as the app sends it, SHA1) and returns the user's id. */
	public static synchronized String addUser(String username, String password, String firstname, String lastname, String email) {
		try {
			return newUser(username, Crypto.SHA1(password), firstname, lastname, email, "").id;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds (or refills) a Facebook ("fb"), Twitter ("tw") or AOL ("aol") account with its friends' account ids. */
	public static synchronized void addNetworkAccount(String network, String accountId, String name, String... friendIds) {
		Account account = account(network, accountId, name);
		Collections.addAll(account.friends, friendIds);
	}

	/** Makes a network account belong to a Play user, as connecting it in the app does. */
	public static synchronized void linkNetworkAccount(String network, String accountId, String username) {
		link(byName(username), sAccounts.get(network + ":" + accountId));
	}

	/**
	 * The URL the stand-in sign-in page at authUrl (getAuthUrl's url) leads to when the account signs in: the
	 * callback with a fresh code, or the refusal URL for an unknown account. Tests hand it to the WebViewClient.
	 */
	public static synchronized String signIn(String authUrl, String accountId) {
		String base = authUrl.substring(0, authUrl.indexOf("/authorize"));
		String network = base.substring(base.lastIndexOf('/') + 1);
		Account account = sAccounts.get(network + ":" + accountId);
		if (account == null) return base + "/denied";
		String code = token();
		sCodes.put(code, account);
		return base + "/done?" + (network.equals("tw") ? "oauth_token=" + account.token + "&oauth_verifier=" : "code=") + code;
	}

	/** Runs an endpoint as the named user (e.g. a friend who shares or follows) and returns the JSON answer. */
	public static synchronized String as(String username, String path, String... keyValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		String session = token();
		sSessions.put(session, byName(username));
		params.put("user_auth_hash", session);
		return answer(path, params, new LinkedHashMap<String, byte[]>(), DEFAULT_HOST);
	}

	/** What was posted to a network account (shares cross-posted to it, invites). */
	public static synchronized List<String> networkPosts(String network, String accountId) {
		return new ArrayList<String>(sAccounts.get(network + ":" + accountId).posts);
	}

	/** The push registration ids of the user's devices. */
	public static synchronized Collection<String> devices(String username) {
		return new ArrayList<String>(byName(username).devices.values());
	}

	/** The e-mail addresses a password reset was sent to. */
	public static synchronized List<String> passwordResets() {
		return new ArrayList<String>(sResets);
	}

	// ---- HTTP ----

	@Override
	public void handle(Servers.Request request) throws IOException {
		String host = request.exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		if (request.path.equals("/android_play_config_v2.json")) {
			request.send(200, "application/json", Files.readAllBytes(Paths.get(CONFIG)));
		} else if (request.path.startsWith("/images/")) {
			byte[] image = image(request.path.substring(8));
			if (image == null) request.send(404, "text/plain", "no such image");
			else request.send(200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
		} else if (request.path.startsWith("/stand-in/")) {
			standIn(request, "https://" + host + request.path);
		} else {
			request.send(200, "application/json", answer(request.path, request.params, request.files, host));
		}
	}

	private static synchronized byte[] image(String name) {
		return sImages.get(name);
	}

	/** The stand-in sign-in page: asks for an account id, then leads to the callback (see signIn). */
	private static void standIn(Servers.Request request, String url) throws IOException {
		if (url.endsWith("/authorize") && request.param("account") == null) {
			request.send(200, "text/html", "<form>Account id: <input name=\"account\"><input type=\"submit\" value=\"Sign in\"></form>");
		} else if (url.endsWith("/authorize")) {
			request.exchange.getResponseHeaders().set("Location", signIn(url, request.param("account")));
			request.send(302, "text/html", "");
		} else {
			request.send(200, "text/html", url.endsWith("/done") ? "Signed in." : "Sign-in refused.");
		}
	}

	/** Answers one API call: {"response":{"status":"ok","data":{...}}}, or the error in the form JSONHandler reads. */
	static synchronized String answer(String path, Map<String, String> params, Map<String, byte[]> files, String host) {
		try {
			JSONObject response;
			try {
				response = new JSONObject().put("status", "ok").put("data", route(path, new Call(params, files, host)));
			} catch (ApiError e) {
				response = error(e.code, e.getMessage());
			} catch (JSONException e) {
				response = error(4000, "Invalid parameter: " + e.getMessage());
			}
			return new JSONObject().put("response", response).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject error(int code, String message) throws JSONException {
		JSONObject error = new JSONObject().put("code", code).put("severity", 1).put("msg", message);
		return new JSONObject(error.toString()).put("status", "fail").put("data", new JSONObject().put("error", error));
	}

	private static JSONObject route(String path, Call c) throws JSONException {
		switch (path) {
		case "/users/login": return login(c);
		case "/users/logout": return logout(c);
		case "/users/register": return register(c);
		case "/users/edit": return edit(c);
		case "/users/validateUsername": return validateUsername(c);
		case "/users/getUserProfile": return getUserProfile(c);
		case "/users/incrementPlayCount": return incrementPlayCount(c);
		case "/users/follow": return follow(c);
		case "/users/followBatch": return followBatch(c);
		case "/users/unfollow": return unfollow(c);
		case "/users/getFollowedList": return getFollowedList(c);
		case "/users/getFollowerList": return getFollowerList(c);
		case "/users/search": return search(c);
		case "/users/resetPassword": return resetPassword(c);
		case "/users/getSettings": return getSettings(c);
		case "/users/updateSettings": return updateSettings(c);
		case "/users/registerDevice": return registerDevice(c);
		case "/users/getBlockList": return getBlockList(c);
		case "/users/block": return block(c);
		case "/users/unblock": return unblock(c);
		case "/users/approveFollowRequest": return approveFollowRequest(c);
		case "/users/rejectFollowRequest": return rejectFollowRequest(c);
		case "/users/loginWithNetwork": return loginWithNetwork(c);
		case "/feed/getFeed": return getFeed(c);
		case "/feed/getFeedItem": return getFeedItem(c);
		case "/feed/getComments": return getComments(c);
		case "/feed/getLikes": return getLikes(c);
		case "/feed/toggleLike": return toggleLike(c);
		case "/feed/postComment": return postComment(c);
		case "/feed/postFeedItem": return postFeedItem(c);
		case "/alerts/getAlerts": return getAlerts(c);
		case "/networks/getAuthUrl": return getAuthUrl(c);
		case "/networks/authReturn": return authReturn(c);
		case "/networks/findFriends": return findFriends(c);
		case "/networks/disconnect": return disconnect(c);
		case "/networks/share": return share(c);
		default: throw fail(1000, "Unknown command " + path);
		}
	}

	// ---- users ----

	private static JSONObject login(Call c) throws JSONException {
		User user = byName(c.s("login_name"));
		if (user == null) user = byEmail(c.s("login_name"));
		if (user == null || !user.password.equals(c.s("password"))) throw fail(2005, "Wrong username or password");
		user.timezone = c.s("timezone");
		return signedIn(user, false);
	}

	private static JSONObject logout(Call c) throws JSONException {
		User me = session(c, true);
		if (c.s("global").equals("true")) sSessions.values().removeIf(user -> user == me);
		else sSessions.remove(c.s("user_auth_hash"));
		return new JSONObject().put("success", true);
	}

	private static JSONObject register(Call c) throws JSONException {
		if (c.s("email").isEmpty()) throw fail(3000, "Please enter your e-mail address");
		if (byEmail(c.s("email")) != null) throw fail(3001, "That e-mail address is already registered");
		checkUsername(c.s("username"), null);
		if (c.s("password").isEmpty()) throw fail(3004, "Please choose a password");
		User user = newUser(c.s("username"), c.s("password"), c.s("firstname"), c.s("lastname"), c.s("email"), "");
		user.birthday = c.s("birthday");
		picture(c, user, "image");
		return signedIn(user, false);
	}

	private static JSONObject edit(Call c) throws JSONException {
		User me = session(c, true);
		User owner = byEmail(c.s("email"));
		if (owner != null && owner != me) throw fail(3001, "That e-mail address is already registered");
		if (!c.s("username").isEmpty()) checkUsername(c.s("username"), me);
		if (!c.s("email").isEmpty()) me.email = c.s("email");
		if (!c.s("username").isEmpty()) me.username = c.s("username");
		if (!c.s("password").isEmpty()) me.password = c.s("password");
		if (!c.s("firstname").isEmpty()) me.firstname = c.s("firstname");
		if (!c.s("lastname").isEmpty()) me.lastname = c.s("lastname");
		picture(c, me, "image");
		return new JSONObject().put("user_data", user(me, me));
	}

	private static JSONObject validateUsername(Call c) throws JSONException {
		checkUsername(c.s("username"), session(c, false));
		return new JSONObject().put("success", true);
	}

	private static JSONObject getUserProfile(Call c) throws JSONException {
		User me = session(c, true);
		return new JSONObject().put("user_data", user(me, other(c, "user_id")));
	}

	private static JSONObject incrementPlayCount(Call c) throws JSONException {
		User me = session(c, true);
		me.plays++;
		return new JSONObject().put("user_data", user(me, me));
	}

	private static JSONObject follow(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_to_follow");
		if (user == me) throw fail(6012, "You can't follow yourself");
		if (user.blocked.contains(me)) throw fail(6008, "You are blocked by " + user.username);
		if (me.blocked.contains(user)) throw fail(6007, "You have blocked " + user.username);
		if (me.following.contains(user)) throw fail(6004, "You already follow " + user.username);
		if (user.requests.contains(me)) throw fail(6006, "You already asked to follow " + user.username);
		return new JSONObject().put("follow_status", follow(me, user));
	}

	private static JSONObject followBatch(Call c) throws JSONException {
		User me = session(c, true);
		for (String id : c.s("users_to_follow").split(",")) {
			User user = sUsers.get(id.trim());
			if (user != null && user != me && !user.blocked.contains(me) && !me.blocked.contains(user)
					&& !me.following.contains(user) && !user.requests.contains(me))
				follow(me, user);
		}
		return new JSONObject().put("user_data", user(me, me));
	}

	private static JSONObject unfollow(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_to_unfollow");
		if (!me.following.remove(user) && !user.requests.remove(me)) throw fail(6005, "You don't follow " + user.username);
		return new JSONObject().put("unfollow_status", "success");
	}

	private static JSONObject getFollowedList(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_id");
		List<User> list = canView(me, user) ? new ArrayList<User>(user.following) : new ArrayList<User>();
		return new JSONObject().put("followed_list", users(me, slice(list, c)));
	}

	private static JSONObject getFollowerList(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_id");
		List<User> list = canView(me, user) ? followers(user) : new ArrayList<User>();
		return new JSONObject().put("follower_list", users(me, slice(list, c)));
	}

	private static JSONObject search(Call c) throws JSONException {
		User me = session(c, true);
		String query = c.s("query").toLowerCase();
		List<User> found = new ArrayList<User>();
		for (User user : sUsers.values())
			if (user != me && (user.username + " " + user.firstname + " " + user.lastname).toLowerCase().contains(query)) found.add(user);
		List<User> page = slice(found, c);
		return new JSONObject().put("total_count", found.size()).put("this_page_count", page.size()).put("data", users(me, page));
	}

	private static JSONObject resetPassword(Call c) throws JSONException {
		User user = byName(c.s("query"));
		if (user == null) user = byEmail(c.s("query"));
		if (user == null) throw fail(6000, "No user with that username or e-mail address");
		sResets.add(user.email);
		return new JSONObject().put("success", true);
	}

	private static JSONObject getSettings(Call c) throws JSONException {
		return new JSONObject().put("value", new JSONObject(session(c, true).settings));
	}

	private static JSONObject updateSettings(Call c) throws JSONException {
		User me = session(c, true);
		JSONArray settings = new JSONArray(c.s("settings"));
		for (int i = 0; i < settings.length(); i++)
			me.settings.put(settings.getJSONObject(i).getString("key"), settings.getJSONObject(i).getString("value"));
		return new JSONObject().put("status", "success");
	}

	private static JSONObject registerDevice(Call c) throws JSONException {
		session(c, true).devices.put(c.s("device_id"), c.s("c2dm_registration_id"));
		return new JSONObject().put("c2dm_sender_id", "push@tunes-service.example");
	}

	private static JSONObject getBlockList(Call c) throws JSONException {
		User me = session(c, true);
		return new JSONObject().put("blocked_list", users(me, me.blocked));
	}

	private static JSONObject block(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_to_block");
		if (user == me) throw fail(6011, "You can't block yourself");
		if (!me.blocked.add(user)) throw fail(6007, "You have already blocked " + user.username);
		me.following.remove(user);
		user.following.remove(me);
		me.requests.remove(user);
		user.requests.remove(me);
		alert(me, "blocked_user", user, null);
		return new JSONObject().put("block_status", "success");
	}

	private static JSONObject unblock(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_to_unblock");
		if (!me.blocked.remove(user)) throw fail(6009, user.username + " is not blocked");
		return new JSONObject().put("unblock_status", "success");
	}

	private static JSONObject approveFollowRequest(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_id");
		if (!me.requests.remove(user)) throw fail(6010, user.username + " has not asked to follow you");
		user.following.add(me);
		alert(user, "your_request_approved", me, null);
		alert(me, "you_approved_request", user, null);
		return new JSONObject().put("approval_status", "success");
	}

	private static JSONObject rejectFollowRequest(Call c) throws JSONException {
		User me = session(c, true), user = other(c, "user_id");
		if (!me.requests.remove(user)) throw fail(6010, user.username + " has not asked to follow you");
		return new JSONObject().put("approval_status", "REJECTED");
	}

	/** Facebook or AOL sign-in; a new account needs a username (5004 none given, 5003 taken). */
	private static JSONObject loginWithNetwork(Call c) throws JSONException {
		String network = c.s("network");
		Account account = sCodes.get(c.s("auth_code"));
		// The AOL sign-in service is not asked: its session names the AOL account the app signed in with.
		if (account == null && network.equals("aol") && !c.s("username").isEmpty()) {
			account = account("aol", c.s("username"), c.s("username"));
			sCodes.put(c.s("auth_code"), account);
		}
		if (account == null || !account.network.equals(network)) throw fail(authError(network), "The sign-in was not accepted");
		User me = session(c, false);
		if (account.user == null && me != null) link(me, account);
		return signInWith(account, c.s("username"));
	}

	// ---- feed ----

	private static JSONObject getFeed(Call c) throws JSONException {
		User me = session(c, true);
		User owner = c.s("filter_user_id").isEmpty() ? null : other(c, "filter_user_id");
		List<Item> items = new ArrayList<Item>();
		for (Item item : sItems)
			if (owner == null ? item.user == me || me.following.contains(item.user) : item.user == owner && canView(me, owner))
				items.add(item);
		JSONArray feed = new JSONArray();
		for (Item item : page(items, c)) feed.put(item(me, item, true));
		return new JSONObject().put("feed", feed);
	}

	private static JSONObject getFeedItem(Call c) throws JSONException {
		User me = session(c, true);
		return new JSONObject().put("feed_item", item(me, item(c, me), true));
	}

	private static JSONObject getComments(Call c) throws JSONException {
		User me = session(c, true);
		return new JSONObject().put("comments", entries(me, page(item(c, me).comments, c)));
	}

	private static JSONObject getLikes(Call c) throws JSONException {
		User me = session(c, true);
		return new JSONObject().put("likes", entries(me, page(item(c, me).likes, c)));
	}

	private static JSONObject toggleLike(Call c) throws JSONException {
		User me = session(c, true);
		Item item = item(c, me);
		if (!item.likes.removeIf(like -> like.user == me)) {
			item.likes.add(entry(me, null));
			alert(item.user, item.type.equals("station") ? "station_like" : "like", me, item);
		}
		return new JSONObject().put("feed_item", item(me, item, false));
	}

	private static JSONObject postComment(Call c) throws JSONException {
		User me = session(c, true);
		Item item = item(c, me);
		if (c.s("comment").trim().isEmpty()) throw fail(3000, "Please write a comment");
		item.comments.add(entry(me, c.s("comment")));
		alert(item.user, item.type.equals("station") ? "station_comment" : "comment", me, item);
		return new JSONObject().put("feed_item", item(me, item, true));
	}

	/** A share of a song ("checkin") or station, with art from the file part "image.jpeg" or image_url. */
	private static JSONObject postFeedItem(Call c) throws JSONException {
		User me = session(c, true);
		if (!c.s("feed_type").equals("checkin") && !c.s("feed_type").equals("station"))
			throw fail(4000, "Unknown feed_type " + c.s("feed_type"));
		for (String network : new String[] { "fb", "tw" })
			if (c.s("post_" + network).equals("1") && linked(me, network) == null)
				throw fail(authError(network), "Connect your " + (network.equals("fb") ? "Facebook" : "Twitter") + " account first");
		Item item = new Item();
		item.user = me;
		item.type = c.s("feed_type");
		for (String key : FEED_DATA)
			if (!c.s(key).isEmpty()) item.data.put(key, c.s(key));
		item.data.put("image", c.files.containsKey("image.jpeg") ? store(c, c.files.get("image.jpeg")) : c.s("image_url"));
		sItems.add(item);
		String what = item.type.equals("station") ? c.s("station_name") : c.s("song_name") + " - " + c.s("artist");
		for (String network : new String[] { "fb", "tw" })
			if (c.s("post_" + network).equals("1")) linked(me, network).posts.add((c.s("user_comment") + " " + what).trim());
		return new JSONObject().put("feed_item", item(me, item, true));
	}

	private static JSONObject getAlerts(Call c) throws JSONException {
		User me = session(c, true);
		List<Alert> mine = new ArrayList<Alert>();
		for (Alert alert : sAlerts)
			if (alert.to == me) mine.add(alert);
		JSONArray alerts = new JSONArray();
		for (Alert alert : page(mine, c)) {
			JSONObject data = new JSONObject().put("user", user(me, alert.from));
			if (alert.item != null) data.put("feed_item", new JSONObject().put("id", alert.item.id).put("feed_data", new JSONObject(alert.item.data)));
			alerts.put(new JSONObject().put("id", alert.id).put("alert_type", alert.type).put("timestamp", alert.time).put("data", data));
		}
		return new JSONObject().put("alerts", alerts);
	}

	// ---- networks ----

	/** The stand-in sign-in page of this host for "fb" or "tw"; its callback URLs are the intercepts. */
	private static JSONObject getAuthUrl(Call c) throws JSONException {
		String network = c.s("network");
		if (!network.equals("fb") && !network.equals("tw")) throw fail(4000, "Unknown network " + network);
		String base = "https://" + c.host + "/stand-in/" + network;
		return new JSONObject().put("url", base + "/authorize").put("xauth", false).put("intercept", base + "/done")
				.put("error_intercept", base + "/denied");
	}

	/** Connects the signed-in user's account; signed out, signs in with it (a new account is made for a new one). */
	private static JSONObject authReturn(Call c) throws JSONException {
		String network = c.s("network");
		Account account = sCodes.get(c.s("auth_code"));
		if (account == null || !account.network.equals(network)) throw fail(authError(network), "The sign-in was not accepted");
		User me = session(c, false);
		if (me == null) return signInWith(account, suggestUsername(account.name));
		if (account.user != null && account.user != me) throw fail(authError(network), "This account belongs to another user");
		link(me, account);
		return new JSONObject().put("oauth_token", account.token).put("user_auth_hash", c.s("user_auth_hash")).put("user_data", user(me, me));
	}

	private static JSONObject findFriends(Call c) throws JSONException {
		User me = session(c, true);
		Account mine = connected(me, c.s("network"));
		List<User> friends = new ArrayList<User>();
		for (Account account : sAccounts.values())
			if (account.network.equals(mine.network) && account.user != null && account.user != me
					&& (mine.friends.contains(account.id) || account.friends.contains(mine.id)))
				friends.add(account.user);
		return new JSONObject().put("users", users(me, friends));
	}

	private static JSONObject disconnect(Call c) throws JSONException {
		User me = session(c, true);
		Account account = linked(me, c.s("network"));
		if (account == null) throw fail(5000, "No " + c.s("network") + " account is connected");
		account.user = null;
		return new JSONObject().put("success", true).put("user", user(me, me));
	}

	private static JSONObject share(Call c) throws JSONException {
		connected(session(c, true), c.s("network")).posts.add(c.s("message"));
		return new JSONObject().put("success", true);
	}

	// ---- shared ----

	/** The user object every reader of the app takes, as seen by me. */
	private static JSONObject user(User me, User u) throws JSONException {
		JSONObject o = new JSONObject().put("id", u.id).put("username", u.username).put("firstname", u.firstname)
				.put("lastname", u.lastname).put("email", u == me ? u.email : "").put("birthday", u == me ? u.birthday : "")
				.put("timezone", u.timezone).put("image", u.image).put("enabled", true).put("last_login", u.lastLogin)
				.put("_is_network_login", u.network.isEmpty() ? 0 : 1).put("login_network", u.network)
				.put("_i_am_following", me.following.contains(u)).put("_user_is_blocked", me.blocked.contains(u))
				.put("_i_am_blocked", u.blocked.contains(me)).put("_i_can_view_profile", canView(me, u))
				.put("_profile_is_private", isPrivate(u)).put("_pending_request_to_follow_me", me.requests.contains(u))
				.put("_i_have_pending_request_to_follow_this_user", u.requests.contains(me));
		JSONObject social = new JSONObject();
		for (int i = 0; i < NETWORKS.length; i += 2) {
			Account account = linked(u, NETWORKS[i]);
			o.put(NETWORKS[i + 1] + "_connected", account == null ? 0 : 1);
			if (account != null) social.put(NETWORKS[i], new JSONObject().put("user_id", account.id).put("token", u == me ? account.token : ""));
		}
		int shares = 0;
		for (Item item : sItems)
			if (item.user == u) shares++;
		return o.put("social", social).put("stats", new JSONObject().put("play_count", u.plays).put("share_count", shares)
				.put("follower_count", followers(u).size()).put("following_count", u.following.size()));
	}

	private static JSONArray users(User me, Collection<User> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (User user : list) array.put(user(me, user));
		return array;
	}

	private static JSONObject item(User me, Item item, boolean withComments) throws JSONException {
		JSONObject o = new JSONObject().put("id", item.id).put("feed_type", item.type).put("user_id", item.user.id)
				.put("timestamp", item.time).put("_real_comments_count", item.comments.size())
				.put("_real_likes_count", item.likes.size()).put("_i_like_this", item.likes.stream().anyMatch(like -> like.user == me))
				.put("user", user(me, item.user)).put("feed_data", new JSONObject(item.data));
		return withComments ? o.put("comments", entries(me, item.comments)) : o;
	}

	/** Likes or comments; a like has no "comment". */
	private static JSONArray entries(User me, List<Entry> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Entry entry : list)
			array.put(new JSONObject().put("user", user(me, entry.user)).put("comment", entry.text).put("timestamp", entry.time));
		return array;
	}

	/** The newest entries (up to limit) after since_timestamp and before before_timestamp, newest first. */
	private static <T extends Timed> List<T> page(List<T> all, Call c) {
		long since = c.number("since_timestamp"), before = c.number("before_timestamp"), limit = c.number("limit");
		List<T> page = new ArrayList<T>();
		for (int i = all.size() - 1; i >= 0 && (limit <= 0 || page.size() < limit); i--)
			if (all.get(i).time > since && (before <= 0 || all.get(i).time < before)) page.add(all.get(i));
		return page;
	}

	/** Page number page (from 1) of limit entries; all of them without a limit. */
	private static <T> List<T> slice(List<T> all, Call c) {
		int limit = (int) c.number("limit"), from = Math.min(all.size(), limit * (int) Math.max(c.number("page") - 1, 0));
		return limit <= 0 ? all : all.subList(from, Math.min(all.size(), from + limit));
	}

	/** The caller's user; a missing session is 2001 (2004 when unknown) where one is required, else null. */
	private static User session(Call c, boolean required) {
		User user = sSessions.get(c.s("user_auth_hash"));
		if (user == null && required && c.s("user_auth_hash").isEmpty()) throw fail(2001, "Please sign in");
		if (user == null && required) throw fail(2004, "Your session has expired");
		return user;
	}

	private static User other(Call c, String key) {
		User user = sUsers.get(c.s(key));
		if (user == null) throw fail(6000, "No such user");
		return user;
	}

	/** The feed item named by feed_id, if me may see it. */
	private static Item item(Call c, User me) {
		for (Item item : sItems)
			if (item.id.equals(c.s("feed_id"))) {
				if (!canView(me, item.user)) throw fail(7001, "This share is private");
				return item;
			}
		throw fail(7000, "This share no longer exists");
	}

	private static boolean canView(User me, User user) {
		return user == me || !user.blocked.contains(me) && (!isPrivate(user) || me.following.contains(user));
	}

	private static boolean isPrivate(User user) {
		return "1".equals(user.settings.get("private_profile"));
	}

	private static List<User> followers(User user) {
		List<User> followers = new ArrayList<User>();
		for (User other : sUsers.values())
			if (other.following.contains(user)) followers.add(other);
		return followers;
	}

	/** Follows user, or asks to when the profile is private: "success" or "pending". */
	private static String follow(User me, User user) {
		if (isPrivate(user)) {
			user.requests.add(me);
			alert(user, "received_request", me, null);
			alert(me, "sent_request", user, null);
			return "pending";
		}
		me.following.add(user);
		alert(user, "being_followed", me, null);
		alert(me, "followed_user", user, null);
		return "success";
	}

	private static void alert(User to, String type, User from, Item item) {
		if (to == from) return;
		Alert alert = new Alert();
		alert.to = to;
		alert.type = type;
		alert.from = from;
		alert.item = item;
		sAlerts.add(alert);
	}

	private static Entry entry(User user, String text) {
		Entry entry = new Entry();
		entry.user = user;
		entry.text = text;
		return entry;
	}

	private static User newUser(String username, String password, String firstname, String lastname, String email, String network) {
		User user = new User();
		user.username = username;
		user.password = password;
		user.firstname = firstname;
		user.lastname = lastname;
		user.email = email;
		user.network = network;
		for (String key : SETTINGS) user.settings.put(key, key.equals("private_profile") || key.equals("hide_location") ? "0" : "1");
		sUsers.put(user.id, user);
		return user;
	}

	private static JSONObject signedIn(User user, boolean isNew) throws JSONException {
		String session = token();
		sSessions.put(session, user);
		user.lastLogin = System.currentTimeMillis() / 1000;
		return new JSONObject().put("user_auth_hash", session).put("user_data", user(user, user).put("_is_new_network_registration", isNew));
	}

	/** Signs in the account's user, or makes one named username for an account that has none. */
	private static JSONObject signInWith(Account account, String username) throws JSONException {
		if (account.user != null) return signedIn(account.user, false).put("oauth_token", account.token);
		ApiError bad = usernameProblem(username, null);
		if (bad != null) throw fail(bad.code == 3003 ? 5003 : 5004, bad.getMessage());
		String[] names = (account.name + " ").split(" ", 2);
		link(newUser(username, "", names[0], names[1].trim(), "", account.network), account);
		return signedIn(account.user, true).put("oauth_token", account.token);
	}

	private static void checkUsername(String username, User self) {
		ApiError bad = usernameProblem(username, self);
		if (bad != null) throw bad;
	}

	private static ApiError usernameProblem(String username, User self) {
		if (username.isEmpty()) return fail(3000, "Please choose a username");
		if (username.length() > 30) return fail(3005, "A username has at most 30 characters");
		if (!username.matches("\\w{3,}")) return fail(3002, "A username has at least 3 letters, digits or underscores");
		User owner = byName(username);
		return owner != null && owner != self ? fail(3003, "The username " + username + " is taken") : null;
	}

	/** A free username made from a network account's name. */
	private static String suggestUsername(String name) {
		String base = name.replaceAll("\\W", "");
		base = base.length() < 3 ? base + "user" : base.substring(0, Math.min(20, base.length()));
		String username = base;
		for (int i = 2; usernameProblem(username, null) != null; i++) username = base + i;
		return username;
	}

	private static User byName(String username) {
		for (User user : sUsers.values())
			if (user.username.equalsIgnoreCase(username)) return user;
		return null;
	}

	private static User byEmail(String email) {
		for (User user : sUsers.values())
			if (!email.isEmpty() && email.equalsIgnoreCase(user.email)) return user;
		return null;
	}

	private static Account account(String network, String id, String name) {
		Account account = sAccounts.get(network + ":" + id);
		if (account == null) {
			account = new Account();
			account.network = network;
			account.id = id;
			account.name = name;
			sAccounts.put(network + ":" + id, account);
		}
		return account;
	}

	private static Account linked(User user, String network) {
		for (Account account : sAccounts.values())
			if (account.user == user && account.network.equals(network)) return account;
		return null;
	}

	/** The user's account on network, or the network's auth error (9050/9051) when none is connected. */
	private static Account connected(User user, String network) {
		Account account = linked(user, network);
		if (account == null) throw fail(authError(network), "Connect your " + (network.equals("fb") ? "Facebook" : "Twitter") + " account first");
		return account;
	}

	/** Gives account to user, in place of any other account of user on the same network. */
	private static void link(User user, Account account) {
		Account old = linked(user, account.network);
		if (old != null) old.user = null;
		account.user = user;
	}

	private static int authError(String network) {
		return network.equals("fb") ? 9050 : network.equals("tw") ? 9051 : 2005;
	}

	/** Keeps a picture and returns its URL on this host. */
	private static String store(Call c, byte[] picture) {
		String name = "p" + (++sNext);
		sImages.put(name, picture);
		return "https://" + c.host + "/images/" + name;
	}

	private static void picture(Call c, User user, String part) {
		if (c.files.containsKey(part)) user.image = store(c, c.files.get(part));
	}

	private static ApiError fail(int code, String message) {
		return new ApiError(code, message);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static synchronized long tick() {
		return sClock = Math.max(System.currentTimeMillis() / 1000, sClock + 1);
	}
}
