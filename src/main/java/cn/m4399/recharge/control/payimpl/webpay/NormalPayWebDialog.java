/*
 * Shows a full-screen dialog hosting a WebView for a web payment page, and reports the same
 * outcomes to a PayEventListener as the card dialog does: 4000 for a pay_info_display.php page,
 * onCheckResult for an ac=display URL and 7001 on a load error. Unlike that dialog, it stays
 * cancelable and intercepts the back key to ask for confirmation while the payment is running.
 * Confirming cancels the dialog, and onCancel then reports onCancelled unless an outcome was
 * already reported. One loading dialog is created up front, shown on each non-result page start
 * and hidden when a page finishes.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayEventListener;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * WEB支付页面
 * 
 */
public class NormalPayWebDialog extends DialogFragment {
	private PayEventListener payListener;

	private View rootView;
	private FtnnProgressDialog progressDialog;

	/**
	 * cardType is stored under "card_type" but is not read in this class.
	 */
	public static NormalPayWebDialog newInstance(boolean cardType, String url) {
		Bundle args = new Bundle();
		args.putBoolean("card_type", cardType);
		args.putString("url", url);
		NormalPayWebDialog fragment = new NormalPayWebDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);

		// Created once and reused: onPageStarted shows it and onPageFinished only hides it, so the
		// same instance serves every page.
		progressDialog = new FtnnProgressDialog(getActivity(),
				FtnnRes.RStringStr("m4399_rec_on_opening_web"));

		initWebView();

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(final DialogInterface webDialog, int keyCode,
					KeyEvent event) {
				// Back on a running payment asks for confirmation first. Confirming cancels the
				// dialog, and onCancel tells the listener.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& event.getRepeatCount() == 0 && !finished) {
					BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
					builder.setTitle(
							FtnnRes.RStringStr("m4399_rec_pay_web_promot"))
							.setCancelable(false)
							.setMessage(
									FtnnRes.RStringStr("m4399_rec_pay_web_message"))
							.setNegativeButton(
									FtnnRes.RStringStr("m4399_rec_pay_web_cancel"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Dismisses only the confirmation prompt; the payment
											// page stays open.
											dialog.dismiss();
										}
									})
							.setPositiveButton(
									FtnnRes.RStringStr("m4399_rec_pay_web_ok"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Calls cancel rather than dismiss, so onCancel runs
											// and the listener hears onCancelled.
											webDialog.cancel();
										}
									}).build().show();
					// Consuming the release stops the default back handling from cancelling the
					// dialog without asking.
					return true;
				} else {
					// Once finished, back passes through and closes the dialog normally, and
					// onCancel then stays silent.
					return false; // pass on to be processed as normal
				}
			}
		});

		return rootView;
	}

	/**
	 * Set in finishPayPage once an outcome has been reported; it gates onCancel, the back-key
	 * prompt and later page starts.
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

		wv.setWebViewClient(new NormalPayWebClient());
		wv.setVisibility(View.INVISIBLE);
		// The WebView stays hidden until onPageFinished first reveals it.
		wv.loadUrl(getArguments().getString("url"));
	}

	private class NormalPayWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SdkLog.v("onPageStarted: " + url);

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
				// Shows the shared loading dialog for every page that is not a result page.
				progressDialog.show();
			}
		}

		private void finishPayPage(WebView view) {
			view.stopLoading();

			// Only a showing dialog is dismissed and dropped; a hidden one stays referenced, and
			// onDestroyView dismisses it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			NormalPayWebDialog.this.dismiss();
			finished = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			view.setVisibility(View.VISIBLE);
			if (progressDialog != null) {
				// Uses hide rather than dismiss, so the next page start can show the same instance
				// again.
				progressDialog.hide();
			}
			// Gives the WebView focus once the page is visible, so it receives input.
			view.requestFocus();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
			// Aborts the load on any certificate error without telling the listener.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Reports 7001 with the WebView's description, then closes the dialog.
			payListener.onResult(7001, description);
			finishPayPage(view);
		}
	}

	private boolean hasKeyword(String url, String keyword) {
		return StringUtils.hasKeyword(url, keyword);
	}
}
