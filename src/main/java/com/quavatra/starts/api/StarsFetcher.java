/*
 * Fetches a zodiac forecast for one sign and one period over HTTP and turns it into a
 * period-specific model or a status string. Every public method except getDateKey checks
 * connectivity first and returns "-2" when offline. All but getNextWeekStars pass the sign name
 * and a period code to fetchStars, which builds a per-sign, per-period text file URL, parses its
 * JSON and fills the matching model. getNextWeekStars requests its own URL, requires a resultcode
 * of "200", stores the raw text in ResultCache under a day-stamped key and maps it with fastjson.
 * Calls use execute, so they block the calling thread.
 */
package com.quavatra.starts.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.util.XDns;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.starts.cache.ResultCache;
import com.quavatra.starts.model.MonthStars;
import com.quavatra.starts.model.NextWeekStars;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.starts.model.TomorrowStars;
import com.quavatra.starts.model.WeekStars;
import com.quavatra.starts.model.YearStars;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StarsFetcher {
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private static String baseUrl = "https://files.example/star/";
	
	/**
	 * Formats the current date as year, month and day joined by underscores; used as a cache key
	 * prefix so entries are kept apart per calendar day.
	 */
	public static String getDateKey() {
		return new SimpleDateFormat("yyyy_MM_dd").format(new Date());
	}
	
	// Returns a stars model, "-1" on failure or "-2" without network.
	public static Object getMonthStars(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(key, 3);
		}
		return "-2";
	}
	
	public static Object getNextWeekStars(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// The URL is the base plus the key, followed by query-style parameters naming the
				// next-week type and the extra argument.
				String url = baseUrl + key + "&type=nextweek&key=" + baiyangzuo;
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				// Short timeouts and no connection retry make a slow or failing host give up
				// quickly; name lookup goes through XDns built with 1500.
				builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
				builder.writeTimeout(3000, TimeUnit.MILLISECONDS);
				builder.readTimeout(3000, TimeUnit.MILLISECONDS);
				builder.dns(new XDns(1500));
				builder.retryOnConnectionFailure(false);
				OkHttpClient okHttpClient = builder.build();
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.get();
				requestBuilder.url(url);
				Request request = requestBuilder.build();
				Response response = okHttpClient.newCall(request).execute();
				int code = response.code();
				// Success needs both HTTP 200 and a resultcode equal to the string "200"; a
				// numeric 200 in the JSON is an Integer and would not match.
				if (code == 200) {
					String result = response.body().string();
					JSONObject json = new JSONObject(result);
					if (json.has("resultcode")) {
						Object resultcode = json.get("resultcode");
						if ("200".equals(resultcode)) {
							// The raw response is cached before mapping, keyed by today's date
							// key, the sign key and "_nextweek", so each day and sign get their
							// own entry.
							ResultCache.put(context, getDateKey() + key + "_nextweek", result);
							return JSON.parseObject(result, NextWeekStars.class);
						}
					}
				}
				return "-1";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			return "-2";
		}
		return "-1";
	}
	
	/**
	 * Maps period codes 0 to 4 to the file-name parts today, tomorrow, week, month and year; any
	 * other code gives null.
	 */
	private static String getPeriodName(int period) {
		switch(period) {
		case 0:
			return "today";
		case 1:
			return "tomorrow";
		case 2:
			return "week";
		case 3:
			return "month";
		case 4:
			return "year";
		}
		return null;
	}
	
	/**
	 * Matches only on the leading sign name; unknown names fall back to aries, and a null name
	 * throws on startsWith.
	 */
	private static String getZodiacKey(String zodiac) {
		String key = "aries";
		if (zodiac.startsWith("白羊")) {
			key = "aries";
		}else if(zodiac.startsWith("金牛")){
			key = "taurus";
		}else if(zodiac.startsWith("双子")){
			key = "gemini";
		}else if(zodiac.startsWith("巨蟹")){
			key = "cancer";
		}else if(zodiac.startsWith("狮子")){
			key = "leo";
		}else if(zodiac.startsWith("处女")){
			key = "virgo";
		}else if(zodiac.startsWith("天秤")){
			key = "libra";
		}else if(zodiac.startsWith("天蝎")){
			key = "scorpio";
		}else if(zodiac.startsWith("射手")){
			key = "sagittarius";
		}else if(zodiac.startsWith("摩羯")){
			key = "capricorn";
		}else if(zodiac.startsWith("水瓶")){
			key = "aquarius";
		}else if(zodiac.startsWith("双鱼")){
			key = "pisces";
		}else {
			key = "aries";
		}
		return key;
	}
	
	public static Object fetchStars(String zodiac, int period) {
		String key = getZodiacKey(zodiac);
		String time = getPeriodName(period);
		
		// For example, a name starting with 双子 and period 2 gives the base URL followed by
		// gemini_week.txt.
		String url = baseUrl + key + "_" + time + ".txt";
		
		try {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
			builder.writeTimeout(3000, TimeUnit.MILLISECONDS);
			builder.readTimeout(5000, TimeUnit.MILLISECONDS);
			builder.dns(new XDns(1500));
			builder.retryOnConnectionFailure(false);
			OkHttpClient client = builder.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.get();
			requestBuilder.url(url);
			Request request = requestBuilder.build();
			// The body is read whatever the HTTP status; a non-JSON reply fails in the JSONObject
			// constructor and returns "-1".
			String result = client.newCall(request).execute().body().string();
			
			/* 3.根据反回结果解析内容json数据 */
			JSONObject obj = new JSONObject(result);
			// Every field read here is required: getInt and getString throw JSONException when one
			// is absent, so a partial payload yields "-1" for every period.
			int zongheStar = obj.getInt("zongheStar");
			int commerce = obj.getInt("commerce");
			int health = obj.getInt("health");
			int jobAndStudy = obj.getInt("jobAndStudy");
			int loveStar = obj.getInt("loveStar");
			int wealth = obj.getInt("wealth");

			String healthSummary = obj.getString("healthSummary");
			String jobSummary = obj.getString("jobSummary");
			String loveSummary = obj.getString("loveSummary");
			String luckSummary = obj.getString("luckSummary");
			String releaseSummary = obj.getString("releaseSummary");
			String wealthSummary = obj.getString("wealthSummary");
			String summary = obj.getString("zongheSummary");
			String zonghe = obj.getString("summary");
			
			String luckyColor = obj.getString("luckyColor");
			String luckyNumber = obj.getString("luckyNumber");
			String luckyStar = obj.getString("luckyStar");
			if (period == 0) {
				TodayStars stars = new TodayStars();
				// Scores are multiplied by 20 and stored as text, so a zongheStar of 4 becomes
				// "80".
				stars.all = (zongheStar * 20) + "";
				stars.color = luckyColor;
				stars.health = (health * 20) + "";
				stars.love = (loveStar * 20) + "";
				stars.loveSummary = loveSummary;
				stars.money = (wealth * 20) + "";
				stars.moneySummary = wealthSummary;
				stars.summary = summary;
				stars.QFriend = luckyStar;
				stars.work = (jobAndStudy * 20) + "";
				stars.number = Integer.parseInt(luckyNumber);
				return stars;
			}else if (period == 1) {
				TomorrowStars stars = new TomorrowStars();
				stars.all = (zongheStar * 20) + "";
				stars.color = luckyColor;
				stars.health = (health * 20) + "";
				stars.love = (loveStar * 20) + "";
				stars.money = (wealth * 20) + "";
				stars.summary = summary;
				stars.loveSummary = loveSummary;
				stars.moneySummary = wealthSummary;
				stars.QFriend = luckyStar;
				stars.work = (jobAndStudy * 20) + "";
				stars.number = Integer.parseInt(luckyNumber);
				return stars;
			}else if (period == 2) {
				// Week and month models hold only the text summaries, not the numeric scores;
				// month also carries the overall summary as all.
				WeekStars stars = new WeekStars();
				stars.health = healthSummary;
				stars.love = loveSummary;
				stars.money = wealthSummary;
				stars.work = jobSummary;
				return stars;
			}else if (period == 3) {
				MonthStars stars = new MonthStars();
				stars.all = summary;
				stars.health = healthSummary;
				stars.love = loveSummary;
				stars.money = wealthSummary;
				stars.work = jobSummary;
				return stars;
			}else if (period == 4) {
				YearStars stars = new YearStars();
				// Year values are wrapped in brackets with inner spaces, so a summary X is stored
				// as "[ X ]".
				stars.mima = "[ " + summary + " ]";
				stars.health = "[ " + healthSummary + " ]";
				stars.love = "[ " + loveSummary + " ]";
				stars.finance = "[ " + wealthSummary + " ]";
				stars.career = "[ " + jobSummary + " ]";
				return stars;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return "-1";
		} catch (IOException e) {
			e.printStackTrace();
			return "-1";
		}
		
		// Reached when the period is outside 0 to 4, after the request and parsing have already
		// run.
		return "-1";
	}
	
	public static Object getTodayStarsWithKey(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(key, 0);
		}else {
			return "-2";
		}
	}
	
	public static Object getTomorrowStars(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(key, 1);
		}else {
			return "-2";
		}
	}
	
	public static Object getWeekStars(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(key, 2);
		}else {
			return "-2";
		}
	}

	public static Object getYearStars(Context context,String key, String baiyangzuo) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(key, 4);
		}else {
			return "-2";
		}
	}

	/**
	 * Same lookup as getTodayStarsWithKey, but it takes only the sign name.
	 */
	public static Object getTodayStarsBySign(Context context,String star) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			return fetchStars(star, 0);
		}else {
			return "-2";
		}
	}
	
}
