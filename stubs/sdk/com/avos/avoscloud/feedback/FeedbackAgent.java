// Stand-in for LeanCloud's feedback SDK (com.avos.avoscloud.feedback), which is not served. Its thread screen is the
// app's own feedback screen (com.quavatra.feedback.FeedbackActivity), which keeps the thread in the cloud store.
package com.avos.avoscloud.feedback;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
    private static final FeedbackThread defaultThread = new FeedbackThread();
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public FeedbackThread getDefaultThread() {
        return defaultThread;
    }

    public void startDefaultThreadActivity() {
        Intent intent = new Intent().setClassName(context, "com.quavatra.feedback.FeedbackActivity");
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
