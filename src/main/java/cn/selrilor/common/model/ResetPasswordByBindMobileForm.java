/*
 * Holds the fields of both reset steps through setters only. The check step needs name and mobile
 * alone, so verifyCode and password stay null until the reset step sets them.
 */
package cn.selrilor.common.model;

/**
 * Account and bound mobile, sent first to check the pair and then, with the SMS code and the new
 * password, to reset the password.
 */
public class ResetPasswordByBindMobileForm {

	private String name;
	private String mobile;
	private String verifyCode;
	private String password;

	public void setName(String name) {
		this.name = name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
