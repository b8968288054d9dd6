/*
 * Plain holder for one video's title, links, thumbnail and publication date.
 */
package com.selvimex.npaper.data_manager;

public class Video{
    public String title;
    public String link;
    public String thumbnail;
    public String mediaURL;
    public String pubDate;
}
