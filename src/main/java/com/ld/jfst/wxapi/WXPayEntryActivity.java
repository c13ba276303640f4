/*
 * Empty subclass that places the DCloud WeChat payment callback in this package's wxapi.
 */
package com.ld.jfst.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
