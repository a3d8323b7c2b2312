package cn.m4399.iab.billing;

/**
 * 
 * 在线支付的回调接口
 * 
 * @description 定义在线支付的回调接口，包括模块安装进度回调接口、服务初始化回调接口和购买回调接口。
 * 
 */
public abstract class IabCallbacks {

    /**
     * 
     * 模块安装进度回调接口
     * 
     */
    public interface CheckCallback {
        /**
         * 
         * 模块安装完成回调
         * 
         * @param result The check result
         * @description When the result code is 0 this installation completed
         */
        public void onCheckFinished(IabResult result);
    }

    /**
     * 
     * 服务初始化完成回调接口
     * 
     */
    public interface SetupCallback {
        /**
         * 
         * 服务初始化完成回调
         * 
         * @param result The setup result
         * @description When the result code is 0, the initialization is successful.
         */
        public void onSetupFinished(IabResult result);
    }

    /**
     * 
     * 购买流程完成回调接口
     * 
     */
    public interface PurchaseCallback {
        /**
         * 
         * 购买流程完成回调
         * 
         * @param result The purchase result
         * @description Check out this callback for details. When the result code is 0,
         *              the purchase flow become completed.
         */
        public void onPurchaseFinished(IabResult result);
    }

}
