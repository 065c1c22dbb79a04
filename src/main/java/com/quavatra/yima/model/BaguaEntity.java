/*
 * Serializable holder of public string fields, each starting as an empty string rather than null,
 * so code reading a freshly built instance need not check for null.
 */
package com.quavatra.yima.model;

import java.io.Serializable;

public class BaguaEntity implements Serializable {

    public String date = "";
    public String weixinNum = "";
    public String url = "";
    public String ct = "";
    public String id = "";
    public String typeName = "";
    public String title = "";
    public String contentImg = "";
    public String _id = "";
    public String userLogo = "";
    public String userName = "";
    public String typeId = "";
    public String userLogo_code = "";
}
