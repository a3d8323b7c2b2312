/*
 * Wraps one PayType under its pay id and exposes the parts the pay flows read. Info and PayConfig
 * copy PayType fields when the channel is built. needsInstruction reads the maintenance window
 * from the PayType on every call, so changes to startTime or endTime take effect at once.
 * Selection is a separate mutable flag.
 */
package cn.m4399.recharge.model;

/**
 * A loaded pay channel: its settings from the server and the local XML, and what the pay flows
 * read of them.
 */
public class PayChannel {
    public final String payId;
    public final PayType payType;
    public final Info info;
    public final PayConfig payConfig;
    private boolean selected;

    public PayChannel(String payId, PayType type) {
        this.payId = payId;
        this.payType = type;
        // Info and PayConfig must be built after payType is set, because their field initializers
        // read it; later edits to those PayType fields do not reach them.
        this.info = new Info();
        this.payConfig = new PayConfig();
    }

    /**
     * Whether now is within the channel's maintenance window (epoch seconds).
     */
    public boolean needsInstruction() {
        // Without both bounds there is no window.
        if (payType.startTime == null || payType.endTime == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        long start = parseSeconds(payType.startTime);
        long end = parseSeconds(payType.endTime);
        // Both bounds are inclusive, and an unparsable or negative bound disables the window; for
        // example, start at now-60 and end at now+60 gives true, while a start of "abc" gives
        // false.
        return start >= 0 && end >= 0 && start <= now && now <= end;
    }

    public boolean isAvailable() {
        return !needsInstruction();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private static long parseSeconds(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public class Info {
        public final String name = payType.sdkName;
        public final String amountRange = payType.handMoney;
        public final String instruction = payType.shutdown;
    }

    public class PayConfig {
        public final String servicePhone = payType.hotline;
        public final String hint = payType.unknownErr;
    }

    @Override
    public String toString() {
        return "PayChannel: [" + payId + ", selected=" + selected + ", " + payType + "]";
    }
}
