/*
 * ActiveAndroid table row for a favorite page, identified by issue_id and page_id. It holds the
 * same display fields as Page except regions, and stores page_num as an Integer rather than a
 * String.
 */
package com.selvimex.npaper.data_manager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FavoritePages")
public class FavoritePages extends Model {//favorite pages per issue_id and page id
    @Column(name = "issue_id")
    public String issue_id;
    @Column(name = "page_id")
    public String page_id;
    @Column(name = "page_name")
    public String page_name;
    @Column(name = "image_url")
    public String image_url;
    @Column(name = "date_modified")
    public String date_modified;
    @Column(name = "hd")
    public String hd;
    @Column(name = "height")
    public String height;
    @Column(name = "width")
    public String width;
    /**
     * An Integer here, unlike Page.page_num, so a page number copied from a Page has to be parsed
     * from its String.
     */
    @Column(name = "page_num")
    public Integer page_num;
    @Column(name = "page_num_string")
    public String page_num_string;
    @Column(name = "size_p")
    public String size_p;
    @Column(name = "pdfPath")
    public String pdfPath;
}
