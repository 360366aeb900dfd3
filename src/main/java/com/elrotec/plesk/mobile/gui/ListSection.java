/*
 * Holds the name of one section in a list.
 */
package com.elrotec.plesk.mobile.gui;

public class ListSection {
    public String name;

    public ListSection(String name) {
        this.name = name;
    }
}
