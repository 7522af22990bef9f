/*
 * Holds a per-install identifier and the last logged-in member ID. It turns that ID into a token
 * that is salted with the current time, letter-substituted, Base64-encoded and URL-encoded.
 */
package com.alteza.en_app.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class PapyUserData {
	private static final String TAG = PapyUserData.class.getSimpleName();
	//*****************************************************************************************
	//uuid…アプリごとにユニークな文字列。日時＋乱数
	//latest_user_id…最後にログインした会員ID。ログインなしの場合は0のまま
	//*****************************************************************************************

	private String papy_uuid = "";
	private String latest_user_id = "0";
	
	public void setUUID(String s){
		papy_uuid=s;
	}
	public String getUUID(){
		return papy_uuid;
	}

	public void setLatestUserID(String s){
		latest_user_id=s;
	}
	public String getLatestUserID(){
		// An empty ID, as stored when the record is first created, reads as "0".
		if(latest_user_id.length()<1){
			return "0";
		}
		return latest_user_id;
	}

	public String getUserIDHashURL_Enc() {
		String ret="";
		// The ID must parse as a decimal integer. A value of 0 or less yields an empty token.
		int uid = Integer.parseInt(getLatestUserID());
		
		//userid無しは返さない
		if(uid<1){
			return ret;
		}
		
		long l = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(l);

		int i_h = cal.get((Calendar.HOUR_OF_DAY));
		int i_m = cal.get((Calendar.MINUTE));
		
		String m_s = String.format("%02d%02d",i_h,i_m );

		String m_ms = String.valueOf(cal.get((Calendar.MILLISECOND)));

		// Milliseconds are padded on the right to three digits: 7 becomes "700" and 45 becomes
		// "450".
		if(m_ms.length()>3){
			m_ms = m_ms.substring(0,3);
		}else if(m_ms.length()==2){
			m_ms += "0";
		}else if(m_ms.length()==1){
			m_ms += "00";
		}

		// Example: milliseconds "450", ID 123 at 09:05 give "4501230905", which the digit mapping
		// turns into "tcfpgmfkfc". Base64.DEFAULT appends a line break, which URL encoding turns
		// into %0A.
		ret=m_ms+uid+m_s;
		//encode
		ret=replace_int_abc(ret);
		ret = Base64.encodeToString( ret.getBytes(), Base64.DEFAULT);

		try {
			ret=URLEncoder.encode(ret, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ret="";
		}

		return ret;
	}
	/**
	 * Maps each digit to a fixed letter. No mapped letter is a digit, so a later replacement never
	 * rewrites an earlier one.
	 */
	private String replace_int_abc(String s){

		String ret = s;
		ret = ret.replaceAll("0","f");
		ret = ret.replaceAll("1","p");
		ret = ret.replaceAll("2","g");
		ret = ret.replaceAll("3","m");
		ret = ret.replaceAll("4","t");
		ret = ret.replaceAll("5","c");
		ret = ret.replaceAll("6","u");
		ret = ret.replaceAll("7","b");
		ret = ret.replaceAll("8","a");
		ret = ret.replaceAll("9","k");

		return ret;
	}

}
