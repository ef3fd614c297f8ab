/*
 * Shows a web page in a WebView built from the "title" and "url" arguments, and turns the page
 * body into a result once a callback URL has been reached often enough. The WebViewClient shows a
 * loading dialog when a page starts. When a page finishes, it passes the URL to checkUrl, which
 * counts URLs containing the "callback" argument. On the count equal to "repeat", checkUrl hides
 * the view and runs script that hands the body to HtmlHandler. Progress and that body both travel
 * as messages to the shared Handler, which updates or dismisses the dialog and calls setResult. A
 * file request from the page waits in mUploadMessage until onActivityResult answers it.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.LoadingDialog;

/**
 * 
 * Web普通窗口
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class WebFragment extends HucnFragment {
	// Starts empty so that loadUrl gets a string even when the "url" argument is missing or empty.
	private String url = "";
	private WebView webview;
	// Counts finished pages whose URL contains the callback string. It is never reset, so the
	// capture happens only once, on the exact count equal to "repeat".
	private int repeat;
	private LoadingDialog dialog;
	private ValueCallback<Uri> mUploadMessage;
	// Set by checkUrl just before the script runs and cleared by the first HtmlHandler.show call,
	// so other calls to show from the page are ignored. It is volatile because WebView calls
	// JavaScript interface methods on a background thread.
	private volatile boolean awaitingResult;
	public static final String TAG = WebFragment.class.getName();
	@Override
	protected View initView() {
		setTitle(mBundle.getString("title") == null ? "" : mBundle.getString("title"));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);

		if (!TextUtils.isEmpty(mBundle.getString("url"))) {
			url = mBundle.getString("url");
		}
		webview = new WebView(context);
		webview.setWebViewClient(new WebViewC());
		webview.setWebChromeClient(new HucnWebClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposed to page script as window.handler, the name that the script injected by checkUrl
		// calls.
		webview.addJavascriptInterface(new HtmlHandler(), "handler");
		// Downloads are handed to whatever app handles ACTION_VIEW for the URL instead of being
		// fetched by the WebView.
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
		webview.loadUrl(url);
		L.i("load url=" + url);
		return webview;
	}

	private class WebViewC extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link stays in this WebView; returning true tells WebView the URL was handled
			// here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showLoadingDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			checkUrl(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}

	private class HucnWebClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Message 0 carries the percent in arg1. The Handler updates the dialog text at 60 and
			// dismisses the dialog at 100.
			handler.sendMessage(handler.obtainMessage(0, newProgress, 0));
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * Not an override: WebView looks these overloads up by signature, and the other two forms
		 * delegate here, ignoring acceptType and capture.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			i.putExtra("fragment", TAG);
			startActivityForResult(Intent.createChooser(i, "File Chooser"), HUCNExtra.REQUESTCODE);
		}

		/**
		 * The one-argument form that WebView looks up by signature; it delegates to the
		 * two-argument form with an empty acceptType.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the loading dialog when the fragment stops, so it is not left showing.
		dimissLoadingDialog();
	}

	class HtmlHandler {
		/**
		 * Forwards the body as message 1 with arg1 100, so the Handler both closes the dialog and
		 * posts the result.
		 */
		public void show(String data) {
			if (!awaitingResult) {
				return;
			}
			awaitingResult = false;
			handler.sendMessage(handler.obtainMessage(1, 100, 0, data));
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while no dialog exists are dropped, including a message 1
			// result.
			if (dialog != null) {
				dialog.setMsg(HucnString.Lang("正在加载...{0}%", msg.arg1 + ""));
				if (msg.arg1 >= 100) {
					dimissLoadingDialog();
					if (msg.what == 1 && msg.obj != null) {
						setResult("data", (String) msg.obj);
					}
				}
			}
		}
	};

	public void showLoadingDialog() {
		if (!context.isFinishing()) {
			if (dialog == null) {
				dialog = new LoadingDialog(context, RP.style(context, "HUCNCommonDialog"));
				// Touch and back do not cancel the dialog; a back press goes to onKeyListener
				// instead.
				dialog.setCancelable(false);
				dialog.setOnCancelListener(cancelListener);
				dialog.setKeyBackListener(onKeyListener);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	public void dimissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	// Example: with "repeat" 2, the first matching URL raises the count to 1 and nothing else
	// happens. The second raises it to 2, hides the view and injects the script. If "repeat" is
	// absent, getInt gives 0, and since the count starts at 1 the capture never runs.
	private void checkUrl(String url) {
		L.i("url==" + url);
		if (mBundle == null) {
			return;
		}
		String callback = mBundle.getString("callback");
		if (url != null && callback != null && url.contains(callback)) {
			repeat++;
			if (repeat == mBundle.getInt("repeat")) {
				webview.setVisibility(View.GONE);
				awaitingResult = true;
				webview.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == HUCNExtra.REQUESTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled or failed pick still calls onReceiveValue, with null, so the page's
			// request is always answered once.
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (!context.isFinishing()) {
				context.finish();
			}
		}
	};

	// A back press during loading closes the dialog and the whole host activity.
	private LoadingDialog.OnKeyDownListener onKeyListener = new LoadingDialog.OnKeyDownListener() {

		@Override
		public void onKeyBack(Dialog dialog) {
			dimissLoadingDialog();
			if (!context.isFinishing()) {
				context.finish();
			}
		}
	};
}
