/*
 * ActiveAndroid row for one page of an issue, filled from publication_list.json by
 * prepareDataForCurrentIssue; height, width and page_num are kept as the strings read from the
 * JSON.
 */
package com.selvimex.npaper.data_manager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;

@Table(name = "Page")
public class Page  extends Model {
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
    @Column(name = "page_num")
    public String page_num;
    @Column(name = "page_num_string")
    public String page_num_string;
    @Column(name = "size_p")
    public String size_p;
    /**
     * Holds the page's tappable regions, which are added after save() has been called.
     */
    @Column(name = "regions")
    public ArrayList<Region> regions;
    @Column(name = "pdfPath")
    public String pdfPath;
}
