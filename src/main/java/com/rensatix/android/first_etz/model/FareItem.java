/*
 * Holds a title and a description set through setters and read back as top and bottom text. Both
 * are null until they are set.
 */
package com.rensatix.android.first_etz.model;

/**
 * One row of the fares list: a title line and a description line.
 */
public class FareItem {
    private String title;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTopText() {
        return title;
    }

    public String getBottomText() {
        return description;
    }
}
