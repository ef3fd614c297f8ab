/*
 * Carries an int error code beside the message, read back through getErrorCode.
 */
package cn.selrilor.common.exc;

/**
 * 网络请求异常，带有错误代码（见 ErrorHandler 中的代码）
 */
public class EdgException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public EdgException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
