package com.sd.instalxpert.dataModel;

/**
 * One menu entry: its name and its section URL.
 */
public class MenuSection {

    private String name;
    private String url;

    public MenuSection() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
