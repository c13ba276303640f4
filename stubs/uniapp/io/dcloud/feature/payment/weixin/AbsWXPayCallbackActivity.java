// Stand-in for the host's WeChat payment callback, which is not rebuilt: it finishes when opened and
// reports nothing as paid.
package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
