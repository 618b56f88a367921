/*
 * Plain holder of an int icon, a name and an int layout for one door item; the setters store
 * values as given, and nothing checks the ints.
 */
package com.xm.adorcam.entity;

public class ItemDoorInfo {
    private int doorIcon;
    private String doorName;
    private int layout;

    public int getDoorIcon() {
        return doorIcon;
    }

    public void setDoorIcon(int doorIcon) {
        this.doorIcon = doorIcon;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
