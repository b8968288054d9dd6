/*
 * ActiveAndroid table that holds past search words, one word per row.
 */
package com.selvimex.npaper.data_manager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "SearchHistory")
public class SearchHistory extends Model {
    @Column(name = "word")
    public String word;
}
