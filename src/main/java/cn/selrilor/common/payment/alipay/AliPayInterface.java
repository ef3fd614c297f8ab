/*
 * Starts an Alipay payment from an Activity and turns the result into toasts and a success
 * callback. openAlipay stores the callback and returns at once when MobileSecurePayHelper does not
 * detect the pay client. Otherwise it hands the signed order to MobileSecurePayer along with
 * mHandler and the RQF_PAY id. The result arrives later as a Message on mHandler, which cuts the
 * status and memo out of the result string and picks a toast. Only one instance is kept in
 * _instance, so every user shares the same Activity and the last callback set.
 */
package cn.selrilor.common.payment.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.selrilor.common.utils.L;

public class AliPayInterface {

	/**
	 * Internal status codes, used only by the result switch in mHandler.
	 */
	public static final byte PAY_TRUE = 0;
	public static final byte PAY_FAIL = 1;
	public static final byte PAY_CANCEL = 2;

	private ICallBack callBack;
	private Activity context;

	public static AliPayInterface _instance = null;

	private AliPayInterface(Activity aty) {
		this.context = aty;
	}

	public static void setInstance(Activity aty) {
		AliPayInterface._instance = new AliPayInterface(aty);
	}

	/**
	 * The Activity argument is used only when no instance exists yet; later calls return the
	 * existing instance unchanged, whereas setInstance always replaces it.
	 */
	public static AliPayInterface getInstance(Activity aty) {
		if (_instance == null)
			_instance = new AliPayInterface(aty);
		return _instance;
	}

	public interface ICallBack {
		void onSuccess();
	}

	/**
	 * 打开支付宝
	 * @param signInfo
	 *            已签名的订单信息
	 */
	public void openAlipay(String signInfo, ICallBack callBack) {
		this.callBack = callBack;
		// 检查是否存在支付宝客户端
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this.context);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
			return;

		try {
			MobileSecurePayer msp = new MobileSecurePayer();

			msp.pay(signInfo, mHandler, AlixId.RQF_PAY, this.context);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	String getSignType() {
		String getSignType = "sign_type=" + "\"RSA\"";
		return getSignType;
	}

	/**
	 * 签名
	 * @param content
	 * @return
	 */
	String sign(String signType, String content) {
		// The signType argument is not used; content is passed to Rsa.sign together with a literal
		// key.
		return Rsa.sign(content, "1111");
	}

	/**
	 * the handler use to receive the pay result. 这里接收支付结果，支付宝手机端同步通知
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				L.i("HUCN", "Alipay=" + strRet);
				switch (msg.what) {
				case AlixId.RQF_PAY:

					try {
						String memo = "memo=";
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						// If either marker is missing, indexOf gives -1 and substring throws; the
						// inner catch then logs the error and no toast is shown.
						int imemoEnd = strRet.indexOf(";result=");
						memo = strRet.substring(imemoStart, imemoEnd);

						String resultStatus = "resultStatus=";

						// 从反馈集中截取交易状态码
						int iresultStart = strRet.indexOf(resultStatus);
						// The extra 1 skips one character after resultStatus=, so for a string
						// such as resultStatus={9000};memo={};result={} the status runs from just
						// after the brace up to the first closing brace, giving 9000.
						iresultStart += resultStatus.length() + 1;
						int iresultEnd = strRet.indexOf("}");
						resultStatus = strRet.substring(iresultStart, iresultEnd);
						Log.i("HUCN", "resultStatus=" + resultStatus);
						byte status = PAY_FAIL;

						/**
						 * 支付成功
						 */
						if (resultStatus.equals("9000"))
							status = PAY_TRUE;

						/**
						 * 支付取消
						 */
						if (resultStatus.equals("6001"))
							status = PAY_CANCEL;
						// Braces around the memo are removed, so a memo of {} becomes empty and a
						// failure then shows no toast.
						memo = memo.replace("{", "");
						memo = memo.replace("}", "");
						switch (status) {
						case PAY_TRUE:

							Toast.makeText(AliPayInterface.this.context,
									ApliayString.PAY_SUCCESS, Toast.LENGTH_SHORT).show();
							if (callBack != null)
								callBack.onSuccess();

							break;
						case PAY_FAIL:
							if (!memo.equals("")) {
								Toast.makeText(AliPayInterface.this.context, memo,
										Toast.LENGTH_SHORT).show();
							}
							break;
						case PAY_CANCEL:
							Toast.makeText(AliPayInterface.this.context,
									ApliayString.PAY_CANCELLED, Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Turns a dialog cancel into a back-key press on the Activity, passing a null KeyEvent.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
