/*
 * Serializable tappable area on a page, with its position and size as doubles, its action, and
 * optional action-data targets that stay null when absent.
 */
package com.selvimex.npaper.data_manager;

import java.io.Serializable;

public class Region implements Serializable {
    public String action_name;
    public String action;
    public String id;
    public double pos_x;
    public double pos_y;
    public double width;
    public double height;
    public String page_num;
    public String content_id;
    public String url;
    public String image_id;

}
