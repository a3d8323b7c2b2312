/*
 * Decides whether the payment module package on the device is at least minVersion and, if not,
 * whether a bundled or downloaded APK copy can be installed in its place. start must be called
 * first, because it stores the CheckCallback and creates the InstallListener that download,
 * install and every error path use. Each path uses one cached local APK file, placed in an
 * external storage directory or else in the internal files directory. download fills that file
 * over HTTP with a range-aware handler, and install hands it to the system installer through a
 * view intent.
 */
package cn.m4399.iab.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * Iab module download, installation, upgrading manager.
 * 
 */
public class IabModuleInstaller {

    private final String IAB_APK_NAME = "m4399SecurityIab.apk";
    private final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    private final int BUFFER_SIZE = 1024;

    private Context mContext;
    private IabCallbacks.CheckCallback callback;

    /**
     * Lowest accepted versionCode, used for both the installed package and the local archive.
     */
    private final int minVersion;
    /**
     * Computed once in the constructor, so a package installed or upgraded later is only seen by a
     * new instance.
     */
    private final boolean remoteVersionOk;
    private final String downloadUrl;
    private InstallListener listener;
    private AsyncHttpClient httpClient;
    /**
     * Stays false after a failed copy, so the next start tries copying again; after one success it
     * is not repeated.
     */
    private boolean assetsCopied;
    /**
     * Cached by getLocalApkFile on first resolution; later calls return it without checking
     * storage again.
     */
    private File apkFile;

    public IabModuleInstaller(Context context, int minVersion, String downUrl) {
        mContext = context;
        this.minVersion = minVersion;
        downloadUrl = downUrl;
        httpClient = new AsyncHttpClient();

        PackageInfo info = getInstalledPackage("cn.m4399.securepayment");
        remoteVersionOk = (info != null && info.versionCode >= this.minVersion);
    }

    /**
     * Outcomes: installed and new enough reports 0 to the callback at once and creates no
     * listener; installed but old reports 7 when the local archive is usable, else 9; not
     * installed reports 7 when the local archive is usable, else 8. Every non-zero code goes only
     * to the new listener, not to the callback.
     */
    public void start(IabCallbacks.CheckCallback callback) {
        this.callback = callback;
        boolean installed = isSecurePaymentInstalled();
        boolean remoteOk = isRemoteVersionOk();

        // getLocalApkFile creates an empty file if none exists, and an empty or invalid archive
        // parses to null, which counts as not usable.
        boolean localOk = isLocalApkVersionOk();
        // Not copied yet, copy the bundled apk from assets and check again.
        if (!localOk && !assetsCopied) {
            assetsCopied = copyApkFromAssets();
            localOk = isLocalApkVersionOk();
        }

        int statusCode;
        if (installed) {
            if (remoteOk) {
                this.callback.onCheckFinished(new IabResult(0, ""));
                return;
            } else {
                if (localOk) {
                    // Update
                    statusCode = 7;
                } else {
                    // Error for version mismatch
                    statusCode = 9;
                }
            }
        } else {
            if (localOk) {
                // Install
                statusCode = 7;
            } else {
                // NotFound
                statusCode = 8;
            }
        }

        // A new listener is made on each non-zero start and replaces any earlier one, so later
        // download and error events go to the newest listener.
        listener = new InstallListener(mContext, this);
        listener.notifyState(new IabResult(statusCode, ""));
    }

