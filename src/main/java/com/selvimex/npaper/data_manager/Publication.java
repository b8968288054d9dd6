/*
 * ActiveAndroid row that pairs a paper key with a group id; both default to an empty string rather
 * than null.
 */
package com.selvimex.npaper.data_manager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Publication")
public class Publication extends Model {
    @Column(name = "paperkey")
    public String paperkey = "";
    @Column(name = "groupid")
    public String groupid = "";
}
