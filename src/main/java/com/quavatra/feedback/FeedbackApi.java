/*
 * Reads and writes feedback entries as "CustomFeedback" objects in the AVOS cloud storage.
 * fetchFeedbacks queries every entry for one originId, ordered by update time ascending, turns
 * each into a FeedbackItem and reports through ResultCallback. saveFeedback copies an item's
 * fields into a new object and saves it in the background, passing the given SaveCallback straight
 * to the SDK.
 */
package com.quavatra.feedback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;

import com.quavatra.base.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FeedbackApi {
    public static void fetchFeedbacks(String originId, int page,
                                      final ResultCallback<FeedbackItem> callback) {
        AVQuery<AVObject> query = new AVQuery<>("CustomFeedback");// 数据库表
        query.whereEqualTo("originId", originId);// 根据 originId查询出数据
        query.orderByAscending("updatedAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Created before the error check, so the callback always gets a non-null list,
                // which is empty on failure.
                List<FeedbackItem> items = new ArrayList<>();
                if (e == null) {
                    for (AVObject avObject : avObjects) {
                        FeedbackItem item = new FeedbackItem();
                        item.originId = avObject.getString("originId");
                        item.type = avObject.getString("type");
                        item.content = avObject.getString("content");
                        item.feedFrom = avObject.getString("feedFrom");
                        item.appName = avObject.getString("appName");
                        item.imgPath = avObject.getString("imgPath");
                        // The shown time comes from the server's creation time, because
                        // saveFeedback never stores the item's timestamp.
                        item.timestamp = avObject.getCreatedAt().getTime();// CreatedAt
                        item.feedUserId = avObject.getString("feedUserId");

                        items.add(item);
                    }
                    callback.onResult(items, null);
                } else {
                    callback.onResult(items, e);
                }
            }
        });
    }

    public static void saveFeedback(FeedbackItem item, SaveCallback saveCallback) {
        AVObject feedback = new AVObject("CustomFeedback");// 数据库表
        feedback.put("originId", item.originId);
        feedback.put("feedUserId", item.feedUserId);
        feedback.put("type", item.type);
        feedback.put("content", item.content);
        feedback.put("imgPath", item.imgPath);
        // Always saved as "user", whatever feedFrom the item holds.
        feedback.put("feedFrom", "user");
        feedback.put("appName", item.appName);
        // The package name and version come from AppConfig, not from the item.
        feedback.put("appPkg", AppConfig.appPkg);
        feedback.put("appVersion", AppConfig.appVersion);
        feedback.saveInBackground(saveCallback);
    }

    public interface ResultCallback<T> {
        void onResult(List<T> out, AVException e);
    }
}
