/*
 * Holds one shared SettingsParams and reads the game union, the game name and the excess flag from
 * it. Until setSettingsParams runs, the getters read a default SettingsParams. Each call replaces
 * the whole object, so fields set by an earlier call are lost.
 */
package cn.m4399.recharge;

import cn.m4399.recharge.control.setup.SdkConfigurer.SettingsParams;

/**
 * The game's settings, as applied by SdkConfigurer.
 */
public class RechargeSettings {
    private static final RechargeSettings settings = new RechargeSettings();
    private SettingsParams params = new SettingsParams();

    public static RechargeSettings getSettings() {
        return settings;
    }

    public void setSettingsParams(SettingsParams params) {
        this.params = params;
    }

    public String getGameUnion() {
        return params.getGameUnion();
    }

    public String getGameName() {
        return params.getGameName();
    }

    public boolean isSupportExcess() {
        return params.isSupportExcess();
    }
}
