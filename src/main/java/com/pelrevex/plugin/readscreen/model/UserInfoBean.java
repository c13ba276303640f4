/*
 * Holds the nickname that ScreenFloatView.setUserInfo writes into the overlay's top bar.
 */
package com.pelrevex.plugin.readscreen.model;

/**
 * What the overlay shows of the user.
 */
public class UserInfoBean {
    public String nickName;
}
