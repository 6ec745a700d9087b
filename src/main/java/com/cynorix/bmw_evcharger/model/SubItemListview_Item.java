/*
 * Describes one row of a sub-list as a section header, an item or a button, with up to three text
 * labels, an image flag and an optional attribute string. The constructors store the mode in lower
 * case, so getIsSection and getIsButton match it case-insensitively. The attribute is an empty
 * string unless the six-argument constructor or setAttribute sets it.
 */
package com.cynorix.bmw_evcharger.model;

public class SubItemListview_Item {
    // section, item, button
    private String mode;
    private String name;
    private String name2;
    private String name3;
    private boolean showImage;
    private String mode_attribute;
    /**
     * These values are lower case, matching what the constructors store.
     */
    public static String MODE_SECTION   = "section";
    public static String MODE_ITEM      = "item";
    public static String MODE_BUTTON    = "button";

    /**
     * Lower-cases mode, so "Section" or "SECTION" both become "section"; a null mode throws
     * NullPointerException.
     */
    public SubItemListview_Item(String mode, String name,String name2,String name3,boolean show_image){
        this.mode = mode.toLowerCase();
        this.name = name;

        this.name2 = name2;
        this.name3 = name3;
        this.showImage = show_image;

        // Empty, not null, so getAttribute returns a string when this constructor is used.
        mode_attribute = "";
    }
    public SubItemListview_Item(String mode, String name,String name2,String name3,boolean show_image,String mode_attribute){
        this.mode = mode.toLowerCase();
        this.name = name;

        this.name2 = name2;
        this.name3 = name3;
        this.showImage = show_image;

        this.mode_attribute = mode_attribute;
    }
    public boolean getIsSection(){
        // The literal lower-cases to "section", so this is true for any mode that was stored in
        // lower case.
        return mode.equals("Section".toLowerCase());
    }
    public boolean getIsButton(){
        return mode.equals("button".toLowerCase());
    }
    public String getMode(){
        return mode;
    }
    /**
     * Stores mode as given, without lower-casing: after setMode("Button"), getIsButton returns
     * false.
     */
    public void setMode(String mode){
        this.mode = mode;
    }
    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName2(){
        return name2;
    }
    public void setName2(String name2){
        this.name2 = name2;
    }
    public String getName3(){
        return name3;
    }
    public void setName3(String name3){
        this.name3 = name3;
    }
    public boolean getShowImage(){
        return showImage;
    }
    public void setShowImage(boolean showImage){
        this.showImage = showImage;
    }
    public String getAttribute(){
        return mode_attribute;
    }
    public void setAttribute(String mode_attribute){
        this.mode_attribute = mode_attribute;
    }

}
