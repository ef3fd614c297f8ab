/*
 * Fixed Chinese UI texts for the Alipay flow: install and version-check prompts, payment progress
 * and dialog button labels. AliPayInterface shows PAY_SUCCESS and PAY_CANCELLED as toasts after a
 * payment result.
 */
package cn.selrilor.common.payment.alipay;

public class ApliayString {
	
	public static final String PLUGIN_INSTALLED_RECHARGE_HINT=	"支付宝控件安装后请重新充值";
	public static final String CHECKING_SECURE_PAY_VERSION= "正在检测安全支付服务版本";
	public static final String INSTALL_HINT="安装提示";
	public static final String INSTALL_SECURE_PAY_PROMPT="为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。";
	public static final String PLUGIN_INSTALL_FILE_MISSING="支付宝控件的安装文件不存在...";
	public static final String PAYING="正在支付";
	public static final String PAY_SUCCESS="支付成功，请稍候...";
	public static final String PAY_CANCELLED="取消支付";
	public static final String TIP="提示";
	public static final String CONFIRM="确定";
	public static final String CANCEL="取消";
	
}
