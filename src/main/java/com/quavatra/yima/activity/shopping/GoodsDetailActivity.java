/*
 * Shows one product's details from the "goods" intent extra, which is either a GoodModel or a
 * TaobaoModel. It fills in the image, the title with a store icon, the prices, the coupon text and
 * the sales count. The coupon page URL is loaded into webChangeUrl, whose WebViewClient cancels
 * every navigation and records a non-http(s) target in change_url. The buy button opens change_url
 * with ACTION_VIEW when it is already known. Otherwise it shows a spinner, reloads the coupon URL
 * and opens the first non-http(s) URL that arrives.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.view.MiddleImageSpan;
import com.quavatra.base.view.SquareImageView;
import com.quavatra.yima.R;
import com.quavatra.yima.model.GoodModel;
import com.quavatra.yima.model.TaobaoModel;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.DecimalFormat;

public class GoodsDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private GoodModel goodModel;
    private TaobaoModel taobaoModel;
    private X5WebView webChangeUrl;
    private ImageView imgBack;
    private SquareImageView imgGoodsIconDetail;
    private TextView tvGoodsNameDetail;
    private TextView tvGoodsPriceDetail;
    private TextView tvOrgPriceDetail;
    private TextView tvSaleNum;
    private TextView tvQuan;
    private TextView tvEarnDetail;
    private Button btnQuanBuy;
    private ProgressBar progressWaiting;
    /**
     * The pattern "#.00" always prints two decimals and no required leading digit: 18.5 gives
     * "18.50" and 0.5 gives ".50".
     */
    private DecimalFormat df;

    /**
     * The coupon page URL, loaded at start and reloaded by the buy button; it stays null for a
     * TaobaoModel without a coupon link.
     */
    private String url;
    /**
     * The latest non-http(s) URL the web view tried to open; it is null until one arrives.
     */
    private String change_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        df = new DecimalFormat("#.00");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);

        // initData and bindListener use the views looked up here, so this order is required.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        imgGoodsIconDetail = (SquareImageView) this.findViewById(R.id.imgGoodsIconDetail);
        tvGoodsNameDetail = (TextView) this.findViewById(R.id.tvGoodsNameDetail);
        tvGoodsPriceDetail = (TextView) this.findViewById(R.id.tvGoodsPriceDetail);
        tvOrgPriceDetail = (TextView) this.findViewById(R.id.tvOrgPriceDetail);
        tvQuan = (TextView) this.findViewById(R.id.tvQuan);
        tvSaleNum = (TextView) this.findViewById(R.id.tvSaleNum);
        tvEarnDetail = (TextView) this.findViewById(R.id.tvEarnDetail);
        btnQuanBuy = (Button) this.findViewById(R.id.btnQuanBuy);
        webChangeUrl = (X5WebView) this.findViewById(R.id.webChangeUrl);
        progressWaiting = (ProgressBar) this.findViewById(R.id.progressWaiting);
    }

    private void initData() {
        Intent intent = getIntent();
        // If the extra is missing or of any other type, neither branch runs: the views keep their
        // layout defaults and url stays null.
        Serializable serializable = intent.getSerializableExtra("goods");
        if (serializable instanceof GoodModel) {
            goodModel = (GoodModel) serializable;
            url = "taobao://uland.taobao.com/coupon/edetail?activityId=" + goodModel.Quan_id + "&pid=YOUR_TAOBAO_PID&itemId=" + goodModel.goodsid + "&src=qhkj_dtkp&dx=1";
            webChangeUrl.loadUrl(url);
            // Holds the coupon amount; an empty string counts as 0, and a non-numeric one makes
            // parseFloat throw.
            float org_price = TextUtils.isEmpty(goodModel.Quan_price) ? 0 : Float.parseFloat(goodModel.Quan_price);

            String pic = goodModel.pic;
            // pic must be non-null; a URL that starts with "//" gets the https: scheme in front.
            if (!pic.startsWith("http")) {
                pic = "https:" + pic;
            }
            ImageLoader.getInstance().displayImage(pic, imgGoodsIconDetail);

            int resId = "1".equals(goodModel.istmall) ? R.drawable.icon_tmall : R.drawable.icon_taobao;
            Drawable drawable = mContext.getResources().getDrawable(resId);
            // Scales the icon to two-thirds of its intrinsic size, for example 60x30 becomes
            // 40x20.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2 / 3, drawable.getIntrinsicHeight() * 2 / 3);
            MiddleImageSpan iconSpan = new MiddleImageSpan(drawable);
            // The leading "a" is a placeholder; the icon span covering index 0 to 1 draws over it.
            SpannableString spannableString = new SpannableString("a" + goodModel.protitle);
            spannableString.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvGoodsNameDetail.setText(spannableString);

            tvGoodsPriceDetail.setText(Html.fromHtml("<small><small>￥</small></small>" + String.valueOf(goodModel.price)));
            // The struck-through original price is price plus the coupon amount: price 20 and
            // Quan_price "10" give "30.0".
            tvOrgPriceDetail.setText(String.valueOf(goodModel.price + org_price));
            tvOrgPriceDetail.getPaint().setAntiAlias(true);
            tvOrgPriceDetail.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            // A bare amount is wrapped into a full condition phrase: "99" becomes "满99元使用", while
            // text that already contains "满" is kept as it is.
            String quanInfo = goodModel.Quan_condition.contains("满") ? goodModel.Quan_condition : "满" + goodModel.Quan_condition + "元使用";
            tvQuan.setText(Html.fromHtml("优惠券 <font color=#f573c0>" + goodModel.Quan_price + " 元</font><font color=#aaaaaa>(" + quanInfo + ")</font>"));
            tvSaleNum.setText("月销售" + (TextUtils.isEmpty(goodModel.sales_num) ? "0" : goodModel.sales_num) + "件");
            // The estimated commission is price * yj_proport / 100, so 50 at 20 percent shows
            // 10.0.
            tvEarnDetail.setText("佣金" + goodModel.yj_proport + "%(预计" + (goodModel.price * goodModel.yj_proport / 100.0F) + "元)");
        } else if (serializable instanceof TaobaoModel) {
            taobaoModel = (TaobaoModel) serializable;
            if (!TextUtils.isEmpty(taobaoModel.coupon_click_url)) {
                url = taobaoModel.coupon_click_url;
                webChangeUrl.loadUrl(url);
            }

            String pic = taobaoModel.pict_url;
            if (!pic.startsWith("http")) {
                pic = "https:" + pic;
            }
            ImageLoader.getInstance().displayImage(pic, imgGoodsIconDetail);

            int resId = taobaoModel.user_type == 1 ? R.drawable.icon_tmall : R.drawable.icon_taobao;
            Drawable drawable = mContext.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2 / 3, drawable.getIntrinsicHeight() * 2 / 3);
            MiddleImageSpan iconSpan = new MiddleImageSpan(drawable);
            // Here a space is the placeholder that the icon span covers.
            SpannableString spannableString = new SpannableString(" " + taobaoModel.title);
            spannableString.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvGoodsNameDetail.setText(spannableString);

            // reserve_price is the default struck-through value, and it is overwritten below when
            // the coupon text can be parsed.
            tvOrgPriceDetail.setText(taobaoModel.reserve_price);
            tvOrgPriceDetail.getPaint().setAntiAlias(true);
            tvOrgPriceDetail.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

            tvGoodsPriceDetail.setText(Html.fromHtml("<small><small>￥</small></small>" + taobaoModel.zk_final_price));

            if (!TextUtils.isEmpty(taobaoModel.coupon_click_url)) {
                String couponInfo = taobaoModel.coupon_info;
                // When a coupon link exists, coupon_info must be non-null.
                if (couponInfo.contains("满") && couponInfo.contains("减")) {
                    // Takes the text after the last "减" and drops the final character: "满100元减20元"
                    // gives "20".
                    String quanPrice = couponInfo.substring(couponInfo.lastIndexOf("减") + 1, couponInfo.length() - 1);
                    tvOrgPriceDetail.setText(taobaoModel.zk_final_price_wap);
                    Double current_goods_price = Double.parseDouble(taobaoModel.zk_final_price) - Double.parseDouble(quanPrice);
                    // With zk_final_price "89.5" and a coupon of "20", this shows "￥69.50".
                    tvGoodsPriceDetail.setText("￥" + df.format(current_goods_price));
                    tvQuan.setText(Html.fromHtml("优惠券 <font color=#f573c0>" + quanPrice + " 元</font><font color=#aaaaaa>(" + taobaoModel.coupon_info + ")</font>"));
                }
            }
            tvSaleNum.setText("月销售" + taobaoModel.volume + "件");
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackPressed();
            }
        });

        btnQuanBuy.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Opens a link that is already known directly. A failure such as having no app for
                // the scheme is caught and only printed.
                if (!TextUtils.isEmpty(change_url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(change_url));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    progressWaiting.setVisibility(View.VISIBLE);
                    // Disabled to block repeat taps; it is re-enabled only when a non-http(s) URL
                    // arrives, so if none ever arrives the spinner stays up.
                    btnQuanBuy.setEnabled(false);
                    webChangeUrl.setWebViewClient(null);
                    webChangeUrl.loadUrl(url);
                    // loadUrl works asynchronously, so the navigations it triggers reach this
                    // newly set client.
                    webChangeUrl.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                                change_url = url;
                                progressWaiting.setVisibility(View.GONE);
                                btnQuanBuy.setEnabled(true);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(change_url));
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Returns true for every URL, so the web view never follows any
                            // navigation it reports; only non-http(s) targets are recorded and
                            // opened.
                            return true;
                        }
                    });
                }
            }
        });

        // Records a non-http(s) target without opening it, so that a later tap on the buy button
        // can open it directly.
        webChangeUrl.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    change_url = url;
                }
                return true;
            }
        });
    }
}
