/*
 * Drives the SDK's account login screen: it builds the form, the saved-account dropdown, the
 * forgot-password popup menu, the third-party login buttons, a login advert, and contact and
 * version lines from the shared app config. Saved users come from UserDBUtils into one shared
 * list, `users`. The dropdown adapter and the form read that list. Server-fetched account names
 * are paged into it through `page`, `loading` and `loadFinish`. Password, third-party and
 * child-page logins all end by reporting to the SDK listener, but only when HucnDataCenter is the
 * DataCenter implementation, and then finishing the activity; backing out reports a cancel
 * instead.
 */
package cn.selrilor.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoadCallBack;
import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.db.UserDBUtils;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.AppConfig;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.MobileInfo;
import cn.selrilor.common.model.User;
import cn.selrilor.common.model.domain.SDK_DownInfo;
import cn.selrilor.common.model.domain.SDK_LoginAdv;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnEncrypt;
import cn.selrilor.common.utils.HucnPreference;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.MobileInfoHelper;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ScreenObserver;
import cn.selrilor.common.utils.ScreenObserver.ScreenStateListener;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.DropView;
import cn.selrilor.common.view.HucnEditText;
import cn.selrilor.common.view.PopupView;
import cn.selrilor.common.view.PopupView.IClick;
import cn.selrilor.common.view.adapter.HucnListAdapter;
import cn.selrilor.common.view.adapter.HucnListAdapter.IListListener;
import cn.selrilor.sdk.DataCenter;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.URLs;

import java.util.ArrayList;
import java.util.List;

/**
 * description：登录页面
 */
public class LoginFragment extends HucnFragment{

	/**
	 * Passed as the "fragment" extra to child pages, and used by PageManager to open this page.
	 */
	public static final String TAG = LoginFragment.class.getName();

	private CheckBox checkBox;
	private PopupView popupView;
	private HucnEditText passText;
	private HucnEditText accountText;
	private DropView dropView;
	/**
	 * Starts at 1 and goes up by one after each accepted account-list response. loadMore treats 1
	 * as "no first page fetched yet".
	 */
	private int page = 1;	//获取账号接口的分页

	/**
	 * Rebuilt by every initDropView call, always wrapping the current `users` list, so both must
	 * be swapped together.
	 */
	private HucnListAdapter<User> adapter;
	/**
	 * Shared by the form, the adapter and both account fetches. The adapter's delete and the fetch
	 * callbacks change it in place, and onActivityResult replaces it.
	 */
	private List<User> users;
	/**
	 * True while a loadMore request is in flight; cleared in its onFinish so that a second scroll
	 * to the end cannot start a parallel request.
	 */
	private boolean loading;
	/**
	 * Set once a later page returns no usable names, after which the adapter's load-more requests
	 * are ignored.
	 */
	private boolean loadFinish;
	private ScreenObserver mScreenObserver;

	/**
	 * Builds the layout for the current orientation, then wires each part. The order matters:
	 * checkBox must exist before initEditText, because initFormData writes to it, and `users` must
	 * be loaded before initEditText and initDropView read it.
	 */
	@Override
	protected View initView(){

		setTitle(getString(RP.string(context, "hucn_login")));
		setLeftButton(RP.drawable(context,"hucn_btn_back"),new OnClickListener(){

			@Override
			public void onClick(View v) {
				AppHelper.hideSoftInput(context);
				context.onBackPressed();
				cancelLogin();
			}
		});

		int mCurrentOrientation=getResources().getConfiguration().orientation;
		if (mCurrentOrientation== Configuration.ORIENTATION_PORTRAIT){
			containerView = inflater.inflate(RP.layout(context,"hucn_login_layout"), null);
		}else{
			containerView = inflater.inflate(RP.layout(context,"hucn_login_layout_land"),null);
		}

		checkBox = (CheckBox) containerView.findViewById(RP.id(context, "hucn_save_info_cbx"));

		initPopMenu();
		//读取已保存的账号，首次安装且没有账号时从服务器获取
		users = UserDBUtils.getAllUsers(context);
		// Fetches accounts from the server only when there are no saved users and the "install"
		// preference was never set. The getAccounts callback sets that flag, so this runs only
		// until the first response arrives.
		if(users.size() == 0 && !new HucnPreference(context).getBoolean("install",false)){
			getAccounts();
		}
		// getAccounts is asynchronous, so these calls run against the saved list first. Its
		// callback later rebuilds the dropdown with the fetched names.
		initAd();
		initQQView();
		initVersionView();
		initEditText();
		initDropView();
		initLayoutListener();
		return containerView;
	}

