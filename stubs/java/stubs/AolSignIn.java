// Stand-in for the AOL/AIM sign-in service (OpenAuth clientLogin): it keeps the AIM accounts that tests add and opens a session for the right password.
package stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class AolSignIn implements Servers.Site {
	private static final Map<String, String> sPasswords = new LinkedHashMap<String, String>();

	/** Adds an AIM account (screen name and plain password) that can sign in. */
	public static synchronized void addAccount(String screenName, String password) {
		sPasswords.put(screenName.toLowerCase(), password);
	}

	/** Signs in screen name s with pwd: a new session, or a refusal for an unknown name or a wrong password. */
	@Override
	public void handle(Servers.Request request) throws IOException {
		if (!request.path.equals("/auth/clientLogin")) {
			request.send(404, "text/plain", "no such page");
			return;
		}
		try {
			request.send(200, "application/json", new JSONObject().put("response", answer(request.param("s"), request.param("pwd"))).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized JSONObject answer(String screenName, String password) throws JSONException {
		String kept = screenName == null ? null : sPasswords.get(screenName.toLowerCase());
		if (kept == null || !kept.equals(password))
			return new JSONObject().put("statusCode", 401).put("statusText", "Incorrect screen name or password");
		JSONObject session = new JSONObject().put("sessionKey", token()).put("authToken", token())
				.put("hostTime", System.currentTimeMillis() / 1000);
		return new JSONObject().put("statusCode", 200).put("statusText", "OK").put("data", session);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
