/*
 * An Activity subclass that adds nothing and inherits all behaviour from Activity.
 */
package com.elravik.eatogether.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity {
}
