/*
 * Walks a user through adding security questions in three stages shown on one inflated layout:
 * password check, question and answer entry, then a read-only summary before sending. One submit
 * button drives the flow. Its listener picks the action from whichever stage layout is visible,
 * and the step field moves forward only after the matching local check or server callback
 * succeeds. The two question pickers draw from the fixed HucnString.Questions table, and picking
 * in one rebuilds the other's list without the chosen question. The account name is always read
 * from the fragment bundle key "username".
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.PasswordProtectionForm;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.DropView;
import cn.selrilor.common.view.HucnEditText;
import cn.selrilor.common.view.adapter.HucnListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：密保设置界面
 */
public class SecretSettingFrgment extends HucnFragment {
	
	public static final String TAG = SecretSettingFrgment.class.getName();
	
	//界面展现步骤
	private byte step = 1;
	//总步骤
	private final byte totalPage = 4;
	
	//密码校对与确认界面
	private LinearLayout layout1;
	//完成信息输入
	private LinearLayout layout2;
	//最后密保信息确认
	private LinearLayout layout3;
	
	//下拉框
	private DropView dropView1;
	/**
	 * One picker per question. Each picker is bound in initDropView to its own anchor view and
	 * adapter.
	 */
	private DropView dropView2;

	//密码
	private HucnEditText passText;
	//问题
	private HucnEditText q1Text;
	/**
	 * Question fields are ordinary editable text, so the user can also type a question that is not
	 * in the table.
	 */
	private HucnEditText q2Text;
	//答案
	private HucnEditText a1Text;
	private HucnEditText a2Text;
	
	//问题表
	private List<String> questions1;
	/**
	 * Choices offered by each picker: the whole table minus the question currently chosen for the
	 * other slot. The list is replaced, not edited, on every pick in the other picker.
	 */
	private List<String> questions2;
	/**
	 * Rows are read through the getValue callback, which looks up the current list field, so
	 * reassigning the field changes what rows render.
	 */
	private HucnListAdapter<String> adapter1;
	private HucnListAdapter<String> adapter2;
	
