/*
 * Shows a payment page inside a WebView by posting the bundle's "data" bytes to its "url", then
 * turns the page's callback address into an activity result. Both WebView clients send messages to
 * the shared handler. The chrome client sends load progress as what 0, and checkUrl, called on
 * every followed link and finished page, sends the outcome as what -1. The handler updates or
 * hides the loading dialog, and for an outcome it sets result code 989 and finishes the activity.
 * The dialog is created lazily on the first page start and hides the WebView while it shows.
 */
package cn.selrilor.common.ui.recharge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.LoadingDialog;

import java.net.URLDecoder;

public class RechargeWeb extends HucnFragment {
	public static final String TAG=RechargeWeb.class.getName();
	private WebView webview;
	private String url;
	private LoadingDialog dialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected View initView() {
		url=mBundle.getString("url");
		containerView=inflater.inflate(RP.layout(context, "hucn_web_layout"), null);
		webview=(WebView)containerView.findViewById(RP.id(context, "hucn_webView"));
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewC());
		webview.setWebChromeClient(new HucnWebClient());
		// When the bundle has no "data", null is posted and the log line shows an empty body.
		byte[] data=null;
		if(mBundle.getByteArray("data")!=null){
			data=mBundle.getByteArray("data");
		}
		L.i("load url="+url+"?"+new String(data==null?new byte[0]:data));
		webview.postUrl(url, data);
		return containerView;
	}
	
	/**设置webview信息 */
	private class WebViewC extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView after checkUrl, so a callback address is
			// reported here and again when it finishes loading; returning true keeps the link from
			// being handed elsewhere.
			checkUrl(url);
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

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling aborts any page with a certificate error instead of loading it.
			handler.cancel();
		}
	}
	
	/**设置webclient信息*/
	private class HucnWebClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress travels as what 0, with the percentage in arg1.
			handler.sendMessage(handler.obtainMessage(0, newProgress, 0));
			super.onProgressChanged(view, newProgress);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		dimissLoadingDialog();
	}
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Both progress and outcome messages are ignored until showLoadingDialog has created
			// the dialog.
			if(dialog!=null){
				dialog.setMsg(HucnString.Lang("正在加载...{0}%", msg.arg1+""));
				if(msg.arg1>=100){
					dimissLoadingDialog();
				}
				// For what -1, arg1 is the status and arg2 the result from checkUrl; "message" is
				// added only when status is 1, result is 0 and text was found.
				if(msg.what==-1){
					//返回信息
					Intent data=new Intent();
					if(msg.arg1==1){
						data.putExtra("show", true);
						if(msg.arg2==1){
							data.putExtra("success", true);
						}else if(msg.obj!=null){
							data.putExtra("message", msg.obj.toString());
						}
					}
					if(mBundle!=null){
						// Appending "" turns a missing fragment entry into the text "null".
						data.putExtra("fragment", mBundle.getString("fragment")+"");
					}
					context.setResult(989, data);
					context.finish(); //销毁当前界面
				}
			}
		}
	};
	
	public void showLoadingDialog(){
		if(!context.isFinishing()){
			if(dialog==null){
				dialog=new LoadingDialog(context, RP.style(context, "HUCNCommonDialog"));
				// The dialog is not cancelable, so back presses reach onKeyListener, which closes
				// both the dialog and the activity.
				dialog.setCancelable(false);
				dialog.setOnCancelListener(cancelListener);
				dialog.setKeyBackListener(onKeyListener);
			}
			if(!dialog.isShowing()){
				dialog.show();
			}
			// The WebView stays hidden while loading; dimissLoadingDialog makes it visible again.
			webview.setVisibility(View.GONE);
		}
	}
	public void dimissLoadingDialog(){
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		if(webview!=null){
			webview.setVisibility(View.VISIBLE);
		}
	}
	
	/**检查是否为支付回调地址*/
	private boolean checkUrl(final String url){
		L.i("web load :"+url);
		// Example: ".../pay/callback?success=false&msg=Card%20declined" gives status 1, result 0
		// and message "Card declined", while a callback without "success" gives status 0 and
		// result 0. Everything after the first "msg=" is taken, including any later parameters.
		if(url.contains("/pay/callback")){
			int status=0; //0:返回上一层  1:弹出对话框
			int result=0; //0:failure 1:success
			String message=null;
			if(url.contains("success")){
				status=1;
				if(url.contains("success=true")){
					result=1;
				}else{ //判断是否有提示对话框
					if(url.contains("msg=")){
						String msg=url.substring(url.indexOf("msg=")+"msg=".length(), url.length());
						message=getMessage(msg);
					}
				}
			}
			handler.sendMessage(handler.obtainMessage(-1, status, result, message));
		}
		return false;
	}
	
	/**获取webview返回地址中的错误提示信息
	 * @param msg 分割后的字符串
	 * @return 错误提示信息
	 */
	private String getMessage(String msg){
		if(msg!=null){
			return URLDecoder.decode(msg);
		}
		return null;
	}
	
	private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			context.finish();
		}
	};
	private LoadingDialog.OnKeyDownListener onKeyListener=new LoadingDialog.OnKeyDownListener() {
		@Override
		public void onKeyBack(Dialog dialog) {
			dialog.dismiss();
			context.finish();
		}
	};

}
