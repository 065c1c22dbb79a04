package com.quavatra.yima.model;

import java.io.Serializable;

/**
 * Implements Serializable, so every field must stay serializable.
 */
public class GirlEntity  implements Serializable{
    public String title;
    public String img;
    public String url;

}
