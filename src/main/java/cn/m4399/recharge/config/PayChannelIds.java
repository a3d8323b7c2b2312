package cn.m4399.recharge.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PayChannelIds {
    /**
     * The fixed-amount SMS channel. It is also listed in excludedPayIds.
     */
    public static final int SMS_CME307_FIXED = 307;

    /**
     * SMS-billed channels; of these only the primary SMS channel is loaded.
     */
    public static final Set<Integer> excludedPayIds = new HashSet<Integer>(
            Arrays.asList(79, 80, 86, 116, 117, 118, SMS_CME307_FIXED));

    /**
     * The channel the game chose, -1 for none.
     */
    public static int selectedPayId = -1;
}
