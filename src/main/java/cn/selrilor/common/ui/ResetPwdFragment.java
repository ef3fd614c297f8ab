/*
 * Lets the user pick one of the accounts the server returns and set a new password for it. Each
 * string reply is stripped of brackets and quotes, split on commas into User objects, and appended
 * to one list backing a DropView. The first non-empty load builds the password field and list and
 * selects the first account, enabling submit; scrolling loads further pages until one is empty.
 * Submit validates the password, calls resetPasswordByImei, saves the login and sets the result. A
 * ScreenObserver, live between attach and detach, hides the list when the screen turns off.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.User;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ScreenObserver;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.DropView;
import cn.selrilor.common.view.HucnEditText;
import cn.selrilor.common.view.adapter.HucnListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * （设备重置密码）
 */
public class ResetPwdFragment extends HucnFragment {
    public static final String TAG = ResetPwdFragment.class.getName();
    private ScreenObserver mScreenObserver;
    private TextView accountText;
    private HucnEditText passText;
    private Button submitBtn;
    private DropView dropView;
    private HucnListAdapter<User> adapter;
    private List<User> users;
    /**
     * Set once a page returns no accounts; stops further paging.
     */
    private boolean loadFinish;
    /**
     * True while a loadMore request is in flight, so scrolling cannot start a second one.
     */
    private boolean loading;
    /**
     * Next page to request; raised by every string reply, empty or not.
     */
    private int page = 1;

    @Override
    protected View initView() {
        users = new ArrayList<>();
        setTitle(getString(RP.string(context, "hucn_reset_pwd")));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);

        containerView = inflater.inflate(RP.layout(context,
                "hucn_reset_pwd_layout"), null);
        accountText = (TextView) containerView.findViewById(RP.id(context,
                "hucn_reset_account_ev"));
        submitBtn = (Button) containerView.findViewById(RP.id(context,
                "hucn_reset_pwd_btn"));
        submitBtn.setOnClickListener(submitListener);
        // Set after the listener because setOnClickListener makes a view clickable;
        // initAccountView turns it on once a named account is shown.
        submitBtn.setClickable(false);

