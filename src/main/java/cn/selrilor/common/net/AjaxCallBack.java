package cn.selrilor.common.net;

/**
 * HucnHttpClient回调对象 主要返回数据
 * 
 * @ClassName: AjaxCallBack
 */
public abstract class AjaxCallBack {

	/**
	 * 开始时调用
	 */
	public void onStart() {
	}

	/**
	 * 返回数据时调用
	 * 
	 * @Title: updateView
	 * @return void 返回类型
	 * @param response
	 *            数据格式
	 */
	public <T> void updateView(T response) {
	}

	/**
	 * 結束時調用
	 * 
	 * @Title: onFinish
	 * @return void 返回类型
	 */
	public void onFinish() {

	}

	/**
	 * 失败
	 * 
	 * @Title: onFailure
	 * @return void 返回类型
	 * @param strMsg
	 *            失败信息
	 */
	public void onFailure(String strMsg) {
	}

	/**
	 * 进度
	 * 
	 * @Title: progress
	 * @return void 返回类型
	 */
	public void progress(long progress) {

	}
}
