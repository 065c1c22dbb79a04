package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * Modal progress dialog with a message line (messageText and messageView are the same TextView).
 */
public class LoadingDialog extends Dialog {

    public TextView messageText;
    public TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_loading);
        messageText = messageView = (TextView) findViewById(R.id.tvLoadingMessage);
    }
}
