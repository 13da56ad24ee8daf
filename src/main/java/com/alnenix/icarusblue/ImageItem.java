/*
 * Pairs one icon bitmap with its title for the picker grid; both are set at construction and only
 * read afterwards.
 */
package com.alnenix.icarusblue;

import android.graphics.Bitmap;

/**
 * One icon of the icon picker grid.
 */
public class ImageItem {
    private Bitmap image;
    private String title;

    public ImageItem(Bitmap image, String title) {
        this.image = image;
        this.title = title;
    }

    public Bitmap getImage() { return image; }

    public String getTitle() { return title; }
}
