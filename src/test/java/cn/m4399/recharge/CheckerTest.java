/*
 * Checks the amount checkers, the card checker and the subject formatter against the SDK that
 * PayTestBase starts, asserting both the boolean verdict and the toast each refusal shows. The
 * range checker is tried first on a raw range string and then through pay type 76, whose range
 * comes from JSON loaded into PayTypeLoader. The card checker reads the serial from the order's
 * channel field and the password from its notify-url field, so those setters drive its cases.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.control.setup.SdkConfigurer;
import cn.m4399.recharge.control.strategy.checker.CardChecker;
import cn.m4399.recharge.control.strategy.checker.RangeAmountChecker;
import cn.m4399.recharge.control.strategy.subject.SubjectFormatterFactory;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CheckerTest extends PayTestBase {

    @Test
    public void rangeCheckerRefusesLeadingZeroOutOfRangeAndZero() throws Exception {
        RangeAmountChecker checker = new RangeAmountChecker();
        // "050" is expected to fail with the illegal-amount toast even though 50 lies inside
        // 1-500, so a leading zero is refused before the range is looked at.
        assertFalse(checker.checkAmount(activity, "1-500", "050"));
        assertEquals(FtnnRes.RStringStr("m4399_rec_amount_illegal"), ShadowToast.getTextOfLatestToast());
        assertFalse(checker.checkAmount(activity, "1-500", "501"));
        assertEquals(String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"), "1-500"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(checker.checkAmount(activity, "1-500", "500"));

        // Gives pay type 76 the range 0-100. The checks below expect 0 to be refused although it
        // is the lower bound, 101 to be refused above the range and 100 to be accepted.
        new PayTypeLoader().loadConfig(new JSONObject("{\"76\":{\"sdk_hand_money\":\"0-100\"}}"));
        assertFalse(checker.checkOrderAmount(activity, newOrder("0"), 76));
        assertFalse(checker.checkOrderAmount(activity, newOrder("101"), 76));
        assertTrue(checker.checkOrderAmount(activity, newOrder("100"), 76));
    }

    @Test
    public void cardCheckerRefusesEmptyAndWrongLengths() {
        CardChecker checker = new CardChecker();
        // newOrder leaves channel and notify url empty, so the copy starts with no serial and no
        // password.
        Order card = newOrder("10").copy();
        assertFalse(checker.checkOrderAmount(activity, card, 73));
        assertEquals(FtnnRes.RStringStr("m4399_rec_empty_serial_passwd"), ShadowToast.getTextOfLatestToast());

        String name = PayTypeLoader.getPayType(73).info.name;
        // A 16-character serial with an 18-character password fails on the serial, and the toast
        // quotes the lengths 17 and 18 together with the pay type's name.
        card.setChannel("1234567890123456");
        card.setNotifyUrl("123456789012345678");
        assertFalse(checker.checkOrderAmount(activity, card, 73));
        assertEquals(String.format(FtnnRes.RStringStr("m4399_rec_error_serial"), name, 17, 18),
                ShadowToast.getTextOfLatestToast());

        card.setChannel("12345678901234567");
        card.setNotifyUrl("1234");
        assertFalse(checker.checkOrderAmount(activity, card, 73));
        assertEquals(String.format(FtnnRes.RStringStr("m4399_rec_error_psword"), name, 17, 18),
                ShadowToast.getTextOfLatestToast());

        card.setNotifyUrl("123456789012345678");
        assertTrue(checker.checkOrderAmount(activity, card, 73));
    }

    @Test
    public void subjectFormattersByOrderAndExcess() {
        // newOrder sets the subject "100 元宝". With excess unsupported the subject comes back
        // unchanged, with excess enabled "+20元宝" is appended, and with an empty subject one is
        // built from the argument, so 8 becomes 80元宝.
        newOrder("6");
        assertEquals("100 元宝", SubjectFormatterFactory.createFormatter().format("8"));

        SdkConfigurer.SettingsParams params = new SdkConfigurer.SettingsParams();
        params.setSupportExcess(true);
        RechargeSettings.getSettings().setSettingsParams(params);
        assertEquals("100 元宝+20元宝", SubjectFormatterFactory.createFormatter().format("8"));

        Order.getInstance().setSubject("");
        assertEquals("80元宝", SubjectFormatterFactory.createFormatter().format("8"));
    }
}
