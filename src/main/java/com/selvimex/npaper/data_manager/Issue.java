/*
 * ActiveAndroid row for one issue of a publication, holding its metadata as strings plus two
 * in-memory fields that are not columns: the parsed page list and the publication date as a Date.
 * isDownloaded checks for the files an issue's download leaves on external storage.
 */
package com.selvimex.npaper.data_manager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@Table(name = "Issues")
public class Issue extends Model {
    @Column(name = "issue_id")
    public String issue_id;
    @Column(name = "name")
    public String name;
    @Column(name = "publication_key")
    public String publication_key;
    @Column(name = "url")
    public String url;
    @Column(name = "thumb")
    public String thumb;
    @Column(name = "bigthumb")
    public String bigthumb;
    @Column(name = "number_pages")
    public String number_pages;
    @Column(name = "pub_date")
    public String pub_date;
    @Column(name = "data_added")
    public String data_added;
    @Column(name = "data_modified")
    public String data_modified;
    @Column(name = "htm_version")
    public String htm_version;
    /**
     * Not a column; prepareDataForCurrentIssue fills it for the current issue.
     */
    public  ArrayList<Page> pages;
    public Date pub_real_date;

    /**
     * Checks the issue passed in, not this object, and needs DataManager's issue_table_context
     * set. An issue counts as downloaded only when the articles, publication and regions JSON
     * lists and the images directory all exist under <external files dir>/<issue_id>/.
     */
    public boolean isDownloaded(Issue i)
    {
        File art_list = new File(DataManager.sharedManager().issue_table_context.getExternalFilesDir(""), i.issue_id + "/articles_list.json");
        File pubs_list = new File(DataManager.sharedManager().issue_table_context.getExternalFilesDir(""), i.issue_id + "/publication_list.json");
        File regions_list = new File(DataManager.sharedManager().issue_table_context.getExternalFilesDir(""), i.issue_id + "/regions_list.json");
        File imgs_dir = new File(DataManager.sharedManager().issue_table_context.getExternalFilesDir(""), i.issue_id + "/images");
        if(art_list.exists() && pubs_list.exists() && regions_list.exists() && imgs_dir.exists())
        {
            return true;
        }
        return false;
    }

}
