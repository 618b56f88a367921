package com.xm.adorcam.adapter.country;

/**
 * One row of the country picker: cityId is the ISO country code, cityName and parentId the
 * display name, and pinYin the key the list is sorted and grouped by.
 */
public class CityVo {
    private String cityId;
    private String cityName;
    private String parentId;
    private String pinYin;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    @Override
    public String toString() {
        return "CityVo{cityId='" + cityId + "', cityName='" + cityName + "', pinYin='" + pinYin + "'}";
    }
}
