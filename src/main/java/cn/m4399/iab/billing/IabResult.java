/*
 * Immutable code and message pair passed to the callbacks; code 0 means success, and any other
 * value carries a status or error defined by whoever creates it.
 */
package cn.m4399.iab.billing;

/**
 * 
 * 信息传递类
 * 
 * @description 通用结果信息传递类，在接口间通过此类传递各种状态信息、错误和成功等。
 * 
 */
public class IabResult {

    private int code;
    private String message;

    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * get response code
     */
    public final int getCode() {
        return code;
    }

    /**
     * get result message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * determine success
     */
    public boolean isSuccess() {
        // Only code 0 counts as success; for example, codes 7 or 11 from the installer both return
        // false.
        if (code == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IabResult [mCode=").append(code)
            .append(", mMessage=").append(message).append("]");
        return sb.toString();
    }
}
