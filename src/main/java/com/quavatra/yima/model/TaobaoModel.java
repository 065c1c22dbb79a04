package com.quavatra.yima.model;

import java.io.Serializable;

public class TaobaoModel  implements Serializable {

    public String coupon_click_url;
    public long num_iid;
    public long seller_id;
    public String title;
    public String pict_url;
    /**
     * Prices and tk_rate are strings; convert them before arithmetic.
     */
    public String zk_final_price_wap;
    public String zk_final_price;
    public String reserve_price;
    public String tk_rate;
    public String coupon_info;
    public int volume;
    public int status;
    public int user_type;
}
