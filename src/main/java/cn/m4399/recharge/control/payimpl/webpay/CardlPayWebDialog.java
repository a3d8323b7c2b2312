/*
 * Shows a full-screen, non-cancelable dialog hosting a WebView that runs a card payment page and
 * reports the outcome to a PayEventListener. CardPayWebClient watches page starts: a URL
 * containing pay_info_display.php reports 4000, one containing ac=display passes the URL to
 * onCheckResult, and any other page shows a loading dialog. A load error reports 7001 with its
 * description. Each reported outcome closes the dialog through finishPayPage, which sets finished
 * so that later page starts and cancels report nothing. The listener is used without null checks,
 * so setPayListener must be called before the page loads.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayEventListener;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

public class CardlPayWebDialog extends DialogFragment {
	private PayEventListener payListener;

	private View rootView;
	private FtnnProgressDialog progressDialog;

	/**
	 * The URL travels in the fragment arguments, so it survives the fragment being recreated.
	 */
	public static CardlPayWebDialog newInstance(String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		CardlPayWebDialog fragment = new CardlPayWebDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Not cancelable, so back presses and outside touches do not close it; onCancel runs only
		// when cancel is called explicitly.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);

		// This placeholder is never shown itself; the first non-result page start replaces it with
		// a dialog that is shown.
		progressDialog = new FtnnProgressDialog(getActivity());

		initWebView();

		return rootView;
	}

	/**
	 * Set once an outcome has been reported; it keeps onCancel silent and makes later page starts
	 * just close the page again.
	 */
	private boolean finished = false;

	@Override
	public void onCancel(DialogInterface dialog) {
		// To avoid triggering the callback after finishing the progress.
		if (!finished) {
			payListener.onCancelled();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void setPayListener(PayEventListener payListener) {
		this.payListener = payListener;
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		WebView wv = rootView.findViewById(FtnnRes
				.RId("pay_webview"));
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		wv.setWebViewClient(new CardPayWebClient());
		// Kept hidden until the first page finishes loading.
		wv.setVisibility(View.INVISIBLE);
		wv.loadUrl(getArguments().getString("url"));
	}

	private boolean hasKeyword(String url, String keyword) {
		return StringUtils.hasKeyword(url, keyword);
	}

	private class CardPayWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SdkLog.v("onPageStarted: " + url);

			// Page starts that come after the outcome was reported are stopped without reporting
			// anything.
			if (finished) {
				finishPayPage(view);
				return;
			}

			// 支付结果通知
			if (hasKeyword(url, "pay_info_display.php")) {
				payListener.onResult(4000, PayResult.messageOf(4000));
				finishPayPage(view);
			}
			// 检查订单支付状态返回结果
			else if (hasKeyword(url, "ac=display")) {
				payListener.onCheckResult(url);
				finishPayPage(view);
			} else {
				String loading = FtnnRes.RStringStr("m4399_rec_on_recharging");
				// A new loading dialog is shown only when none is already showing;
				// FtnnProgressDialog.show returns the shown instance, which replaces the field.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog = FtnnProgressDialog.show(getActivity(),
							loading);
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The WebView starts INVISIBLE and is revealed once a page has loaded; the dismissed
			// dialog is replaced by the next page start.
			view.setVisibility(View.VISIBLE);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
			// The page load is aborted on any certificate error, and the listener gets no callback
			// for it.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Reports 7001 with the WebView's error description, then closes the page.
			payListener.onResult(7001, description);
			finishPayPage(view);
		}

		/**
		 * Nulls progressDialog after dismissing it, so later page starts or onDestroyView do not
		 * touch that instance again.
		 */
		private void finishPayPage(WebView view) {
			view.stopLoading();

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			CardlPayWebDialog.this.dismiss();
			finished = true;
		}
	}
}
