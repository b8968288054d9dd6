/*
 * One search hit on an issue page, grouping the snippets found there; snippet starts as an empty
 * list, not null.
 */
package com.selvimex.npaper.data_manager;

import java.util.ArrayList;

public class SearchResults
{
    public String issue_name;
    public String pub_date;
    public String page_num;
    public String edit;
    public String issue_id;
    public ArrayList<ArticleSearch> snippet = new ArrayList<>();
}
