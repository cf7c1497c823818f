package com.belberix.inpar.user.bean.home;

/**
 * A shortcut tile on the discover page: its label and its drawable resource id.
 */
public class IconInfo {
    String name;
    int icon;

    public IconInfo(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
