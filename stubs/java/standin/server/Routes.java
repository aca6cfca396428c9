/*
 * Part of the stand-in for the SDK's own server (see SdkServer): the API paths and their handlers.
 */
package standin.server;

import java.util.HashMap;

public class Routes {

	static class Route {
		final boolean needsLogin;
		final Handler handler;

		Route(boolean needsLogin, Handler handler) {
			this.needsLogin = needsLogin;
			this.handler = handler;
		}
	}

	private final HashMap<String, Route> routes = new HashMap<String, Route>();

	/**
	 * @param path the API path without the version segment, e.g. "game/general/baseinfo"
	 * @param needsLogin true: the request must carry a valid user_token (else 150101)
	 */
	public void add(String path, boolean needsLogin, Handler handler) {
		if (routes.containsKey(path))
			throw new IllegalStateException("path registered twice: " + path);
		routes.put(path, new Route(needsLogin, handler));
	}

	Route get(String path) {
		return routes.get(path);
	}
}