        // Request the account data from the server by service.
        getAccounts();
        return containerView;
    }

    /**
     * Show the password inputText if the account is available
     */
    private void initEditText() {
        passText = new HucnEditText(context);
        passText.setInputType(InputType.TYPE_CLASS_TEXT);
        passText.setDeleteEnable(true);
        passText.setMaxLength(15);
        passText.setHint(getString(RP.string(context,
                "hucn_reset_pwd_input_new_pass")));
        LinearLayout layout = (LinearLayout) containerView.findViewById(RP.id(
                context, "hucn_reset_password_ev"));
        // Replacing rather than adding keeps a single password field.
        layout.removeAllViews();
        layout.addView(passText);
    }

    /**
     * Init the new account to the views
     */
    private void initAccountView(User user) {
        // A null user or name leaves the shown text and button state unchanged.
        if (user != null && user.getName() != null) {
            accountText.setText(user.getName());
            submitBtn.setClickable(true);
        }
    }

    /**
     * Request the accounts data from the server by service.
     */
    private void getAccounts() {
        HucnDataCenter.getInstance().getAccounts(context, page, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                if (t instanceof String) {
                    // The reply can arrive after the host activity is finishing; nothing is
                    // touched then.
                    if (context == null || context.isFinishing()) return;
                    page++;
                    String str = (String) t;
                    // Example: the reply ["tom","amy"] becomes tom,amy and splits into tom and
                    // amy.
                    str = str.replace("[", "");
                    str = str.replace("]", "");
                    str = str.replace("\"", "");
                    String[] temp = str.split(",");
                    users.addAll(array2List(temp));
                    // With no accounts the field, list and selection are never built and submit
                    // stays off.
                    if (users.size() > 0) {
                        initEditText();
                        initDropView();
                        initAccountView(users.get(0));
                    }
                }
            }
        }, false);
    }

    /**
     * Init the account drop list view
     */
    private void initDropView() {
        // Also covers the changeScreen rebuild before any accounts have arrived.
        if (users == null || users.size() == 0)
            return;
        // A new DropView each call; its placeholder is emptied before the new one is added.
        dropView = new DropView(context);
        LinearLayout layout = (LinearLayout) containerView.findViewById(RP.id(
                context, "hucn_reset_account_drop_view"));
        layout.removeAllViews();
        layout.addView(dropView);
        // The adapter reads the shared users list, so pages appended later appear after
        // notifyDataSetChanged.
        adapter = new HucnListAdapter<>(context, users, new HucnListAdapter.IListListener() {

            @Override
            public void loadMoreDate() {
                if (loading || loadFinish)
                    return;
                loadMore();
            }

            @Override
            public String getValue(int position) {
                return users.get(position).getName();
            }

            @Override
            public void delete(int position) {
            }

            @Override
            public void click(int position) {
                // Picking an entry only changes the shown account; the password field keeps its
                // text.
                User user = users.get(position);
                initAccountView(user);
            }
        }, false);
        dropView.setAdapter(containerView.findViewById(RP.id(context,
                "hucn_reset_input_layout")), adapter);
    }

    /**
     * Array format to List<User> format for account
     */
    private List<User> array2List(String[] array) {
        // Empty pieces, such as those from an empty reply, are skipped.
        List<User> list = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            if (!HucnValidate.isEmpty(array[i])) {
                User user = new User();
                user.setName(array[i]);
                user.setPassword("");
                list.add(user);
            }
            // The check runs after each element, so indices 0 to 501 are looked at: at most 502
            // users per reply.
            if (i > 500) {
                break;
            }
        }
        return list;
    }

    private void loadMore() {
        // Set before the request and cleared in onFinish, blocking loadMoreDate in between.
        loading = true;
        HucnDataCenter.getInstance().getAccounts(context, page, new AjaxCallBack() {

                    @Override
                    public <T> void updateView(T t) {
                        super.updateView(t);
                        if (t instanceof String) {
                            if (context == null || context.isFinishing()) return;
                            page++;
                            String str = (String) t;
                            str = str.replace("[", "");
                            str = str.replace("]", "");
                            str = str.replace("\"", "");
                            String[] temp = str.split(",");
                            // This local list shadows the field, hence the qualified
                            // ResetPwdFragment.this.users below.
                            List<User> users = array2List(temp);
                            if (users.size() > 0) {
                                ResetPwdFragment.this.users.addAll(users);
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page ends paging for this fragment instance; page has
                                // still been advanced.
                                loadFinish = true;
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loading = false;
                    }
                },
                false);
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Validation shows its own toast and stops the submit on failure.
            if (veryfi()) {
                submitThePass();
            }
        }
    };

    /**
     * Verify the new password
     */
    private boolean veryfi() {
        // Empty is reported first; otherwise the password must pass HucnValidate.isValidPassword.
        String pass = passText.getText().toString();
        if (HucnValidate.isEmpty(pass)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_reset_pwd_input_new_pass")));
            return false;
        } else if (!HucnValidate.isValidPassword(pass)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_password_tip")));
            return false;
        }
        return true;
    }

    /**
     * Submit new password to the server by service.
     */
    private void submitThePass() {
        final String pass = passText.getText().toString();
        // The account is taken from the shown text: the first account or the last one picked in
        // the list.
        final String account = accountText.getText().toString();

        AuthForm form = new AuthForm();
        form.setName(account);
        form.setPassword(pass);

        HucnDataCenter.getInstance().resetPasswordByImei(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                // Only a LoginResponse counts as success; anything else leaves the screen as it
                // is.
                if (t instanceof LoginResponse) {
                    HucnDataCenter.getInstance().saveUserInfo(context,
                            (LoginResponse) t, pass);
                    showSuccessToast();
                }
            }
        }, form);
    }

    /**
     * Show the success toast, then set the result
     */
    @SuppressLint("HandlerLeak")
    private void showSuccessToast() {
        ToastUtil.showMessage(getActivity(),
                getString(RP.string(context, "hucn_reset_pwd_success")));
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setResult();
            }
        };
        // setResult runs 1200 ms after the toast is shown.
        handler.sendMessageDelayed(handler.obtainMessage(0), 1200);
    }

    /**
     * Hide the drop view
     */
    private void hideDropView() {
        if (dropView != null && dropView.isShowing()) {
            dropView.dismiss();
        }
    }

    @Override
    protected void changeScreen() {
        // After a screen change the open list is closed and a new DropView and adapter are built
        // against the current layout, keeping the loaded users and page.
        super.changeScreen();
        hideDropView();
        initDropView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The observer lives from attach to detach; observer creates one only if none exists, so
        // repeated attaches do not register twice.
        observer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops updates and drops the reference, so a later attach starts a new observer.
        stopObserver();
    }

    /**
     * Start mScreenObserver
     */
    private void observer() {
        if (mScreenObserver == null) {
            mScreenObserver = new ScreenObserver(context);
            mScreenObserver.requestScreenStateUpdate(new ObserverListener());
        }
    }

    /**
     * Stop mScreenObserver
     */
    private void stopObserver() {
        if (mScreenObserver != null) {
            mScreenObserver.stopScreenStateUpdate();
            mScreenObserver = null;
        }
    }

    /**
     * ObserverListener for mScreenObserver
     */
    private class ObserverListener implements ScreenObserver.ScreenStateListener {
        @Override
        public void onUserPresent() {
        }

        @Override
        public void onScreenOn() {
        }

        @Override
        public void onScreenOff() {
            // Only screen-off is acted on: an open account list is dismissed.
            hideDropView();
        }
    }
}
