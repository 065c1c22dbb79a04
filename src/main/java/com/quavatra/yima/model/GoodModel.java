package com.quavatra.yima.model;

import java.io.Serializable;

public class GoodModel implements Serializable {

    /**
     * Every field starts as an empty string or zero, so absent values read as empty rather than
     * null.
     */
    public String istmall = "";
    public String Commission_queqiao = "";
    /**
     * Quan_time, caitime and updatetime are long; an int would overflow above 2147483647.
     */
    public long Quan_time = 0l;
    public int Quan_receive = 0;
    public String Introduce = "";
    public int proid = 0;
    public String tkuserid = "";
    public long caitime = 0l;
    public int Quan_surplus = 0;
    public String datasource = "";
    public String video = "";
    public String commission_jihua = "";
    public String status = "";
    public String Quan_id = "";
    public int yj_proport = 0;
    public String Quan_price = "";
    public String pic = "";
    public int org_price = 0;
    public int cid = 0;
    public String Quan_m_link = "";
    public String Quan_link = "";
    public float price = 0f;
    public String goodsid = "";
    public String protitle = "";
    public String gif = "";
    public String Jihua_link = "";
    public String offtime = "";
    public String Quan_condition = "";
    public long updatetime = 0l;
    public String d_title = "";
    public String sellerid = "";
    public String dsr = "";
    public int yj_type = 0;
    public String ali_click = "";
    public String sales_num = "";
    public String tkusername = "";

}
