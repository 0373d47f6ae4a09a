/* Stand-in for the account OAuth SDK's pending result. */
package com.xiaomi.account.openauth;

public class XiaomiOAuthFuture<V> {
    private final V result;

    XiaomiOAuthFuture(V result) {
        this.result = result;
    }

    public V getResult() throws Exception {
        return result;
    }
}
