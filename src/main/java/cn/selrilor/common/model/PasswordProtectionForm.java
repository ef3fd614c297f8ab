/*
 * Works as an outgoing form whose setters fill the account, the password and up to two question
 * and answer pairs, and as a reply object. Only question1 has a getter, so the other fields are
 * never read back from this class.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Security questions and answers. Sent to set, verify or reset by password protection (unset
 * fields stay null and are not sent), and also the reply of the question look-up, whose parse
 * reads the first question.
 */
public class PasswordProtectionForm implements JsonResponse {

	private String name;
	private String password;
	private String question1;
	private String answer1;
	private String question2;
	private String answer2;

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getQuestion1() {
		return question1;
	}

	public void setQuestion1(String question1) {
		this.question1 = question1;
	}

	public void setAnswer1(String answer1) {
		this.answer1 = answer1;
	}

	public void setQuestion2(String question2) {
		this.question2 = question2;
	}

	public void setAnswer2(String answer2) {
		this.answer2 = answer2;
	}

	@Override
	public void parse(JSONObject object) {
		// Only question1 is overwritten, so a form reused after a parse still carries any name,
		// password or answers set earlier.
		question1 = JsonUtil.getString(object, "question1");
	}

}
