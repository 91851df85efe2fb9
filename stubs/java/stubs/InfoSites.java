// Stand-in for the install-tracking event logger that the referrer receiver reports to: it keeps every event it gets.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InfoSites implements Servers.Site {
	static final String EVENT_HOST = "eventlogger.getjar.com";
	private static final List<Map<String, String>> sEvents = new ArrayList<Map<String, String>>();

	static void register() {
		Servers.host(EVENT_HOST, new InfoSites());
	}

	/** The query parameters of each event reported so far, oldest first. */
	public static synchronized List<Map<String, String>> events() {
		return new ArrayList<Map<String, String>>(sEvents);
	}

	@Override
	public void handle(Servers.Request request) throws IOException {
		if (!request.path.equals("/backchannel/event")) {
			request.send(404, "text/plain", "no such page");
			return;
		}
		synchronized (InfoSites.class) {
			sEvents.add(new LinkedHashMap<String, String>(request.params));
		}
		request.send(200, "text/plain", "OK");
	}
}
