package com.xiaomi.gamecenter.sdk;

import static com.pelsania.XiaomiTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsania.Xiaomi;
import com.pelsania.XiaomiTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Payment as the host runs it; in the stand-in's package, the one place that may set what billing answers. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Before
    public void setUp() throws Exception {
        XiaomiTest.startHost();
    }


    @After
    public void unpaid() {
        // Resets to -18003, the code the first test expects, so a code set by another test does
        // not carry over.
        MiCommplatform.setPayResult(-18003);
    }

    @Test
    public void payHandsTheOrderToBillingAndItsAnswerToTheGame() {
        XiaomiTest.startPlugin("pay");
        Xiaomi.payForProduct("{\"Product_Id\":\"gold_100\",\"Role_Id\":\"role-7\"}");
        settle("type=2 code=-18003 message=购买失败");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log ->
                log.msg.contains("productCode=gold_100, count=1, cpOrderId=") && log.msg.contains("cpUserInfo=role-7}")));
    }

    @Test
    public void eachBillingCodeReachesTheGameWithItsMessage() {
        XiaomiTest.startPlugin("pay-codes");
        int[] codes = {0, -18006, -18004, -7};
        // Messages pair with codes by index; for an unlisted code such as -7, the expected message
        // ends with the code itself.
        String[] messages = {"支付成功", "正在支付中", "支付取消", "支付出错:-7"};
        for (int i = 0; i < codes.length; i++) {
            MiCommplatform.setPayResult(codes[i]);
            Xiaomi.payForProduct("{\"Product_Id\":\"gold_100\",\"Role_Id\":\"role-7\"}");
            settle("type=2 code=" + codes[i] + " message=" + messages[i]);
        }
        ShadowLog.clear();
        // An order without Role_Id must reach neither billing nor the game within the short wait
        // settle(null) gives.
        Xiaomi.payForProduct("{\"Product_Id\":\"gold_100\"}");
        settle(null);
        assertEquals(0, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("miUniPay") || log.msg.contains("type=2")).count());
    }
}
