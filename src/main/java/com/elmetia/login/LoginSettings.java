/*
 * A plain holder of the options for one login flow: display switches, mode numbers, the listener,
 * the dialog, and the pages the flow starts from and returns to. It has no logic of its own.
 */
package com.elmetia.login;

import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.page.PageController;

/**
 * 一次登录流程的设置，随参数 "login_settings" 在登录各页面间传递
 */
public class LoginSettings {
	/** 登录对话框是否显示关闭按钮 **/
	public boolean closeable = true;
	/** 登录页是否显示返回按钮 **/
	public boolean backEnabled;
	public boolean registerMode;
	/** 由游戏经公开接口发起 **/
	public boolean fromApi;
	public boolean forceLogin;
	public int skin;
	/** 1 对话框 **/
	public int displayMode;
	/** 0 默认，1 嵌入在其它页面中 **/
	public int loginMode;
	public KTLoginListener listener;
	public LoginDialog dialog;
	/** 登录完成后回退到的页面 **/
	public PageController rootPage;
	/** 登录流程的第一个页面 **/
	public PageController targetPage;
	/** 发起登录的页面或流程 **/
	public Object sourceController;
	public String pageKey;
}
