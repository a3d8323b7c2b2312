/*
 * Checks SDK start-up. One test covers what init stores: the settings, the currency and the
 * configuration for each channel. Another builds channels straight from a JSON object with
 * loadConfig. A third checks that a failed init reports false and keeps the channels it had. The
 * currency scale of 10 and the phone 400-100-72 match what PaymentServer.config serves, since it
 * builds sdk_telphone from 400-100- plus the pay type id.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends PayTestBase {

    @Test
    public void initLoadsSettingsLaunchesAndChannels() {
        assertTrue(initLoaded);
        assertEquals("1001", RechargeSettings.getSettings().getGameUnion());
        assertEquals(10, RechargeConfig.getInstance().getCurrency().getScale());
        assertEquals(FtnnRes.RStringStr("m4399_rec_type_szx"), PayTypeLoader.getPayType(72).payType.desc);
        assertEquals("400-100-72", PayTypeLoader.getPayType(72).payConfig.servicePhone);
        assertTrue(RechargeState.isFirstLaunch());
    }

    @Test
    public void loadConfigMergesLocalXmlAndSkips71() throws Exception {
        // Only 76 becomes a channel, with its amount range taken from sdk_hand_money. The test
        // checks that 71 is left out, so getPayType(71) gives null.
        JSONObject json = new JSONObject("{\"71\":{\"sdk_name\":\"a\"},\"76\":{\"sdk_name\":\"web\","
                + "\"sdk_hand_money\":\"1-100\"}}");
        assertTrue(new PayTypeLoader().loadConfig(json));
        assertNull(PayTypeLoader.getPayType(71));
        assertEquals(FtnnRes.RStringStr("m4399_rec_type_web"), PayTypeLoader.getPayType(76).payType.desc);
        assertEquals("1-100", PayTypeLoader.getPayType(76).info.amountRange);
    }

    @Test
    public void initFailingTellsTheCallbackAndLoadsNothing() throws Exception {
        // Kept so that assertSame can show that the failed init leaves the earlier channel object
        // for 72 in place rather than replacing it.
        PayChannel loaded = PayTypeLoader.getPayType(72);
        // PaymentServer.config answers error "unknown game" for an empty game_union. The result
        // reaches initLoaded later, so the test waits for it to leave null before asserting.
        init("");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return initLoaded != null;
            }
        });
        assertFalse(initLoaded);
        assertSame(loaded, PayTypeLoader.getPayType(72));
    }
}
