/*
 * Holds one shared public static string constant, APP_ID, for other classes.
 */
package com.elravik.eatogether.wxapi;

public class Constants {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}
