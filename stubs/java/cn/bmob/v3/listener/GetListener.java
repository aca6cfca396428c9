/*
 * Stand-in for Bmob's GetListener: the answer to BmobQuery.getObject.
 */
package cn.bmob.v3.listener;

public abstract class GetListener<T> {

	public abstract void onSuccess(T object);

	public abstract void onFailure(int code, String msg);
}
