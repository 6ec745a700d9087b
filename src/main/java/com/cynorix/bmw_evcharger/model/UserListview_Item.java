/*
 * Pairs a charger index with a numeric account and offers two comparators for sorting lists of
 * these rows. The comparators order rows by account or by index, in ascending order.
 */
package com.cynorix.bmw_evcharger.model;

import java.util.Comparator;

public class UserListview_Item {
    private short idxCharger;
    private long longAccount;

    public UserListview_Item(short idxCharger, long longAccount){
        this.idxCharger = idxCharger;
        this.longAccount = longAccount;
    }
    /**
     * Decimal text of the account, for example 1234 gives "1234".
     */
    public String getAccount(){
        return String.valueOf(longAccount);
    }
    public long getAccountLong(){
        return longAccount;
    }
    public void setAccountLong(long longAccount){
        this.longAccount = longAccount;
    }
    public short getChargerIndex(){
        return idxCharger;
    }
    public void setChargerIndex(short idxCharger){
        this.idxCharger = idxCharger;
    }

    /**
     * Ascending by account, using Long.compareTo rather than subtraction, so values far apart such
     * as Long.MIN_VALUE and 1 still compare the right way.
     */
    public static Comparator<UserListview_Item> AccountComparator = new Comparator<UserListview_Item>() {
        public int compare(UserListview_Item s1, UserListview_Item s2) {
            return ((Long)s1.getAccountLong()).compareTo(s2.getAccountLong());
        }
    };

    public static Comparator<UserListview_Item> IndexComparator = new Comparator<UserListview_Item>() {
        public int compare(UserListview_Item s1, UserListview_Item s2) {
            // The shorts are promoted to int, so the difference lies between -65535 and 65535 and
            // cannot overflow; index 3 against 10 gives -7, putting 3 first.
            return (s1.getChargerIndex() - s2.getChargerIndex());
        }
    };
}
