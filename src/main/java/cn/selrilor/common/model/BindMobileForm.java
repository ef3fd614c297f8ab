/*
 * Request holder with setters only; both fields are null until set.
 */
package cn.selrilor.common.model;

/**
 * Mobile number and the SMS code that confirms it, sent to bind the number to the account.
 */
public class BindMobileForm {

	private String mobile;
	private String verifyCode;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

}
