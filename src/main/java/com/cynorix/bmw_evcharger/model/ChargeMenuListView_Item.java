/*
 * Describes one row of a menu list: a mode of section, item or button, up to three text labels, an
 * image flag and an extra attribute string that defaults to empty.
 */
package com.cynorix.bmw_evcharger.model;

public class ChargeMenuListView_Item
{
    private String mode;
    private String name;
    private String name2;
    private String name3;
    private boolean showImage;
    private String mode_attribute;

    /**
     * Already lower-case, so they compare equal to the lower-cased mode stored by the
     * constructors.
     */
    public static String MODE_SECTION = "section";
    public static String MODE_ITEM = "item";
    public static String MODE_BUTTON = "button";

    public ChargeMenuListView_Item(String mode, String name, String name2, String name3, boolean showImage)
    {
        // Lower-casing lets getIsSection and getIsButton match whatever casing callers pass; mode
        // must be non-null here.
        this.mode = mode.toLowerCase();
        this.name = name;
        this.name2 = name2;
        this.name3 = name3;
        this.showImage=showImage;
        this.mode_attribute = "";
    }

    public ChargeMenuListView_Item(String mode, String name, String name2, String name3, boolean showImage, String mode_attr)
    {
        this.mode = mode.toLowerCase();
        this.name = name;
        this.name2 = name2;
        this.name3 = name3;
        this.showImage=showImage;
        this.mode_attribute = mode_attr;
    }

    public boolean getIsSection()
    {
        return mode.equals("Section".toLowerCase());
    }

    public boolean getIsButton()
    {
        return mode.equals("Button".toLowerCase());
    }

    public String getMode() { return mode; }

    /**
     * Unlike the constructors, this stores the value as given, so a mixed-case mode later fails
     * the getIsSection and getIsButton checks.
     */
    public void setMode(String mode) { this.mode = mode; }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName2() { return name2; }

    public void setName2(String name) { this.name2 = name; }

    public String getName3() { return name3; }

    public void setName3(String name) { this.name3 = name; }

    public boolean getShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    public String getAttribute() {
        return mode_attribute;
    }

    public void setAttribute(String attr) {
        this.mode_attribute = attr;
    }

}
