/*
 * A plain value holder for a country or region. The four-argument constructor sets every field,
 * and the empty constructor leaves all fields null.
 */
package com.elmetia.model;

/**
 * 国家/地区：地区码（如 "CN"）与电话区号（如 "86"）
 */
public class CountryInfo {
	public String id;
	/** 地区码，接口参数 phone_regioncode 使用它 **/
	public String regionCode;
	/** 电话区号，仅用于显示 **/
	public String dialCode;
	public String name;

	public CountryInfo() {
	}

	public CountryInfo(String id, String regionCode, String dialCode, String name) {
		this.id = id;
		this.regionCode = regionCode;
		this.dialCode = dialCode;
		this.name = name;
	}
}
