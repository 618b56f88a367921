package com.xm.adorcam.common;

/**
 * A tile of the add-device grid: the device kind's name, its icon, and whether it is a beta.
 */
public class DeviceModel {
    private String model;
    private int icon;
    private boolean beta;

    public DeviceModel(String model, int icon) {
        this.model = model;
        this.icon = icon;
    }

    public String getModel() {
        return model;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isBeta() {
        return beta;
    }
}
