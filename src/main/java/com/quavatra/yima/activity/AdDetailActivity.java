/*
 * Builds an ad page from a bundled asset chosen by the "AD_TAG" extra. The file
 * assets/ad/ad_<tag>.txt is read as a JSON array of strings, and each string is turned into a view
 * by its TITLE, IMG, TEXT or BUTTON prefix. The views are appended to adLayout in file order. A
 * BUTTON line opens an app-market page for the package named after its PACKAGE marker. The whole
 * loop sits in one try block, so the first failing line stops the remaining ones, and views
 * already added stay on screen.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class AdDetailActivity extends BaseSwipeBackActivity {

    private TextView titleView;
    private ImageView backImage;
    private LinearLayout adLayout;
    private Context activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_ad_detail);
        // initViews must run before loadAd, because loadAdContent writes to titleView and
        // adLayout.
        initViews();
        loadAd();
        setBackListener();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        backImage = (ImageView) findViewById(R.id.imgBack);
        adLayout = (LinearLayout) findViewById(R.id.layoutAd);
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        Intent intent = this.getIntent();
        // A missing extra yields the asset name "ad/ad_null.txt". If no asset exists, readAsset
        // returns null and building the JSONArray fails inside loadAdContent's catch, leaving an
        // empty page.
        String tag = intent.getStringExtra("AD_TAG");
        loadAdContent(tag);
    }

    /**
     * 设置点击后退按钮
     */
    public void setBackListener() {
        backImage.setOnClickListener(new BaseClickListener() {

            @Override
            public void onViewClick(View v) {
                finish();
            }

        });
    }

    private void loadAdContent(final String tag) {
        try {
            String adTxt = readAsset(activity, "ad/ad_" + tag + ".txt");
            JSONArray jsonArray = new JSONArray(adTxt);
            for (int i = 0; i < jsonArray.length(); i++) {
                final String line = jsonArray.getString(i);
                if (line.startsWith("TITLE")) {
                    // Each prefix is removed together with one following separator character, e.g.
                    // "TITLE Hello" shows "Hello".
                    titleView.setText(line.substring("TITLE".length() + 1));
                } else if (line.startsWith("IMG")) {
                    ImageView image = (ImageView) LayoutInflater.from(activity).inflate(R.layout.image_ad,
                            null, false);
                    adLayout.addView(image);
                    // The IMG value names a PNG under assets/ad/, which Glide loads asynchronously
                    // into the freshly inflated view.
                    Glide.with(activity).load("file:///android_asset/ad/" + line.substring("IMG".length() + 1) + ".png").into(image);
                } else if (line.startsWith("TEXT")) {
                    TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.textview_ad_text, null, false);

                    // "Step" anywhere in the line, including inside the text, makes the whole
                    // entry bold.
                    if (line.contains("Step")) {
                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    }

                    // Lines containing "font" are rendered as HTML. If they also contain "img",
                    // each img src is resolved as a drawable resource name in
                    // AppConfig.packageName and drawn at its intrinsic size.
                    if (line.contains("font")) {
                        if (line.contains("img")) {
                            final Resources resources = activity.getResources();
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                public Drawable getDrawable(String source) {
                                    int id = resources.getIdentifier(source, "drawable", AppConfig.packageName);
                                    Drawable d = resources.getDrawable(id);
                                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                    return d;
                                }
                            };

                            textView.setText(Html.fromHtml(line.substring("TEXT".length() + 1), imageGetter,
                                    null));
                        } else {
                            textView.setText(Html.fromHtml(line.substring("TEXT".length() + 1)));
                        }
                    } else {
                        textView.setText(line.substring("TEXT".length() + 1));
                    }
                    adLayout.addView(textView);
                } else if (line.startsWith("BUTTON")) {
                    Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.button_ad,
                            null, false);
                    // With "BUTTON Get PACKAGE com.example.app", PACKAGE sits at index 11, so the
                    // label is substring(7, 10) = "Get" and the package is substring(19) =
                    // "com.example.app". A line without PACKAGE gives index -1, and substring
                    // throws.
                    button.setText(line.substring("BUTTON".length() + 1, line.indexOf("PACKAGE") - 1));
                    adLayout.addView(button);
                    button.setOnClickListener(new BaseClickListener() {

                        @Override
                        public void onViewClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // With no market app installed, the start throws, and the catch
                                // shows the toast instead. The analytics event is sent only after
                                // a successful start.
                                intent.setData(Uri.parse("market://details?id="
                                        + line.substring(line.indexOf("PACKAGE")
                                        + "PACKAGE".length() + 1)));
                                AdDetailActivity.this.startActivity(intent);
                                MobclickAgent.onEvent(activity, "nsjz_open");
                            } catch (Exception e) {
                                ToastUtil.show("您的手机上没有安装Android应用市场");
                                e.printStackTrace();
                            }
                        }

                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String readAsset(Context context, String assetName) {
        AssetManager am = context.getAssets();
        InputStream is;
        String text = null;
        try {
            is = am.open(assetName);
            // The size comes from available() and the buffer is filled with one read() call, so
            // the whole asset is taken as present at once.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();


            // Convert the buffer into a string.
            text = new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is null when the asset cannot be opened or read.
        return text;
    }

}
