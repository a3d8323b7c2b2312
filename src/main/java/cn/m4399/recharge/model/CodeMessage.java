/*
 * Mutable pair of an integer result code and its message text, held in public fields.
 */
package cn.m4399.recharge.model;

public final class CodeMessage {
    public int code;
    public String message;

    public CodeMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
