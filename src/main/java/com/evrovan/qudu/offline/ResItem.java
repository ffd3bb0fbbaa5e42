/*
 * Serializable value object describing one downloadable web resource: its type, its relative path
 * name and its md5 digest. The factories fix the type to "images", "js" or "css", and fields
 * default to empty strings instead of null.
 */
package com.evrovan.qudu.offline;

import java.io.Serializable;

public class ResItem implements Serializable{

    private String type = "";
    private String name = "";
    private String md5 = "";

    /**
     * Sets the fields through the setters with no validation, so null or empty values are stored
     * as given.
     */
    public static ResItem create(String type, String name, String md5) {
        ResItem resItem = new ResItem();
        resItem.setType(type);
        resItem.setName(name);
        resItem.setMd5(md5);

        return resItem;
    }

    public static ResItem createImage(String name, String md5) {
        return create("images", name, md5);
    }

    public static ResItem createJs(String name, String md5) {
        return create("js", name, md5);
    }

    public static ResItem createCss(String name, String md5) {
        return create("css", name, md5);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
