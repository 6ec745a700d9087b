/*
 * Holds one row of a charger list. It records a section-header flag, the charger name and address,
 * whether it was connected before and whether it is in use. It also keeps its current user and the
 * account and password used to connect. The constructor sets only the section flag, the
 * connected-before flag, the name and the address; the others stay null or false until their
 * setters run.
 */
package com.cynorix.bmw_evcharger.model;

public class Charger_Item {

    private boolean issection;
    private String charger_cur_user;
    private String charger_name;
    private String charger_address;
    /**
     * Public and accessed directly rather than through getters; starts false in the constructor.
     */
    public boolean scan_finish;
    private boolean charger_is_using;
    private boolean charger_is_connect_before;
    private String connect_accout;
    /**
     * Held as plain text and returned unchanged by getChargerPassword.
     */
    private String connect_password;

    public Charger_Item(boolean issection,boolean charger_is_connect_before, String charger_name, String charger_address)
    {
        this.issection=issection;
        this.charger_is_connect_before = charger_is_connect_before;
        this.charger_name = charger_name;
        this.charger_address = charger_address;
        this.scan_finish = false;
    }

    public boolean getIsConnectBefore() { return charger_is_connect_before; }

    public void setIsConnectBefore(boolean connectBefore) { this.charger_is_connect_before = connectBefore; }

    public boolean getIsSection()
    {
        return issection;
    }

    public void setIsSection(boolean section)
    {
        this.issection=section;
    }

    public String getChargerName()
    {
        return charger_name;
    }

    public void setChargerName(String name)
    {
        this.charger_name=name;
    }

    public String getChargerAccount()
    {
        return connect_accout;
    }

    public void setChargerAccount(String account)
    {
        this.connect_accout=account;
    }

    public String getChargerPassword()
    {
        return connect_password;
    }

    public void setChargerPassword(String password)
    {
        this.connect_password=password;
    }

    public boolean getChargerIsUsing() { return charger_is_using; }

    public void setChargerIsUsing(boolean using) {
        this.charger_is_using = using;
    }

    public String getChargerAddress() {
        return charger_address;
    }

    public void setChargerAddress(String addr) {
        this.charger_address = addr;
    }

    public String getChargerCurUser() {
        return charger_cur_user;
    }

    public void setChargerCurUser(String user) {
        this.charger_cur_user = user;
    }


}
