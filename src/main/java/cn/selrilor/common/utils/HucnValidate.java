/*
 * Static checks for blank text, field lengths and regular-expression matches.
 */
package cn.selrilor.common.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**验证主类*/
public class HucnValidate {
	/**私有化类*/
	private HucnValidate(){}
	/**
	 * @param str
	 * @return 判断字符串是否为空
	 */
	public static boolean isEmpty(String str) {
		// The literal text "null" also counts as empty.
		if (TextUtils.isEmpty(str) || "null".equals(str)) {
			return true;
		}
		return false;
	}

	public static boolean isValidAccount(String str) {
		// Length is counted after trimming and must be 5 to 15 inclusive; null input throws.
		if (str.trim().length() < 5 || str.trim().length() > 15) {
			return false;
		}
		return true;
	}

	public static boolean isValidPassword(String password) {
		if (password.trim().length() < 6 || password.trim().length() > 15) {
			return false;
		}
		return true;
	}
	
	/**正则表达式
	 * @param str 需要验证的字符串
	 * @param regex 验证的正则表达式
	 * @return
	 */
	public static boolean regex(String str,String regex){
		boolean result = false;
		// Empty input and an invalid pattern both give false, and matches() requires the whole
		// string to match.
		if(!TextUtils.isEmpty(str)){
			try{
				Pattern pa = Pattern.compile(regex); 
				Matcher m = pa.matcher(str); 
				result=m.matches(); 
			}catch (Exception e) {
				result=false;
			}
		}
		return result;
	}
	/**判断是否是数字*/
	public static boolean isNumeric(String str){
		// Accepts positive integers without leading zeros: "12" passes, while "0" and "007" fail.
		return regex(str,"^[1-9]\\d*$");
	}
}
