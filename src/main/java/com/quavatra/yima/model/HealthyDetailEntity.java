/*
 * Serializable data holder with public fields: strings start as empty strings and numbers as zero,
 * so no field is null after construction.
 */
package com.quavatra.yima.model;

import java.io.Serializable;

public class HealthyDetailEntity implements Serializable {

    public String curl = "";
    public String description = "";
    public int count;
    public int fcount;
    public int id;
    public String img = "";
    public String income= "";
    public String keywords= "";
    public int loreclass;
    public String message= "";
    public int rcount;
    public long time;
    public String title= "";
    public int zcount;
}
