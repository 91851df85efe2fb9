// The replacement servers of stubs/, each registered under the hosts it serves.
package stubs;

final class Sites {
	private Sites() {
	}

	static void registerAll() {
		PlayApi play = new PlayApi();
		Servers.host(PlayApi.DEFAULT_HOST, play);
		Servers.host("api.music-service.example", play);
		Servers.host("api.qa.music-service.example", play);
		Servers.host("api.screenname.aol.com", new AolSignIn());
		RdioSite.register();
		FeedSites.register();
		InfoSites.register();
		for (String host : ShoutcastSite.HOSTS) Servers.host(host, new ShoutcastSite());
	}
}
