package cn.m4399.recharge.model.callback;

/**
 * Events of a pay page: a result it reached, a result URL to check, or the user leaving it.
 */
public interface PayEventListener {
    /**
     * code and msg describe the result the page reached.
     */
    void onResult(int code, String msg);

    void onCheckResult(String url);

    void onCancelled();
}
