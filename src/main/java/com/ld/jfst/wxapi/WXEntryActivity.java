/*
 * Empty subclass that places the DCloud WeChat login callback in this package's wxapi.
 */
package com.ld.jfst.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
