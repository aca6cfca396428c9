/*
 * Data object for the remote Bmob record that BmobUtil fetches by id, with one getter and setter
 * per field. BmobUtil reads it to set ad frequencies and percentages and to decide whether and how
 * to show an in-app promotion.
 */
package com.obnenor.bmobutil;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class ReStickman extends BmobObject {

	private String game_name;
	/**
	 * Both percentages stay strings and reach native resetGameInfo unparsed.
	 */
	private String banner_percent;
	private String fullpage_percent;
	/**
	 * Ad and comment turns, like opentimes_showbanner, go to native resetGameInfo as plain ints.
	 */
	private int fullpage_turn;
	private int comment_turn;
	/**
	 * Must be true for BmobUtil to consider the promotion at all.
	 */
	private boolean inapp_show;
	/**
	 * Forwarded as the enable flag of showadLayer.
	 */
	private boolean inapp_touchenable;
	/**
	 * Only the cover matching the device language is used; its URL becomes the image source.
	 */
	private BmobFile inapp_cover_cn;
	private BmobFile inapp_cover_en;
	/**
	 * Checked as a package name against installed apps.
	 */
	private String inapp_appid;
	/**
	 * Sent to showadLayer as its imagename argument.
	 */
	private String inapp_scheme;
	private int opentimes_showbanner;

	public String getGame_name() {
		return game_name;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public String getBanner_percent() {
		return banner_percent;
	}

	public void setBanner_percent(String banner_percent) {
		this.banner_percent = banner_percent;
	}

	public String getFullpage_percent() {
		return fullpage_percent;
	}

	public void setFullpage_percent(String fullpage_percent) {
		this.fullpage_percent = fullpage_percent;
	}

	public int getFullpage_turn() {
		return fullpage_turn;
	}

	public void setFullpage_turn(int fullpage_turn) {
		this.fullpage_turn = fullpage_turn;
	}

	public int getComment_turn() {
		return comment_turn;
	}

	public void setComment_turn(int comment_turn) {
		this.comment_turn = comment_turn;
	}

	public boolean isInapp_show() {
		return inapp_show;
	}

	public void setInapp_show(boolean inapp_show) {
		this.inapp_show = inapp_show;
	}

	public boolean isInapp_touchenable() {
		return inapp_touchenable;
	}

	public void setInapp_touchenable(boolean inapp_touchenable) {
		this.inapp_touchenable = inapp_touchenable;
	}

	public BmobFile getInapp_cover_cn() {
		return inapp_cover_cn;
	}

	public void setInapp_cover_cn(BmobFile inapp_cover_cn) {
		this.inapp_cover_cn = inapp_cover_cn;
	}

	public BmobFile getInapp_cover_en() {
		return inapp_cover_en;
	}

	public void setInapp_cover_en(BmobFile inapp_cover_en) {
		this.inapp_cover_en = inapp_cover_en;
	}

	public String getInapp_appid() {
		return inapp_appid;
	}

	public void setInapp_appid(String inapp_appid) {
		this.inapp_appid = inapp_appid;
	}

	public String getInapp_scheme() {
		return inapp_scheme;
	}

	public void setInapp_scheme(String inapp_scheme) {
		this.inapp_scheme = inapp_scheme;
	}

	public int getOpentimes_showbanner() {
		return opentimes_showbanner;
	}

	public void setOpentimes_showbanner(int opentimes_showbanner) {
		this.opentimes_showbanner = opentimes_showbanner;
	}
}