    /**
     * Needs a prior start that set callback and listener. Each failure, whether missing storage,
     * recreate, network or unexpected status, reports code 11 with a formatted message to both the
     * callback and the listener.
     */
    public void download() {
        File apk = getLocalApkFile();
        if (null == apk) {
            String message = getErrorString("m4399_rec_iab_storage_error");
            callback.onCheckFinished(new IabResult(11, message));
            listener.onError(message);
            return;
        } else {
            // Recreate apk file
            if (!recreateApkFile()) {
                String message = getErrorString("m4399_rec_iab_recreate_error");
                callback.onCheckFinished(new IabResult(11, message));
                listener.onError(message);
                return;
            }
        }

        // This local handler hides the callback field, so its methods reach the check callback
        // through IabModuleInstaller.this.
        RangeFileAsyncHttpResponseHandler callback = new RangeFileAsyncHttpResponseHandler(apk) {

            @Override
            public void onStart() {
                listener.onDownloadStart();
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                listener.onDownloadProgress(currentSize, totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, File file) {
                SdkLog.v("onFailure: %d, %s", statusCode, throwable.getMessage());
                String message = IabModuleInstaller.this.getErrorString("m4399_rec_iab_network_error");
                IabModuleInstaller.this.callback.onCheckFinished(new IabResult(11, message));
                listener.onError(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                SdkLog.v("onSuccess: %d, %s", statusCode, file.getAbsolutePath());
                // Statuses 200, 206 and 416 all count as finished; any other status is handled
                // like a network failure.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT
                        || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    listener.onDownloadFinished();
                } else {
                    String message = IabModuleInstaller.this.getErrorString("m4399_rec_iab_network_error");
                    IabModuleInstaller.this.callback.onCheckFinished(new IabResult(11, message));
                    listener.onError(message);
                }
            }
        };

        httpClient.get(mContext, downloadUrl, callback);
    }

    /**
     * Cancels every request this client made for mContext and lets running ones be interrupted;
     * nothing is reported to the callback or listener.
     */
    public void cancel() {
        httpClient.cancelRequests(mContext, true);
    }

    /**
     * Same as download, so the file is emptied again and the transfer starts over.
     */
    public void retry() {
        download();
    }

    public boolean isWeChatInstalled() {
        PackageInfo packageInfo = getInstalledPackage(WECHAT_PACKAGE_NAME);
        if (packageInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the APK readable and executable by all users so the installer process can open it,
     * which matters when it sits in internal storage. Code 0 is reported as soon as the installer
     * activity is started, not when installation completes.
     */
    public void install() {
        File file = getLocalApkFile();
        if (file != null && file.exists()) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Declares the file an Android package archive so the view intent resolves to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);

        callback.onCheckFinished(new IabResult(0, ""));
    }

    private boolean isSecurePaymentInstalled() {
        PackageInfo info = getInstalledPackage("cn.m4399.securepayment");
        if (info != null) {
            return true;
        }

        return false;
    }

    public boolean isRemoteVersionOk() {
        return remoteVersionOk;
    }

    /**
     * Reads the version from the archive on disk without installing it; a missing file or
     * unparsable archive returns false.
     */
    private boolean isLocalApkVersionOk() {
        File apk = getLocalApkFile();
        if (null != apk) {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo packageInfo = manager
                    .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (null != packageInfo) {
                SdkLog.v("Local apk version: %d, lowest available version: %d",
                        packageInfo.versionCode, minVersion);
                return packageInfo.versionCode >= minVersion;
            }
        }
        return false;
    }

    /**
     * Returns null both when the package is absent and when the manager returns null.
     */
    private PackageInfo getInstalledPackage(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.d("The package %s inquired not exist", packageName);
            return null;
        }

        return packageInfo;
    }

    /**
     * Copies the bundled APK asset into the cached local file in 1024-byte chunks; failure to
     * open, write or close turns the result false.
     */
    private boolean copyApkFromAssets() {
        InputStream is = null;
        FileOutputStream fos = null;
        boolean result = false;

        try {
            is = mContext.getAssets().open(IAB_APK_NAME);
            File file = getLocalApkFile();
            fos = new FileOutputStream(file);

            int byteCount = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            // read returns -1 at end of stream, and a positive count otherwise for this non-empty
            // buffer, so the loop ends exactly at the end of the asset.
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }

            result = true;
        } catch (IOException e) {
            result = false;
            SdkLog.v("Copy Iab module from assets failed: %s", e.getMessage());
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                result = false;
            }
        }

        SdkLog.v("Copy Iab apk form assets %s", String.valueOf(result));
        return result;
    }

    /**
     * Returns null when no storage directory can be made or the empty placeholder file cannot be
     * created.
     */
    private File getLocalApkFile() {
        if (null != apkFile) {
            return apkFile;
        }

        File saveFile = getStorageDir();
        if (null == saveFile) {
            return null;
        }
        // Read and execute for all users on the directory let other processes traverse into it and
        // reach the APK.
        saveFile.setReadable(true, false);
        saveFile.setExecutable(true, false);

        apkFile = new File(saveFile, IAB_APK_NAME);
        if (!apkFile.exists()) {
            try {
                if (!apkFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        SdkLog.v("Local Iab apk absolute path: %s", (null != apkFile) ?
                apkFile.getAbsoluteFile() : "");

        return apkFile;
    }

    /**
     * Returns the SDK directory in writable external storage, else in internal storage,
     * or null if neither can be created.
     */
    @SuppressWarnings("deprecation")
    private File getStorageDir() {
        File storageDir = null;
        File targetDir = null;

        // External storage is used only when it is mounted, exists and is writable; otherwise this
        // falls through to the app's files directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory();

            if (storageDir != null && storageDir.exists() && storageDir.canWrite()) {
                String dirName = "m4399SDK";
                targetDir = new File(storageDir.getAbsoluteFile(), dirName);

                if (targetDir != null) {
                    if (targetDir.exists()) {
                        return targetDir;
                    } else {
                        if (targetDir.mkdirs()) {
                            return targetDir;
                        }
                    }
                }
            }
        }

        storageDir = mContext.getFilesDir();
        targetDir = new File(storageDir.getAbsoluteFile(), "m4399SDK");

        if (targetDir != null) {
            if (targetDir.exists()) {
                return targetDir;
            } else {
                if (targetDir.mkdirs()) {
                    return targetDir;
                }
            }
        }

        return null;
    }

    /**
     * createNewFile returns false when the file still exists, so a failed delete makes this report
     * false.
     */
    private boolean recreateApkFile() {
        File file = getLocalApkFile();
        if (null == file) {
            return false;
        }

        file.delete();
        boolean created = false;
        try {
            created = file.createNewFile();
        } catch (IOException e) {
            SdkLog.v("Recreate file failed: %s", e.getMessage());
        }

        return created;
    }

    /**
     * Puts the text of the named string resource into the m4399_rec_iab_upgrade_error template
     * with String.format in the default locale.
     */
    private String getErrorString(String name) {
        return String.format(Locale.getDefault(),
                FtnnRes.RStringStr("m4399_rec_iab_upgrade_error"),
                FtnnRes.RStringStr(name));
    }
}