	@Override
	protected View initView() {
		setTitle(getString(RP.string(context, "hucn_setting_add_scret")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		// Everything below looks views up in this inflated layout, so inflation must come first.
		containerView = inflater.inflate(RP.layout(context, "hucn_setting_secret_layout"), null);
		containerView.findViewById(RP.id(context, "hucn_setting_secret_submit_btn")).setOnClickListener(submitListener);
		
		layout1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_layout1"));
		layout2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_layout2"));
		layout3 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_layout3"));
		
		// initEditView must run before initDropView, because initDropView writes the default
		// questions into q1Text and q2Text.
		initEditView();
		initDropView();
		
		//初始化步骤
		setCurrentPage(step, totalPage);
		return containerView;
	}
	
	//创建编辑框
	private HucnEditText createEditText(){
		// Shared builder for question and answer fields: visible plain text, a clear control, and
		// a 25-character cap, wider than the 15 used for the password.
		HucnEditText editText = new HucnEditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setDeleteEnable(true);
		//设置长度限制
		editText.setMaxLength(25);
		return editText;
	}
	
	//初始化编辑框
	private void initEditView(){
		// The password field is built separately as masked text capped at 15 characters.
		passText = new HucnEditText(context);
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		//设置长度限制
		passText.setMaxLength(15);
		passText.setDeleteEnable(true);
		passText.setHint(getString(RP.string(context, "hucn_password_hint")));
		q1Text = createEditText();
		q1Text.setHint(getString(RP.string(context, "hucn_setting_question_tip1")));
		q2Text = createEditText();
		q2Text.setHint(getString(RP.string(context, "hucn_setting_question_tip1")));
		a1Text = createEditText();
		a1Text.setHint(getString(RP.string(context, "hucn_setting_question_tip2")));
		a2Text = createEditText();
		a2Text.setHint(getString(RP.string(context, "hucn_setting_question_tip2")));
		
		// Each field goes into an empty container found by id. A missing id makes findViewById
		// return null, and addView then throws.
		LinearLayout l1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_user_password"));
		LinearLayout q1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_user_question_tv1"));
		LinearLayout q2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_user_question_tv2"));
		LinearLayout a1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_user_answer_tv1"));
		LinearLayout a2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_user_answer_tv2"));
		
		l1.addView(passText);
		q1.addView(q1Text);
		q2.addView(q2Text);
		a1.addView(a1Text);
		a2.addView(a2Text);
	}
	
	//初始化下拉框
	private void initDropView(){
		dropView1 = new DropView(context);
		dropView2 = new DropView(context);
		
		LinearLayout d1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_questions_drop_btn1"));
		LinearLayout d2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_secret_questions_drop_btn2"));
		d1.addView(dropView1);
		d2.addView(dropView2);
		
		// Default questions are table entries 0 and 1, so both slots start distinct. This needs at
		// least two entries in the table.
		q1Text.setText(HucnString.Questions[0]);
		q2Text.setText(HucnString.Questions[1]);
				
		// Each picker starts without the other slot's default. With a five-question table, each
		// picker begins with four choices.
		questions1 = getList(HucnString.Questions[1]);
		adapter1 = new HucnListAdapter<String>(context, questions1, new HucnListAdapter.IListListener() {

			@Override
			public String getValue(int position) {
				return questions1.get(position);
			}

			@Override
			public void delete(int position) {

			}

			@Override
			public void loadMoreDate() {

			}

			@Override
			public void click(int position) {
				// Picking here sets question one and rebuilds the second picker's choices without
				// it. Typed text can still produce equal questions, which verify catches.
				String temp = questions1.get(position);
				q1Text.setText(temp + "");
				questions2 = getList(temp);
				// adapter2 is assigned only after this listener is created, hence the null check.
				if(adapter2 != null){
					adapter2.notifyDataSetChanged();					
				}
			}
		}, false);
		
		questions2 = getList(HucnString.Questions[0]);
		adapter2 = new HucnListAdapter<String>(context, questions2, new HucnListAdapter.IListListener() {

			@Override
			public String getValue(int position) {
				return questions2.get(position);
			}

			@Override
			public void delete(int position) {

			}

			@Override
			public void loadMoreDate() {

			}

			@Override
			public void click(int position) {
				// Mirror of the first picker: this sets question two and rebuilds the first
				// picker's choices.
				String temp = questions2.get(position);
				q2Text.setText(temp + "");
				
				questions1 = getList(temp);
				if(adapter1 != null){
					adapter1.notifyDataSetChanged();					
				}
			}
		}, false);
		
		
		dropView1.setAdapter(containerView.findViewById(RP.id(context, "hucn_setting_secret_questions_layout1")), adapter1);
		dropView2.setAdapter(containerView.findViewById(RP.id(context, "hucn_setting_secret_questions_layout2")), adapter2);	
	}
	
	//更改界面
	private void resetView(){
		// Shows exactly one stage layout for steps 1 to 3. The page indicator is updated whatever
		// the step is.
		if(step == 1){
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.GONE);
		} else if(step == 2){
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			layout3.setVisibility(View.GONE);
		} else if(step == 3){
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
		}
		setCurrentPage(step, totalPage);
	}
	
	private View.OnClickListener submitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The visible layout, not the step field, chooses the action, so every change to step
			// must be followed by resetView.
			if(layout1.getVisibility() == View.VISIBLE){
				//验证
				verifyUser();
			} else if(layout2.getVisibility() == View.VISIBLE){
				// On valid input the view moves to the summary stage first and then fills its
				// texts. Nothing is sent until the next click.
				if(verify()){
					step = 3;
					resetView();
					//完成信息设置
					sureTheAnser();
				}
			} else if(layout3.getVisibility() == View.VISIBLE){
				//提交密保
				submitTheSecret();
			}
		}
	};
	
	//验证用户
	private void verifyUser(){
		String pass = passText.getText().toString();
		// An empty password stops here with a toast. Otherwise the bundle name and the typed
		// password are sent, and only the success callback moves on to stage two.
		if(HucnValidate.isEmpty(pass)){
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_password_hint")));
			return;
		}
		//验证
		AuthForm form = new AuthForm();
		form.setName(mBundle.getString("username"));
		form.setPassword(passText.getText().toString());
		HucnDataCenter.getInstance().verifyUser(context, new AjaxCallBack() {
			
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				step = 2;
				resetView();
			}
		}, form);
	}
	
	//验证
	private boolean verify(){
		// Checks run in order: both questions present, both answers present, questions differ.
		// Only the first failure is toasted. For example, equal questions with a blank answer
		// report the missing answer. The question comparison is exact and case-sensitive.
		String q1 = q1Text.getText().toString();
		String q2 = q2Text.getText().toString();
		String a1 = a1Text.getText().toString();
		String a2 = a2Text.getText().toString();
		if(HucnValidate.isEmpty(q1) || HucnValidate.isEmpty(q2)){
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_setting_question_tip1")));
			return false;
		} 
		if(HucnValidate.isEmpty(a1) || HucnValidate.isEmpty(a2)){
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_setting_question_tip2")));
			return false;
		}
		//两个问题不能相同
		if(q1.equals(q2)){
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_setting_question_tip3")));
			return false;
		}
		return true;
	}
	
	//显示答案
	private void sureTheAnser(){
		// Copies the four entries into the summary texts, each prefixed by the question or answer
		// label, then relabels the submit button for the final stage.
		TextView tv1 = (TextView) containerView.findViewById(RP.id(context, "hucn_setting_secret_tv1"));
		TextView tv2 = (TextView) containerView.findViewById(RP.id(context, "hucn_setting_secret_tv2"));
		TextView tv3 = (TextView) containerView.findViewById(RP.id(context, "hucn_setting_secret_tv3"));
		TextView tv4 = (TextView) containerView.findViewById(RP.id(context, "hucn_setting_secret_tv4"));
		
		String question = getString(RP.string(context, "hucn_reset_pwd_question"));
		String answer = getString(RP.string(context, "hucn_reset_pwd_answer"));
		tv1.setText(question + q1Text.getText().toString());
		tv2.setText(answer + a1Text.getText().toString());
		tv3.setText(question + q2Text.getText().toString());
		tv4.setText(answer + a2Text.getText().toString());
		
		//修改按钮文字
		Button btn = (Button) containerView.findViewById(RP.id(context, "hucn_setting_secret_submit_btn"));
		btn.setText("确定");
	}
	
	//提交密保
	private void submitTheSecret(){
		// The password checked in stage one is sent again, with the name and both question–answer
		// pairs read from the fields at submit time.
		PasswordProtectionForm form = new PasswordProtectionForm();
		form.setPassword(passText.getText().toString());
		form.setName(mBundle.getString("username"));
		form.setQuestion1(q1Text.getText().toString());
		form.setAnswer1(a1Text.getText().toString());
		form.setQuestion2(q2Text.getText().toString());
		form.setAnswer2(a2Text.getText().toString());
		
		HucnDataCenter.getInstance().setPasswordProtection(context, new AjaxCallBack() {
			
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				// On success the indicator jumps to page 4 of 4, one past the three visible
				// stages.
				setCurrentPage(totalPage, totalPage);
				showSuccessToast();
			}
		}, form);
	}
	
	@SuppressLint("HandlerLeak")
	private void showSuccessToast(){
		// If the host activity is gone or finishing, neither the toast nor the result is posted.
		if(context != null && !context.isFinishing()){
			String message = getString(RP.string(context, "hucn_setting_question_tip5"));
			ToastUtil.showMessage(context, message);
			// A Handler on the current thread's looper delivers the result 1200 ms later, so the
			// toast shows before setResult runs.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					setResult("isPasswordProtection", "true");
				}
			};
			handler.sendMessageDelayed(handler.obtainMessage(0), 1200);
		}
	}
	
	/**
	 * Returns a new list of every table question except exact matches of the argument. Text that
	 * is not in the table yields the whole table.
	 */
	private List<String> getList(String question){
		int len = HucnString.Questions.length;
		List<String> list = new ArrayList<String>();
		for(int i=0; i<len; i++){
			if(!HucnString.Questions[i].equals(question))
				list.add(HucnString.Questions[i]);
		}
		return list;
	}
}
