/*
 * Binds to a billing service class inside the payment module package through an explicit intent,
 * then exposes billing checks and a purchase flow over the AIDL interface. connect reports through
 * SetupCallback; only after onServiceConnected has set billingService can isBillingSupported and
 * launchPurchaseFlow work. serviceConnection records whether a binding is held and is used by
 * disconnect to unbind, while billingService is cleared whenever the service is dropped or
 * unbound.
 */
package cn.m4399.iab.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * Set up, tear down billing service for third-party application.
 * 
 */
public class IabServiceBinder {

    private final String SERVICE_CLASS_NAME = "cn.m4399.iab.IabService";

    private Context mContext;
    private ServiceConnection serviceConnection;
    private Im4399InAppBillingService billingService;
    private Im4399InAppBillingCallback.Stub purchaseCallback;
    private boolean connected;

    public IabServiceBinder(Context context) {
        mContext = context;
    }

    public void connect(final IabCallbacks.SetupCallback callback) {
        // A second connect first releases the earlier binding so one connection is not leaked by
        // another.
        if (connected) {
            disconnect();
            SdkLog.d("Service seem to be exist already, so teminate it...");
        }

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = Im4399InAppBillingService.Stub.asInterface(service);
                SdkLog.d("Im4399InAppBillingService connected...");

                // connected becomes true only when a callback was supplied.
                if (null != callback) {
                    IabResult result = new IabResult(0, "Success to connect remote service");
                    callback.onSetupFinished(result);
                    connected = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Do not use disconnect();
                billingService = null;
                // serviceConnection is kept, so a later disconnect still unbinds, and the system
                // may call onServiceConnected again if the service restarts.
                connected = false;

                SdkLog.d("Im4399InAppBillingService disconnected...");
            }
        };

        Intent intent = new Intent();
        intent.setClassName("cn.m4399.securepayment", SERVICE_CLASS_NAME);

        boolean result = false;
        // Checks that the package exposes the service before binding; when it does not, the
        // callback gets code 2 with the no-remote-service message.
        if (mContext.getPackageManager().resolveService(intent, 0) != null) {
            try {
                result = mContext.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                e.printStackTrace();
                SdkLog.e("%s", e.getMessage());
            }

            // Covers both bindService returning false and a SecurityException, each reported as
            // code 2.
            if (!result) {
                callback.onSetupFinished(new IabResult(2,
                        getString("m4399_rec_iab_bind_service_error")));
            }
        } else {
            // Nothing was bound, so disconnect has nothing to unbind.
            serviceConnection = null;
            callback.onSetupFinished(new IabResult(2,
                    getString("m4399_rec_iab_no_remote_service")));
        }
    }

    public void disconnect() {
        // The binding stays until unbound, also while the service is dropped or not yet connected.
        if (serviceConnection != null) {
            if (mContext != null && serviceConnection != null) {
                mContext.unbindService(serviceConnection);
            }
            billingService = null;

            SdkLog.d("Unbind the in-app billing service...");
        }

        serviceConnection = null;
    }

    /**
     * Requires a connected service. The caller's package name and the SDK version string go to the
     * remote side; response 0 yields code 0, any other response yields code 2, and an IPC failure
     * yields code 6.
     */
    public IabResult isBillingSupported(String productType) {
        IabResult result = null;
        try {
            int response = billingService.isBillingSupported(getPackageName(),
                    getString("m4399_rec_sdk_version"), productType);

            if (response != 0) {
                SdkLog.d("In-app billing is not supported %s: %d", productType, response);
                result = new IabResult(2, getString("m4399_rec_iab_support_error"));
            } else {
                result = new IabResult(0, "In-app billing support " + productType);
            }
        } catch (RemoteException e) {
            SdkLog.d("Set up remote service error: %s", e.getMessage());
            result = new IabResult(6, getString("m4399_rec_iab_remote_ipc_error"));
        }

        return result;
    }

    /**
     * Launch in-app billing flow
     * 
     * @param activity The calling activity
     * @param orderInfo The order parameters
     * @param callback Receives the purchase result.
     */
    public void launchPurchaseFlow(final Activity activity, Bundle orderInfo,
            final IabCallbacks.PurchaseCallback callback) {
        SdkLog.d("Launch in-app billing flow.");

        // The stub is kept in a field so it can be registered before the purchase starts and
        // unregistered when the result arrives.
        purchaseCallback = new Im4399InAppBillingCallback.Stub() {

            @Override
            public void onPurchaseResult(Bundle result) throws RemoteException {
                SdkLog.v("Received purchasing result: %s", result.toString());

                IabResult iabresult = null;
                // Only a result that passes SdkSecurity.validateResult has its response_code and
                // response_message passed on; otherwise the caller gets code 13.
                if (SdkSecurity.validateResult(result)) {
                    int responseCode = result.getInt("response_code");
                    String msg = result.getString("response_message");
                    iabresult = new IabResult(responseCode, msg);
                } else {
                    iabresult = new IabResult(13, getString("m4399_rec_iab_validate_error"));
                }

                // Called from the remote side through the binder, so it may run off the main
                // thread.
                callback.onPurchaseFinished(iabresult);

                // Check out the callback anyway
                if (null != billingService) {
                    billingService.unregisterCallback(this);
                }
            }
        };

        try {
            // Registration comes before launchPurchase so a result cannot arrive with no callback
            // registered; a registration failure reports code 5 and skips the launch, while a
            // launch failure reports code 3.
            billingService.registerCallback(purchaseCallback);
        } catch (RemoteException e) {
            callback.onPurchaseFinished(new IabResult(5,
                    getString("m4399_rec_iab_remote_ipc_error")));
            return;
        }

        try {
            SdkLog.v("The order parameters: %s", orderInfo);
            billingService.launchPurchase(getPackageName(), orderInfo);
        } catch (RemoteException e) {
            callback.onPurchaseFinished(new IabResult(3,
                    getString("m4399_rec_iab_remote_ipc_error")));
        }
    }

    private String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * Returns null for a null or empty name instead of looking up a resource.
     */
    private String getString(String name) {
        if (!TextUtils.isEmpty(name)) {
            return FtnnRes.RStringStr(name);
        }

        return null;
    }
}
