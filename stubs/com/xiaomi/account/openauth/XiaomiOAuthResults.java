/* Stand-in for the account OAuth SDK's result: the code and the scopes granted. */
package com.xiaomi.account.openauth;

import java.util.Arrays;

public class XiaomiOAuthResults {
    private final String code;
    private final int[] scopes;

    XiaomiOAuthResults(String code, int[] scopes) {
        this.code = code;
        this.scopes = scopes;
    }

    @Override
    public String toString() {
        return "code=" + code + ", scopes=" + Arrays.toString(scopes);
    }
}
