package com.quavatra.feedback;

/**
 * Plain message record. In the shown code, type is "TEXT" or "IMG".
 */
public class FeedbackItem {
	public String originId;// 原始id
	public String feedUserId = "";//用户id
	public String type;// 反馈类别
	public String content;// 反馈内容
	public String imgPath;// 本地图片路径
	public String feedFrom;// 来自开发端还是用户端
	public String appName;// 反馈应用
	public long timestamp;// 反馈时间戳

}
