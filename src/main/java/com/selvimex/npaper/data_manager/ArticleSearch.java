/*
 * Plain holder for one search snippet and the page and issue it refers to.
 */
package com.selvimex.npaper.data_manager;

public class ArticleSearch {
    public String page_id;
    public String issue_id;
    public String edit;
    public String snippet;
    public String page_num;
}
