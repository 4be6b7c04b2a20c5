/*
 * Holds the menus reply: a result, its message and the list of MenuSection entries. The list is
 * stored and returned as the same reference, so changes made through the getter show up in the
 * model.
 */
package com.sd.instalxpert.dataModel;

import java.util.ArrayList;

/**
 * Response model of the user's menus, filled by UserMenusDeserializer in server order.
 */
public class UserMenus {

    private String result;
    private String resultMessage;
    private ArrayList<MenuSection> userMenus;

    public UserMenus() {

    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public ArrayList<MenuSection> getUserMenus() {
        return userMenus;
    }

    public void setUserMenus(ArrayList<MenuSection> userMenus) {
        this.userMenus = userMenus;
    }
}
