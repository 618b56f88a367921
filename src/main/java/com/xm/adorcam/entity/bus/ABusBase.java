/*
 * Event message holding a type string and an untyped tag, built through the two newInstance
 * factories, and both getters never return null.
 */
package com.xm.adorcam.entity.bus;

public class ABusBase {
    private String type;
    private Object tag;


    public ABusBase(String type, Object tag) {
        this.type = type;
        this.tag = tag;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getTag() {
        // A null tag comes back as an empty String, so a caller casting the tag to another type
        // fails on it.
        return tag == null ? "" : tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public static ABusBase newInstance(String type) {
        return new ABusBase(type, null);
    }

    public static ABusBase newInstance(String type, Object tag) {
        return new ABusBase(type, tag);
    }

}
