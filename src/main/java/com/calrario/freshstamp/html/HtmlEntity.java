/*
 * Holds one web URL string; objectFromData builds it with Gson, which fills the private field from
 * a JSON member named WebURL.
 */
package com.calrario.freshstamp.html;

import com.google.gson.Gson;

public class HtmlEntity {

    private String WebURL;
    public static HtmlEntity objectFromData(String str) {
        Gson gson = new Gson();
        return gson.fromJson(str, HtmlEntity.class);
    }

    public HtmlEntity() { }

    public void setWebURL(String WebURL) {
        this.WebURL = WebURL;
    }
    public String getWebURL() {
        return WebURL;
    }
}
