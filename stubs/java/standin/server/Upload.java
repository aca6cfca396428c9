/*
 * Part of the stand-in for the SDK's own server (see SdkServer): a file sent in a multipart request.
 */
package standin.server;

public class Upload {
	public final String name;
	public final String fileName;
	public final String contentType;
	public final byte[] bytes;

	public Upload(String name, String fileName, String contentType, byte[] bytes) {
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		this.bytes = bytes;
	}

	/** the file name's extension with its dot (".jpg"), or ".bin" */
	public String extension() {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot >= 0 ? fileName.substring(dot) : ".bin";
	}
}
