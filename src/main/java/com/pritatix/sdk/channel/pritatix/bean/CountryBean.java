/*
 * Pairs a dialling area code with its display name, set once in the constructor.
 */
package com.pritatix.sdk.channel.pritatix.bean;

public class CountryBean {
    private String area;
    private String name;

    public CountryBean(String area, String name) {
        this.area = area;
        this.name = name;
    }

    public String getArea() {
        return area;
    }

    public String getName() {
        return name;
    }
}
