package com.selvimex.npaper.config;

/**
 * Settings of the news server and the push service. Requests are built as host + key +
 * "&method=...", so host ends in "?key=". Not final, so they can be pointed at another server.
 */
public class Config {
    public static String key = "npaper";
    public static String host = "http://127.0.0.1:8080/api/?key=";
    public static String pushUrl = "http://127.0.0.1:8080/pushnotifications/addfcmtoken";
    public static String notificationApplicationName = "npaper";
    public static String fcmApiKey = "npaper-push";
}
