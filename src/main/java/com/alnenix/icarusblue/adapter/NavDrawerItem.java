/*
 * Holds one drawer row's title and icon resource id, set once in the constructor and read through
 * two getters.
 */
package com.alnenix.icarusblue.adapter;

/**
 * One row of the drawer: its title and icon resource.
 */
public class NavDrawerItem {
    private String title;
    private int icon;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() { return title; }

    public int getIcon() { return icon; }
}
