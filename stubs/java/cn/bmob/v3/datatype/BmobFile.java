/*
 * Stand-in for Bmob's BmobFile: a file kept in Bmob's storage, known by its URL.
 */
package cn.bmob.v3.datatype;

public class BmobFile {

	private final String url;

	public BmobFile(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
