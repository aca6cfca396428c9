/*
 * Part of the stand-in for the SDK's own server (see SdkServer). One class per area implements this and adds
 * its paths; SdkServer.areas() lists the classes, one line each.
 */
package standin.server;

public interface Endpoints {
	void register(Routes routes);
}
