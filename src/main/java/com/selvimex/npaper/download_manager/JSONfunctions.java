package com.selvimex.npaper.download_manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONfunctions {

    /**
     * GETs the URL and parses its body. A failed request or a body that does not parse gives an
     * empty JSONObject.
     */
    public static JSONObject getJSONfromURL(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
