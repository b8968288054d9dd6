/*
 * Serializable holder for one article's id, title, HTML content, URL and thumbnail; the
 * constructor sets only the id.
 */
package com.selvimex.npaper.data_manager;

import java.io.Serializable;

public class Article implements Serializable{
    public String article_id;
    public String title;
    public String content_html;
    public String npaper_url;
    public String thumb;

    public Article(String art_id){
        this.article_id = art_id;
    }

}
