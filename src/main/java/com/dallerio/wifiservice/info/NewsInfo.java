/*
 * Parses one message from JSON and precomputes its date text and hour-minute text from makeTime
 * with Utils. isOk becomes true only if msgIdx, msgTitle and makeTime are all present and
 * convertible. isShowDate starts false and is only set from outside.
 */
package com.dallerio.wifiservice.info;

import org.json.JSONObject;

import com.dallerio.wifiservice.Utils;

/**
 * 一条消息: 序号、标题、时间。
 */
public class NewsInfo {
	public boolean isOk = false;

	private String msgIdx = "";
	private String msgTitle = "";
	private long makeTime = 0;
	private String date = "";
	private String time = "";
	private boolean isShowDate = false;

	public NewsInfo(JSONObject jObj) {
		try {
			msgIdx = jObj.getString("msgIdx");
			msgTitle = jObj.getString("msgTitle");
			makeTime = jObj.getLong("makeTime");
			date = Utils.getTodayYesterDayYear(makeTime);
			time = Utils.getHMStringFromLong(makeTime);
			// Any failure above skips this line, leaving isOk false with the fields read so far
			// kept. For example msgIdx can be filled while msgTitle stays empty.
			isOk = true;
		} catch (Exception e) {
		}
	}

	public String getMsgIdx() { return msgIdx; }
	public String getMsgTitle() { return msgTitle; }
	public long getMakeTime() { return makeTime; }
	public String getDate() { return date; }
	public String getTime() { return time; }
	public boolean isShowDate() { return isShowDate; }
	public void setShowDate(boolean bShowDate) { isShowDate = bShowDate; }
}