	/**
	 * Turns account names into User objects with an empty password, skipping empty entries. For
	 * example, ["a", "", "b"] gives two users, a and b.
	 */
	private List<User> array2List(String[] array){
		List<User> list = new ArrayList<>();
		for(int i=0;i<array.length;i++){
			if(!HucnValidate.isEmpty(array[i])){
				User user = new User();
				user.setName(array[i]);
				user.setPassword("");
				list.add(user);
			}
			// The check runs after the element is handled, so indexes 0 through 1001 are
			// processed. At most 1002 names are read, and any beyond that are dropped.
			if(i > 1000){
				break;
			}
		}
		return list;
	}

	/**
	 * Fetches the current page of account names for first-time setup. The response is treated as a
	 * plain string such as ["a","b"], not parsed as JSON.
	 */
	private void getAccounts() {
		// 获取账号
		HucnDataCenter.getInstance().getAccounts(context, page, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				// Set on any response, even a non-string one, so the first-install fetch in
				// initView is never repeated.
				HucnPreference preference = new HucnPreference(context);
				preference.setSBoolean("install",true);
				if(t instanceof String){
					if(context != null && !context.isFinishing()){
						// Moving past 1 is what later lets loadMore request further pages.
						page++;
						String string = (String) t;
						// Strips brackets and quotes, then splits on commas. ["a","b"] becomes a,b
						// and then the names a and b. A name containing a comma would be split in
						// two.
						string = string.replace("[", "");
						string = string.replace("]", "");
						string = string.replace("\"", "");

						String[] array = string.split(",");

						List<User> temp = array2List(array);
						users.addAll(temp);
						// The adapter is recreated rather than notified, because a new DropView
						// and adapter are built over the same enlarged list.
						initDropView();
						//设置编辑框数据
						if(accountText.getText().toString().length() ==0){
							if(users.size() > 0 && users.get(0) != null){
								initFormData(users.get(0));
							}
						}


					}
				}
			}
		},false);
	}

	private void initPopMenu(){

		popupView = new PopupView(context);
		popupView.setMenuView(createPopMenu());
	}

	/**
	 * Can run more than once (see onActivityResult). Each call makes new edit texts and clears the
	 * containers first, so old fields are replaced, not stacked.
	 */
	private void initEditText(){

		//初始化表单内容
		passText = new HucnEditText(context);
		accountText = new HucnEditText(context);
		// Shows the password field as masked text; both fields are capped at 15 characters.
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passText.setMaxLength(15);
		accountText.setMaxLength(15);
		accountText.setDeleteEnable(true);
		passText.setDeleteEnable(true);
		passText.setHint(getString(RP.string(context, "hucn_password_hint")));
		accountText.setHint(getString(RP.string(context, "hucn_account_hint")));
		LinearLayout layout1 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_login_account_ev"));

		LinearLayout layout2 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_login_password_ev"));
		layout1.removeAllViews();
		layout2.removeAllViews();
		layout1.addView(accountText);
		layout2.addView(passText);

		// Pre-fills the form with the first saved or fetched account, if there is one.
		if(users.size() > 0 && users.get(0) != null){
			initFormData(users.get(0));
		}
	}

	/**
	 * Replaces any previous DropView in its container, then binds a new adapter to the shared
	 * users list and anchors it to the account row.
	 */
	private void initDropView(){

		dropView = new DropView(context);
		LinearLayout layout = (LinearLayout) containerView.findViewById(RP.id(context,"hucn_login_account_drop_view"));
		layout.removeAllViews();
		layout.addView(dropView);

		adapter = new HucnListAdapter<User>(context, users, new IListListener() {

			@Override
			public String getValue(int position) {
				return users.get(position).getName();
			}

			@Override
			public void delete(int position) {
				// Removes the account from the database first, then from the shared list. That
				// keeps position valid for both calls.
				UserDBUtils.deleteUser(context, users.get(position));
				users.remove(position);
				//如果全部删除，则隐藏对话框
				if(users.size() == 0){
					dropView.dismiss();
				}
			}

			@Override
			public void click(int position) {
				User user = users.get(position);
				initFormData(user);
			}

			@Override
			public void loadMoreDate() {
				// The guards stop overlapping requests and stop paging once a short page has
				// arrived.
				if(loading || loadFinish){
					return;
				}
				loadMore();
			}
		},true);
		dropView.setAdapter(containerView.findViewById(RP.id(context, "hucn_login_account_layout")), adapter);
	}

	//登陆提交数据
	private void initLayoutListener(){

		// The login request is sent only when both fields are filled in.
		containerView.findViewById(RP.id(context, "hucn_user_login_btn")).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isValidate()){
					login();
				}
			}
		});
		containerView.findViewById(RP.id(context, "hucn_user_register_btn")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				go2Reg();
			}
		});
		//找回密码
		containerView.findViewById(RP.id(context, "hucn_forget_pwd_tv")).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AppHelper.hideSoftInput(context);
				popupView.show(containerView);
			}
		});
		//qq登录
		containerView.findViewById(RP.id(context, "hucn_qq_login_btn")).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The numbers 3 and 4 pick the platform in the URL that loginByOther builds.
				loginByOther(3,getString(RP.string(context, "hucn_login_by_qq")));
			}
		});
		//微博登录
		containerView.findViewById(RP.id(context, "hucn_sina_login_btn")).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				loginByOther(4,getString(RP.string(context, "hucn_login_by_sina")));
			}
		});
	}

	//创建弹出框按钮布局
	private View createPopMenu(){

		final View view = inflater.inflate(RP.layout(context,"hucn_pop_menu"), null);

		Button btn1 = (Button) view.findViewById(RP.id(context, "hucn_pop_menu1"));
		Button btn2 = (Button) view.findViewById(RP.id(context, "hucn_pop_menu2"));
		Button btn3 = (Button) view.findViewById(RP.id(context, "hucn_pop_menu3"));
		Button btn4 = (Button) view.findViewById(RP.id(context, "hucn_pop_menu4"));
		Button btn5 = (Button) view.findViewById(RP.id(context, "hucn_pop_menu5"));

		// Each menu button only registers an action with popupView through setClick; when that
		// action runs is up to PopupView. The reset pages are opened for a result, so
		// onActivityResult can handle their outcome.
		btn1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupView.setClick(new IClick(){

					@Override
					public void doSomeThing() {
						Bundle bundle = new Bundle();
						bundle.putString("fragment", LoginFragment.TAG);
						PageManager.go2ActivityForResult(context, bundle, ResetPwdByMbFragment.TAG);
					}
				});
			}
		});

		btn2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupView.setClick(new IClick(){

					@Override
					public void doSomeThing() {
						Bundle bundle = new Bundle();
						bundle.putString("fragment", LoginFragment.TAG);
						PageManager.go2ActivityForResult(context, bundle, ResetPwdBySjFragment.TAG);
					}
				});
			}
		});

		btn3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupView.setClick(new IClick(){

					@Override
					public void doSomeThing() {

						go2Web();
					}
				});
			}
		});

		btn4.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popupView.setClick(new IClick(){

					@Override
					public void doSomeThing() {
						Bundle bundle = new Bundle();
						bundle.putString("fragment", LoginFragment.TAG);
						PageManager.go2ActivityForResult(context, bundle, ResetPwdFragment.TAG);
					}
				});
			}
		});

		btn5.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears any earlier chosen action, so this button does nothing beyond what
				// PopupView does by itself.
				popupView.setClick(null);
			}
		});

		return view;
	}
	//登陆提交方法
	private void login() {
		String username = accountText.getText().toString();
		String password = passText.getText().toString();

		// Passes the "save info" checkbox state with the credentials. Only the success path is
		// handled here.
		HucnDataCenter.getInstance().login(context, username, password,checkBox.isChecked(),new HucnDataCenter.IUser(){
			@Override
			public void doSuccess(LoginResponse response) {

				loginSuccess(response);
			}
		});
	}

	/**
	 * Shows a welcome toast with the returned user name. It reports to the SDK listener only when
	 * the data center is DataCenter and a listener is set, and in every case finishes the
	 * activity.
	 */
	private void loginSuccess(LoginResponse response) {
		// 登录成功后显示欢迎提示，通知SDK回调并关闭页面
		ToastUtil.showAnimationToast(context, HucnString.Lang("{0},欢迎您回来！", response.getUserInfo().getName()));
		if(HucnDataCenter.getInstance() instanceof DataCenter){
			if(HUCNSdk.getInstance().getSdkListener() != null){
				// userId and timestamp are turned into strings by concatenating with "".
				HUCNSdk.getInstance().getSdkListener().LoginSuccess(response.getUserId()+"",response.getSign(), response.getTimestamp()+"");
			}
		}
		context.finish();
	}

	/**
	 * Opens registration for a result, so a successful sign-up returns through onActivityResult.
	 */
	private void go2Reg() {
		Bundle bundle = new Bundle();
		bundle.putString("fragment", TAG);
		PageManager.go2ActivityForResult(context, bundle, RegisterFragment.TAG);
	}
	//表单验证
	private boolean isValidate() {
		// Checks the account first, so when both are empty only the account hint is shown.
		String text = accountText.getText().toString();
		String pass = passText.getText().toString();

		if(HucnValidate.isEmpty(text)){
			ToastUtil.showMessage(context,getString(RP.string(context, "hucn_account_hint")));
			return false;
		}

		if(HucnValidate.isEmpty(pass)){
			ToastUtil.showMessage(context,getString(RP.string(context, "hucn_password_hint")));
			return false;
		}

		return true;
	}

	//初始化表单数据
	private void initFormData(User user){

		// A stored password is decoded and everything up to and including the first "_" is cut
		// off. "x_y" becomes "y". With no "_", indexOf gives -1, substring(0) keeps the whole
		// string, and an empty stored password clears the field.
		if(!HucnValidate.isEmpty(user.getPassword())){
			HucnEncrypt encrypt = new HucnEncrypt("sign");
			String pass = encrypt.getDecodeString(user.getPassword());
			int end = pass.indexOf("_");
			pass = pass.substring(end+1);
			passText.setText(pass);
		}else{
			passText.setText("");
		}
		accountText.setText(user.getName()+"");
		accountText.setSelection(accountText.getText().toString().length());
		// A user whose recommend value is 1 gets the checkbox ticked; any other value leaves it
		// unticked.
		boolean isAutoLogin = user.getRecommend()==1?true:false;
		checkBox.setChecked(isAutoLogin);
	}

	/**
	 * Builds an HTML line from the support number and group fields in the app config. The text
	 * view is made visible only when at least one field is present.
	 */
	private void initQQView(){
		String msg = "";
		AppConfig config = HucnDataCenter.getInstance().getAppConfig();
		if(config != null){
			if(!TextUtils.isEmpty(config.getServiceQQ())){
				msg += context.getString(RP.string(context,"hucn_kefu_qq"))+config.getServiceQQ()+"";
			}
			if(!TextUtils.isEmpty(config.getQqGroup())){
				// The non-breaking spaces keep a visible gap between the two parts, which plain
				// spaces would lose when the HTML is collapsed.
				String temp = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+context.getString(RP.string(context,"hucn_group_qq"))+config.getQqGroup()+"";
				msg += temp;
			}
		}
		TextView tView = (TextView) containerView.findViewById(RP.id(context,"hucn_qq_num_tv"));
		if(!TextUtils.isEmpty(msg)){
			tView.setVisibility(View.VISIBLE);
			tView.setText(Html.fromHtml(msg));
			// The clipboard gets the rendered plain text rather than the HTML markup.
			final String string = Html.fromHtml(msg).toString();
			tView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					AppHelper.copyToBoard(context,string);
					ToastUtil.showMessage(context
							, context.getString(RP.string(context,"hucn_copy_success")));
				}
			});
		}
	}

	/**
	 * Shown only when the app config marks this as an admin build. The text reads
	 * channelName_channelId_apk<versionCode>_sdk<sdkVersion>.
	 */
	private void initVersionView() {

		if(HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().isAdmin()){
			TextView tv = (TextView) containerView.findViewById(RP.id(context,"hucn_version_tv"));
			tv.setVisibility(View.VISIBLE);
			MobileInfo info = MobileInfoHelper.getMobileInfo(context, (byte) 0);
			tv.setText(info.getChannelName() + "_" + info.getChannelId() + "_" + "apk" + info.getApkVersionCode() + "_" + "sdk" + info.getSDKVersion());
		}
	}

	/**
	 * The advert is loaded only when the config has a login advert. Size and click handling are
	 * set only after the image arrives, so a failed load leaves it hidden and never clickable.
	 */
	private void initAd() {
		final ImageView adView = (ImageView) containerView.findViewById(RP.id(context, "hucn_ad_iv"));
		if(HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().getLoginAdv() != null){
			final SDK_LoginAdv ad = HucnDataCenter.getInstance().getAppConfig().getLoginAdv();
			ImageLoader.getInstance(context).display(context, adView, ad.getImage(), 0,new ImageLoadCallBack(){
				@Override
				public void onFailed() {
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onCompleted(Bitmap bitmap) {
					final Drawable drawable = new BitmapDrawable(bitmap);
					((ViewGroup)adView.getParent()).setVisibility(View.VISIBLE);
					// The parent container is also made visible, because the layout may start it
					// hidden.
					adView.setVisibility(View.VISIBLE);
					adView.setImageDrawable(drawable);
					initAdViewSize(adView, drawable);
					initAdViewListener(adView,ad);
				}
			});

		}
	}

	/**
	 * Returns early if the activity is finishing, because the image callback can arrive after the
	 * page closes.
	 */
	private void initAdViewSize(final ImageView adView,final Drawable drawable) {
		if(context.isFinishing()){
			return;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		int mCurrentOrientation=getResources().getConfiguration().orientation;
		if (mCurrentOrientation== Configuration.ORIENTATION_PORTRAIT){
			// In portrait the advert fills the screen width minus 10dp on each side, and its
			// height keeps the image's aspect ratio. With a 1080px screen and dp2Px(10) = 30, the
			// width is 1020, and a 600x300 image gets height 510.
			width = DisplayUtils.getScreenWH(context)[0]-2*DisplayUtils.dp2Px(10);
			height = width*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
		}else{
			// In landscape the width is 3/10 of that same margin-less width. In the example above
			// that is 1020*3/10 = 306, with height 153 for a 600x300 image. Integer division drops
			// fractions.
			width = (DisplayUtils.getScreenWH(context)[0]-2*DisplayUtils.dp2Px(10))*3/10;
			height = width*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
		}
		LayoutParams params = adView.getLayoutParams();
		params.height = height;
		params.width = width;
		adView.setLayoutParams(params);
	}

	/**
	 * A positive topic id opens that topic on the configured BBS host. Otherwise the download info
	 * decides whether to open or fetch an app.
	 */
	private void initAdViewListener(final ImageView adView, final SDK_LoginAdv ad) {
		adView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(ad.getTopicId() != null && ad.getTopicId() > 0){
					String host = HucnDataCenter.getInstance().getAppConfig().getBbsHost();
					PageManager.go2BBSWeb(context
							, host + "/topic"+"/"+ad.getTopicId()
							, "",true);
				}else{
					if(ad.getDownInfo() != null && AppHelper.checkApkInstall(context, ad.getDownInfo().getPackageName())){
						PackageInfo info = AppHelper.getPackageInfo(context, ad.getDownInfo().getPackageName());
						// An installed app older than the advertised versionCode is downloaded
						// again; an installed app at or above that version is opened. With no
						// download info, the click does nothing.
						if(info.versionCode < ad.getDownInfo().getVersionCode()){
							download(ad.getDownInfo());
						}else{
							AppHelper.openApk(context, ad.getDownInfo().getPackageName());
						}
					}else if(ad.getDownInfo() != null){
						download(ad.getDownInfo());
					}
				}
			}
		});
	}

	/**
	 * Hands name, icon, URL and byte size to the download page. It is opened without a result, so
	 * nothing comes back here.
	 */
	private void download(SDK_DownInfo info) {
		Bundle bundle = new Bundle();
		bundle.putString("name", info.getName());
		bundle.putString("icon", info.getIconUrl());
		bundle.putString("url", info.getUrl());
		bundle.putLong("size", info.getByteSize());
		PageManager.go2Activity(context, bundle, DownloadCenterFragment.TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// Acts only when the child page returned the agreed request and result codes, and only
		// under DataCenter with a listener set.
		if(requestCode == HUCNExtra.REQUESTCODE && resultCode == HUCNExtra.RESULTCODE){
			if(HucnDataCenter.getInstance() instanceof DataCenter){
				if(HUCNSdk.getInstance().getSdkListener() != null){
					// Handles a third-party login payload first; that path may already finish the
					// activity.
					doWithCallBack(data);
					// A returned sign means the child page logged in directly, so its uid, sign
					// and timestamp go straight to the listener.
					if(data.getStringExtra("sign") != null){
						String sign = data.getStringExtra("sign");
						String userId = data.getStringExtra("uid");
						String timestamp = data.getStringExtra("timestamp");
						HUCNSdk.getInstance().getSdkListener().LoginSuccess(userId, sign, timestamp);
						context.finish();
					}else{
						// With no sign, the user list is reloaded from the database and the form
						// and dropdown are rebuilt, so newly saved accounts appear.
						users = UserDBUtils.getAllUsers(context);
						initEditText();
						initDropView();
					}
				}
			}
		}
	}

	private void loginByOther(int type,
			String title) {
		Bundle bundle = new Bundle();
		bundle.putString("callback", "/appResponse");
		// The session id goes in the URL, so the server can tie the platform login to this
		// session. "/appResponse" is passed as the callback path to watch for.
		String url = URLs.SERVER+HucnString.Lang("/openplatform/platform?type={0}&ss={1}", type+"",HucnDataCenter.getInstance().getSessionId());
		bundle.putInt("repeat", 2);
		bundle.putString("url", url);
		bundle.putString("title", title);
		bundle.putString("fragment", TAG);

		// The web page is portrait only when the config orientation is 1; a missing config or any
		// other value gives landscape.
		if (HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().getOrentation() ==1){
			bundle.putBoolean("Landscape",false);
		}else{
			bundle.putBoolean("Landscape",true);
		}

		PageManager.go2ActivityForResult(context, bundle, WebFragment.TAG);
	}

	private void go2Web() {
		Bundle bundle = new Bundle();
		String url = URLs.SERVER + "/weixin/return_url?url=weixin/about_password";
		bundle.putString("url", url);
		bundle.putString("title", getString(RP.string(context, "hucn_findpwd_by_wx")));
		bundle.putString("fragment",TAG);
		PageManager.go2ActivityForResult(context, bundle, WebFragment.TAG);
	}

	/**
	 * Takes the text from the first "{" to the last "}" inclusive. callback({"a":1}) becomes
	 * {"a":1}. If there is no brace, substring throws, the error is caught, and json stays empty
	 * but is still passed on.
	 */
	private void doWithCallBack(Intent data) {
		if(data != null && data.getStringExtra("data") != null){
			String dataString = data.getStringExtra("data");
			String json = "";
			try{
				json = dataString.substring(dataString.indexOf("{"), dataString.lastIndexOf("}")+1);

			}catch(Exception e){
				e.printStackTrace();
			}
			// A non-null response is treated as a completed login; null shows the OAuth failure
			// toast.
			LoginResponse response = HucnDataCenter.getInstance().login(context, json);
			if(response != null){
				loginSuccess(response);
			}else{
				ToastUtil.showMessage(context, getString(RP.string(context, "hucn_oauth_fail")));
			}
		}
	}

	private void loadMore(){
		// page moves on only once the first page of this device's accounts has come; saved accounts have no more pages.
		if(page == 1){
			return;
		}
		// Set before the request and cleared in onFinish, which runs whatever the outcome.
		loading = true;
		HucnDataCenter.getInstance().getAccounts(context, page, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				if(t instanceof String){
					if(context != null && !context.isFinishing()){
						page++;
						String string = (String) t;
						string = string.replace("[", "");
						string = string.replace("]", "");
						string = string.replace("\"", "");

						String[] array = string.split(",");

						List<User> temp = array2List(array);
						// An empty page, such as "[]" which turns into one empty name, marks the
						// list as finished. Otherwise the adapter is notified in place, since it
						// holds the same list.
						if(temp.size() > 0){
							users.addAll(temp);
							adapter.notifyDataSetChanged();
						}else{
							loadFinish = true;
						}
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				loading = false;
			}
		},false);
	}

	/**
	 * Back first closes the popup menu and consumes the key. Only when the popup is closed does it
	 * report a cancel and let the base class handle back.
	 */
	@Override
	public boolean onKeyBack() {
		if(popupView != null && popupView.isShowing()){
			popupView.dismiss();
			return true;
		}else{
			cancelLogin();
			return super.onKeyBack();
		}
	}

	/**
	 * Tells the SDK listener the user left without logging in; this does nothing when the data
	 * center is not DataCenter or no listener is set.
	 */
	private void cancelLogin(){
		if(HucnDataCenter.getInstance() instanceof DataCenter){
			if(HUCNSdk.getInstance().getSdkListener()!=null){
				HUCNSdk.getInstance().getSdkListener().cancelLogin();
			}
		}
	}

	/**
	 * Dismisses both floating views before the base class refreshes, so they are not left anchored
	 * to views that are being rebuilt.
	 */
	@Override
	protected void updateView() {
		if(popupView != null && popupView.isShowing()){
			popupView.dismiss();
		}
		if(dropView != null && dropView.isShowing()){
			dropView.dismiss();
		}
		super.updateView();
	}

	/**
	 * Orientation changes go through updateView so the floating views are closed first.
	 */
	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}

	/**
	 * Starts watching screen state as soon as the page attaches to an activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		observer();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		stopObserver();
		// Also tells DataCenter to cancel the login on detach, whichever data center
		// implementation is active.
		DataCenter.getInstance().cancleLogin();
	}

	/**
	 * The null check stops a second registration if this runs again while one observer already
	 * exists.
	 */
	private void observer(){
		if(mScreenObserver == null){
			mScreenObserver = new ScreenObserver(context);
			mScreenObserver.requestScreenStateUpdate(new ObserverListener());
		}
	}

	/**
	 * Nulling the observer lets a later attach register a fresh one.
	 */
	private void stopObserver(){
		if(mScreenObserver != null){
			mScreenObserver.stopScreenStateUpdate();
			mScreenObserver = null;
		}
	}

	private class ObserverListener implements ScreenStateListener{

		@Override
		public void onScreenOn() {

		}

		/**
		 * Turning the screen off closes the dropdown and popup menu, so they are not left open
		 * when the user comes back.
		 */
		@Override
		public void onScreenOff() {
			if(dropView != null && dropView.isShowing()){
				dropView.dismiss();
			}

			if(popupView != null && popupView.isShowing()){
				popupView.dismiss();
			}
		}

		@Override
		public void onUserPresent() {

		}
	}

	/**
	 * Empties the shared list and notifies the adapter before dropping references, so the dropdown
	 * never draws stale rows.
	 */
	@Override
	protected void destroy() {
		if(users != null){
			users.clear();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			users = null;
		}
		loading = false;
		adapter = null;
		checkBox = null;
		dropView = null;
		passText = null;
		accountText = null;
		containerView = null;
		// The popup is dismissed before destroy is called on it, so it is never torn down while
		// still on screen.
		if(popupView != null){
			if(popupView.isShowing()){
				popupView.dismiss();
			}
			popupView.destroy();
			popupView = null;
		}
		System.gc();
	}
}
