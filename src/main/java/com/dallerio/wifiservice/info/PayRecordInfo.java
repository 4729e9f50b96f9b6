/*
 * Parses one income or expense entry; isOk is true only when both date and price were read from
 * the JSON.
 */
package com.dallerio.wifiservice.info;

import org.json.JSONObject;

/**
 * 一条收入或支出记录。
 */
public class PayRecordInfo {
	public boolean isOk = false;

	private long date = 0;
	private double price = 0;

	public PayRecordInfo(JSONObject jObj) {
		try {
			date = jObj.getLong("date");
			price = jObj.getDouble("price");
			isOk = true;
		} catch (Exception e) {
		}
	}

	public long getDate() { return date; }
	public double getPrice() { return price; }
}
