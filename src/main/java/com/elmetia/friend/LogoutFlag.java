/*
 * Holds one public static flag shared across the whole process.
 */
package com.elmetia.friend;

/**
 * 用户正在主动退出登录（账号设置页“退出”时置位）
 */
public class LogoutFlag {
	public static boolean isLoggingOut;
}
