/*
 * Walks the user through installing the secure-payment module for an IabModuleInstaller.
 * notifyState asks first; its confirm button calls install or download on the installer. During a
 * download, onDownloadStart, onDownloadProgress, onDownloadFinished and onError drive one progress
 * dialog, which is the only state kept here. The cancel button of each dialog calls
 * installer.cancel.
 */
package cn.m4399.iab.billing;

import android.content.Context;
import android.content.DialogInterface;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

/**
 * The install UI of the secure-payment module: asks before installing or downloading it, shows the
 * download's progress and offers a retry when it fails.
 */
public class InstallListener {
    private final Context context;
    private final IabModuleInstaller installer;
    private FtnnProgressDialog progressDialog;

    public InstallListener(Context context, IabModuleInstaller installer) {
        this.context = context;
        this.installer = installer;
    }

    /**
     * 7: install or upgrade with the bundled module; 8: not found and 9: version too old, both
     * downloaded.
     */
    public void notifyState(IabResult result) {
        // Any code other than 7 takes the download path; codes other than 8, including 9, show the
        // version message.
        final boolean bundled = result.getCode() == 7;
        String message = FtnnRes.RStringStr(bundled ? "m4399_rec_iab_install_tip"
                : result.getCode() == 8 ? "m4399_rec_iab_not_found_tip" : "m4399_rec_iab_version_tip");
        showDialog(message, FtnnRes.RStringStr("m4399_rec_iab_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bundled) {
                    installer.install();
                } else {
                    installer.download();
                }
            }
        });
    }

    public void onDownloadStart() {
        // The dialog opens at 0% so that it appears before the first progress report.
        progressDialog = FtnnProgressDialog.show(context, formatProgress(0, 0));
    }

    public void onDownloadProgress(long current, long total) {
        // Progress reported before onDownloadStart or after the dialog was dismissed is dropped.
        if (progressDialog != null) {
            progressDialog.setMessage(formatProgress(current, total));
        }
    }

    public void onDownloadFinished() {
        dismissProgress();
        // A finished download goes straight to installing, with no second prompt.
        installer.install();
    }

    public void onError(String message) {
        dismissProgress();
        showDialog(message, FtnnRes.RStringStr("m4399_rec_iab_retry"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installer.retry();
            }
        });
    }

    private void showDialog(String message, String positive, DialogInterface.OnClickListener onPositive) {
        new BaseDialog.Builder(context)
                .setTitle(FtnnRes.RStringStr("m4399_rec_iab_title"))
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(FtnnRes.RStringStr("m4399_rec_call_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        installer.cancel();
                    }
                }).build().show();
    }

    private String formatProgress(long current, long total) {
        // Example: 512 of 2048 bytes gives 51200 / 2048 = 25; an unknown or zero total shows 0
        // instead of dividing by zero.
        int percent = total > 0 ? (int) (current * 100 / total) : 0;
        // The string resource must hold one integer placeholder for the percent.
        return String.format(Locale.getDefault(), FtnnRes.RStringStr("m4399_rec_iab_downloading"), percent);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field turns repeat dismisses into no-ops and lets a later download
            // start a new dialog.
            progressDialog = null;
        }
    }
}
