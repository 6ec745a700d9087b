/*
 * Mutable data for one row of a settings list: a title, a subtitle and two image slots, each slot
 * with a name and a flag. The constructor sets all six fields, and each field has its own getter
 * and setter. Nothing is checked, so nulls and empty strings are stored as given.
 */
package com.cynorix.bmw_evcharger.model;

public class SettingListview_Item {
    private String name;
    private String subname;
    private String image_name;
    /**
     * Flag paired with image_name; the getter and setter call it ShowCustom.
     */
    private boolean show_custom_image;
    private String image_name2;
    /**
     * Flag paired with image_name2, exposed as ShowCustom2.
     */
    private boolean show_custom_image2;

    public SettingListview_Item(String name, String subname, String image_name, boolean show_custom_image,String image_name2,boolean show_custom_image2){
        this.name = name;
        this.subname = subname;
        this.image_name = image_name;
        this.show_custom_image = show_custom_image;

        this.image_name2 = image_name2;
        this.show_custom_image2 = show_custom_image2;
    }

    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getSubName(){
        return subname;
    }
    public void setSubName(String subname){
        this.subname = subname;
    }
    public String getImageName(){
        return image_name;
    }
    public void setImageName(String image_name){
        this.image_name = image_name;
    }
    public boolean getShowCustom(){
        return show_custom_image;
    }
    public void setShowCustom(boolean show_custom_image){
        this.show_custom_image = show_custom_image;
    }

    public String getImageName2(){
        return image_name2;
    }
    public void setImageName2(String image_name2){
        this.image_name2 = image_name2;
    }
    public boolean getShowCustom2(){
        return show_custom_image2;
    }
    public void setShowCustom2(boolean show_custom_image2){
        this.show_custom_image2 = show_custom_image2;
    }
}
