// 替身：支付宝 SDK 是收费服务，这里不接；payV2 一律回未支付（见 README）。
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    /**
     * Ignores orderInfo and showLoading, unlike the real SDK.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> r = new HashMap<>();
        r.put("resultStatus", "4000");
        r.put("memo", "这里没有支付宝，订单未支付");
        return r;
    }
}
