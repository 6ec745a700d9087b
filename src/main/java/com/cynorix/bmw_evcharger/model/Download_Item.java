/*
 * Holds one row of a download file list: a section flag, the file name, whether the list is in
 * select mode and whether this row is selected. Both flags start false.
 */
package com.cynorix.bmw_evcharger.model;

public class Download_Item {

    private boolean issection;
    private String filename;
    /**
     * Set per item through setSelectMode; nothing in this class links it to isSelected.
     */
    private boolean selectmode;
    private boolean isSelected;

    public Download_Item(boolean issection, String filename) {
        this.selectmode = false;
        this.issection = issection;
        this.filename = filename;
    }

    public boolean getIsSection() {
        return issection;
    }

    public void setIsSection(boolean section) {
        this.issection = section;
    }

    public String getName() {
        return filename;
    }

    public void setName(String filename) {
        this.filename = filename;
    }

    public boolean getSelectMode() {
        return selectmode;
    }

    public void setSelectMode(boolean mode) {
        selectmode = mode;
    }

    public boolean getItemIsSelected() {
        return isSelected;
    }

    public void setItemIsSelected(boolean selected) {
        isSelected = selected;
    }
}
