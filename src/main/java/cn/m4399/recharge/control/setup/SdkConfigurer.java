/*
 * Applies host-supplied settings. apply switches SdkLog on or off from the debug flag, then hands
 * the whole SettingsParams object to the RechargeSettings singleton. SettingsParams is a plain
 * holder filled through its setters before apply is called.
 */
package cn.m4399.recharge.control.setup;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * Configure the global configuration parameters
 */
public final class SdkConfigurer {

  /**
   * Fill the params first; the logging switch is read from them at this point, and the same object
   * is what RechargeSettings receives.
   */
  public void apply(SettingsParams params) {
    SdkLog.setLogEnabled(params.isDebugEnabled());
    RechargeSettings settings = RechargeSettings.getSettings();
    settings.setSettingsParams(params);
  }

  /**
   * Defaults: debug and excess payment are off and orientation is 0. Game union, game name and
   * extra params stay null until set.
   */
  public static class SettingsParams {
    private boolean debugEnabled = false;

    private String gameUnion;

    private String gameName;

    private int orientation = 0;
    /**
     * Whether paying more than the order amount is supported
     */
    private boolean supportExcess = false;

    private String extraParams;

    public SettingsParams() {}

    public boolean isDebugEnabled() {
      return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
      this.debugEnabled = debugEnabled;
    }

    public String getGameUnion() {
      return gameUnion;
    }

    public void setGameUnion(String gameUnion) {
      this.gameUnion = gameUnion;
    }

    public String getGameName() {
      return gameName;
    }

    public void setGameName(String gameName) {
      this.gameName = gameName;
    }

    public int getOrientation() {
      return orientation;
    }

    public void setOrientation(int orientation) {
      this.orientation = orientation;
    }

    public boolean isSupportExcess() {
      return supportExcess;
    }

    public void setSupportExcess(boolean supportExcess) {
      this.supportExcess = supportExcess;
    }

    public String getExtraParams() {
      return extraParams;
    }

    public void setExtraParams(String extraParams) {
      this.extraParams = extraParams;
    }
  }
}
