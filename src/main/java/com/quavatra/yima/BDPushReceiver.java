/*
 * Handles Baidu push callbacks: binding, pass-through messages, notification arrival and clicks,
 * tag set/delete/list results and unbinding. Every callback except onMessage ends in
 * updateContent, which appends a timestamped line to the shared DebugLog.logContent text and
 * brings RhythmMainActivity forward. A notification click also reads its customContent JSON,
 * checks the optional min_version against the app version, and then dispatches on "type": it
 * switches a tab on the running main activity, opens a web or healthy detail page, or hands a URL
 * to an external viewer. onMessage only parses its payload; it logs nothing to DebugLog and opens
 * nothing.
 */
package com.quavatra.yima;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.swipeactivity.DebugLog;
import com.quavatra.yima.activity.HealthyDetailActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.WebDetailActivity;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.model.HealthyEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver
 */
public class BDPushReceiver extends PushMessageReceiver {
	/** TAG to Log */
	public static final String logTag = "BDPushReceiver";
	/**
	 * Set in onBind and again on each click (a receiver instance lives for one broadcast only). The
	 * click handler starts its activities through this field.
	 */
	private Context appContext;

	@Override
	public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
		appContext = context;
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		if (errorCode == 0) {
			// 绑定成功
			Log.d(logTag, "绑定成功");
		}
		updateContent(context, responseString);
	}

	@Override
	public void onMessage(Context context, String message,
                          String customContentString) {
		String messageString = "透传消息 onMessage=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(logTag, messageString);

		// The message is parsed only when non-empty, and a payload that is not valid JSON is
		// caught here and printed, so the callback ends without effect.
		if (!TextUtils.isEmpty(message)) {
			try {
				JSONObject customJson = new JSONObject(message);
				if (!customJson.isNull("ali_redbag")) {
					customJson.getString("ali_redbag");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onNotificationArrived(Context context, String title,
                                      String description, String customContent) {
		String notifyString = "通知到达 onNotificationArrived  title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContent;
		Log.d(logTag, notifyString);

		if (!TextUtils.isEmpty(customContent)) {
			try {
				// Invalid JSON in customContent is caught and printed, and updateContent below
				// still runs.
				JSONObject customJson = new JSONObject(customContent);
				if (!customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, notifyString);
	}

	@Override
	public void onNotificationClicked(Context context, String title,
                                      String description, String customContent) {
		String notifyString = "通知点击 onNotificationClicked title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContent;
		Log.d(logTag, notifyString);
		appContext = context.getApplicationContext();
		// Runs before any launch below, so the target page opens over the main activity (which is
		// singleTask and would clear a page started before it).
		updateContent(context, notifyString);

		if (!TextUtils.isEmpty(customContent)) {
			try {
				JSONObject customJson = new JSONObject(customContent);
				// The app version becomes an integer by dropping the dots, e.g. versionName
				// "1.2.3" gives 123. Only JSONException is caught below, so a versionName that is
				// not all digits once the dots are removed throws out of this method.
				int locVersion = Integer.parseInt(AppConfig.versionName.replace(".",""));
				// A missing min_version lets every version through. With locVersion 123, a
				// min_version of 120 proceeds and 130 skips the whole dispatch.
				if (customJson.isNull("min_version") || (!customJson.isNull("min_version") && customJson.getInt("min_version") <= locVersion)) {
					if (!customJson.isNull("type")) {
						String type = customJson.getString("type");
						// Tab switches need RhythmMainActivity.instance and its swipView to exist.
						// If either is null, the click does nothing beyond the updateContent call
						// above.
						if (type.equals("1")) {
							if (RhythmMainActivity.instance != null)
								if (RhythmMainActivity.instance.swipView != null)
									RhythmMainActivity.instance.swipView.selectTab(1);

						} else if (type.equals("2")) {
							if (RhythmMainActivity.instance != null)
								if (RhythmMainActivity.instance.swipView != null)
									RhythmMainActivity.instance.swipView.selectTab(2);
						} else if (type.equals("book")) {
							// "action" holds a JSON object encoded as a string, so it is parsed a
							// second time. A missing title or url throws JSONException, which ends
							// the dispatch.
							JSONObject action = new JSONObject(customJson.getString("action"));
							BaguaEntity bagVal = new BaguaEntity();
							bagVal.title = action.getString("title");
							bagVal.url = action.getString("url");
							// Only http and https URLs are opened. Any other scheme leaves the
							// click with just the main activity shown.
							if (isWebUrl(bagVal.url)) {
								Intent intent = new Intent(appContext, WebDetailActivity.class);
								intent.putExtra("web_detail", bagVal);
								intent.putExtra("web_detail_type", -2);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								appContext.startActivity(intent);
							}
						} else if (type.equals("healthy")) {
							JSONObject action = new JSONObject(customJson.getString("action"));
							// The "healthy" field is itself a JSON string, which fastjson maps to
							// HealthyEntity. The page receives it together with the integer
							// "category", passed under the key "type".
							HealthyEntity content = com.alibaba.fastjson.JSONObject.parseObject(action.getString("healthy"), HealthyEntity.class);
							int category = action.getInt("category");
							Intent intent = new Intent(appContext, HealthyDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("healthy_detail", content);
							bundle.putInt("type", category);
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						} else if (type.equals("broswer")) {
							// Here "action" is a plain URL string rather than an object. It is
							// sent as an ACTION_VIEW intent to whichever installed app handles it,
							// typically a browser.
							String action = customJson.getString("action");
							if (isWebUrl(action)) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(action);
								intent.setData(content_url);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								appContext.startActivity(intent);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " successTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(logTag, responseString);


		updateContent(context, responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " successTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(logTag, responseString);

		updateContent(context, responseString);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(logTag, responseString);

		updateContent(context, responseString);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(logTag, responseString);

		if (errorCode == 0) {
			// 解绑定成功
			Log.d(logTag, "解绑成功");
		}
		updateContent(context, responseString);
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * 追加日志内容并打开主界面
	 *
	 * @param context
	 * @param content
	 */
	private void updateContent(Context context, String content) {
		Log.d(logTag, "updateContent");
		String logText = "" + DebugLog.logContent;
		// The newline separator is added only when earlier log text exists, so the first entry
		// does not start with a blank line.
		if (!logText.equals("")) {
			logText += "\n";
		}

		// Each entry is prefixed with the time of day only, e.g. "14-05-09: onUnbind errorCode=0
		// ...".
		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
		logText += sDateFormat.format(new Date()) + ": ";
		logText += content;

		DebugLog.logContent = logText;
		Intent intent = new Intent();
		// A receiver context is not an activity, so the start goes through the application context
		// with FLAG_ACTIVITY_NEW_TASK.
		intent.setClass(context.getApplicationContext(), RhythmMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

}
