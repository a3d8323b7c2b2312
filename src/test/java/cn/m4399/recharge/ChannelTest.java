/*
 * Tests channel rules on the pay types loaded by PayTestBase. It covers choosing channels from an
 * entered amount, with and without excess support, and a PayIco's enabled flag, availability and
 * merging. It also checks that a channel in maintenance shows its instruction dialog and stores no
 * order. inMaintenance puts a channel's window one minute either side of now, so
 * PayChannel.needsInstruction holds for the length of the test.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.control.setup.SdkConfigurer;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.order.OrderManager;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChannelTest extends PayTestBase {

    @Test
    public void selectByInputMatchesListRangeAndExcess() {
        // Channel 76 now accepts only 6 or 30: 30 selects it along with 72, and 7 does not.
        PayTypeLoader.getPayType(76).payType.allowMoney = "6,30";
        PayTypeLoader.selectByInput("30");
        assertTrue(PayTypeLoader.getPayType(76).isSelected());
        assertTrue(PayTypeLoader.getPayType(72).isSelected());
        PayTypeLoader.selectByInput("7");
        assertFalse(PayTypeLoader.getPayType(76).isSelected());

        SdkConfigurer.SettingsParams params = new SdkConfigurer.SettingsParams();
        params.setSupportExcess(true);
        RechargeSettings.getSettings().setSettingsParams(params);
        // With excess support, 7 lies between 6 and 30 and selects 76, but 31 is past the top and
        // still does not.
        PayTypeLoader.selectByInput("7");
        assertTrue(PayTypeLoader.getPayType(76).isSelected());
        PayTypeLoader.selectByInput("31");
        assertFalse(PayTypeLoader.getPayType(76).isSelected());
    }

    @Test
    public void payIcoAvailabilityAndMerge() throws Exception {
        // The JSON gives one amount, 10, and one instruction, "a"; pay id 76 comes out enabled.
        PayIco ico = new PayIco(76, new JSONObject("{\"sdk_allow_money\":\"10\",\"shutdown\":\"a\"}"));
        assertTrue(ico.enabled);
        assertTrue(ico.isAvailable());
        // Merging appends the amount after a comma and the instruction after a newline, and
        // records pay id 75.
        ico.merge(75, "20", "b");
        assertEquals("10,20", ico.allowMoney);
        assertEquals("a\nb", ico.shutdown);
        assertTrue(ico.payTypeIds.contains(75));
        // Putting one merged pay type in maintenance makes the whole ico unavailable.
        inMaintenance(PayTypeLoader.getPayType(75));
        assertFalse(ico.isAvailable());
        assertFalse(new PayIco(79, new JSONObject()).enabled);
    }

    @Test
    public void channelInMaintenanceShowsInstructionAndPlacesNoOrder() {
        PayChannel channel = PayTypeLoader.getPayType(76);
        inMaintenance(channel);
        // startPay still returns true; the instruction dialog replaces placing an order.
        assertTrue(PayImplFactories.createPayImpl(activity, 76).startPay(newOrder("10"), activity));

        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        TextView instruction = (TextView) dialog.findViewById(FtnnRes.RId("instruction"));
        assertEquals(channel.info.instruction, instruction.getText().toString());
        // No order was stored for the channel in maintenance.
        assertEquals(0, OrderManager.getInstance().getUnfinishedOrders().length);
        // Pay id 71 gets no implementation from the factory.
        assertNull(PayImplFactories.createPayImpl(activity, 71));
    }

    private static void inMaintenance(PayChannel channel) {
        // Epoch seconds as strings, the form PayChannel parses.
        long now = System.currentTimeMillis() / 1000;
        channel.payType.startTime = String.valueOf(now - 60);
        channel.payType.endTime = String.valueOf(now + 60);
    }
}
