/*
 * Part of the stand-in for the SDK's own server (see SdkServer): a failure answered as {"code":N,"msg":"..."}.
 */
package standin.server;

public class ApiError extends Exception {
	public final int code;

	public ApiError(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
