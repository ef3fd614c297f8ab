/*
 * Has setters only; platType is an Integer so it stays null when setPlatType is never called.
 */
package cn.selrilor.common.model;

/**
 * Account name and password sent to login, register, verify and the password resets. platType is
 * set only for third-party accounts (4 = QQ, 3 = Sina); left null, it is not sent.
 */
public class AuthForm {

	private String name;
	private String password;
	private Integer platType;

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPlatType(int platType) {
		this.platType = platType;
	}

}
