/*
 * Card recharge screen: the user picks a denomination from a grid built on HucnString.MoneyArrays
 * and types a card number and password. On submit, isVerify classifies the card through
 * Fpr.getFpr, and the chosen denomination, minus its last character, goes through checkMoney. A
 * confirm dialog then shows the converted amount, and confirming sends a YEEPAY request. A success
 * dialog shows the returned order id. The fields select, cardNo, cardKey and cardType carry state
 * between these steps, so isVerify must run before recharge reads the card fields.
 */
package cn.selrilor.common.ui.recharge;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.PayResult;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.Fpr;
import cn.selrilor.common.utils.HucnTextWatcher;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnDialog;
import cn.selrilor.ui.HucnActivity;

/**
 * 
 * 充值卡充值
 * <p>
 * 功能：选择面额，输入卡号和密码，确认后调用服务器接口完成充值。
 */
public class RechargeCard extends BaseRecharge {
	public static final String TAG = RechargeCard.class.getName();
	private EditText editText1;
	private EditText editText2;
	
	private String cardNo;
	private String cardKey;
	private String cardType;
	/**
	 * Index of the highlighted denomination. It starts at 4 unless the bundle's "amount" matches
	 * an entry, and both the adapter and submitListener read it.
	 */
	private int select = 4;
	
	@Override
	protected View initView() {
		setTitle();
		initLayout();
		initViewAndValue();
		return containerView;
	}
	
	/** 初始化布局 **/
	@Override
	protected void initLayout() {
		super.initLayout();
		LinearLayout layout = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_recharge_details_layout"));
		// Clears whatever the base layout placed in the details area, so only the card form
		// inflated next is shown.
		layout.removeAllViews();
		ScrollView contentLayout=(ScrollView) inflater.inflate(RP.layout(context, "hucn_recharge_by_card"), null);
		layout.addView(contentLayout);
	}
	
	@Override
	protected void initViewAndValue() {
		editText1 = (EditText) containerView.findViewById(RP.id(context, "hucn_recharge_card_ed"));
		editText2 = (EditText) containerView.findViewById(RP.id(context, "hucn_recharge_pass_ed"));
		editText1.addTextChangedListener(new HucnTextWatcher(editText1));
		editText2.addTextChangedListener(new HucnTextWatcher(editText2));
		containerView.findViewById(RP.id(context, "hucn_recharg_center_submit")).setOnClickListener(submitListener );
		TextView tv = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_pay_tv"));
		tv.setText(mBundle.getString("payname")==null?"":mBundle.getString("payname"));
		containerView.findViewById(RP.id(context, "hucn_recharge_pay_change_btn")).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AppHelper.hideSoftInput(context);
				HucnActivity activity=(HucnActivity)context;
				// Closes the host activity with a fade instead of the default transition.
				activity.defaultFinish();
				activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}});
		
			String[] array=HucnString.MoneyArrays;
			if(!TextUtils.isEmpty(mBundle.getString("amount"))){
				String s=mBundle.getString("amount");
				for(int i=0;i<array.length;i++){
					// Each entry is compared without its last character. For example, an amount of
					// "50" selects an entry made of "50" plus one trailing character. When nothing
					// matches, the default index stays.
					if(s.equals(array[i].substring(0,array[i].length()-1))){
						select=i;
						break;
					}
				}
			}
			final CardAdapter adapter=new CardAdapter(array);
			
			GridView gridView=(GridView)containerView.findViewById(RP.id(context, "hucn_recharg_card_gv"));
			
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					select=position;
					// Redraws the grid so that getView moves the highlight to the new position.
					adapter.notifyDataSetChanged();
				}});
		
	}
	
	private class CardAdapter extends BaseAdapter{
		private String[] array;
		public CardAdapter(String[] array){
			this.array=array;
		}
		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int position) {
			return array[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler uses only the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			class ViewHolder {
		        View layout;
		        TextView tv;
		    }
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView = inflater.inflate(RP.layout(context, "hucn_recharge_card_item"), null);
				holder.layout=convertView;
				holder.tv=(TextView) convertView.findViewById(RP.id(context, "hucn_recharge_card_select_tv"));
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// The background is set on every bind, because a recycled row would otherwise keep the
			// highlight of the position it last showed.
			if(select==position){
				holder.layout.setBackgroundResource(RP.drawable(context, "hucn_btn_selector"));
			}else{
				holder.layout.setBackgroundResource(RP.drawable(context, "hucn_btn_white1"));
			}
			holder.tv.setText(array[position]+"");
			return convertView;
		}
		
	}
	
	
private void recharge(String money){
	// Sends the cardNo and cardKey saved by the latest isVerify call, along with the confirmed
	// amount.
	initRechargeForm(money, SDK_PayApi.YEEPAY, cardNo, cardKey, new AjaxCallBack(){
		@Override
		public <T> void updateView(T t) {
			super.updateView(t);
			if(t instanceof PayResult){
				PayResult result = (PayResult)t;
				String orderId=result.getOrderId();
				showSuccessDialog(orderId);
			}
		}});
}
private void showSuccessDialog(String orderId) {
	
	String btnText=getString(RP.string(context, "hucn_back_to_pay_continu"));
	// With "once" set, the continue button gets a null label, so only the back-to-game choice is
	// offered for the one-time flow.
	if(mBundle!=null && mBundle.getBoolean("once")){
		btnText=null;
	}
	View dView = inflater.inflate(RP.layout(context, "hucn_recharge_center_card_dialog_success"), null);
		((TextView)dView.findViewById(RP.id(context, "hucn_card_denomination"))).setText(orderId+"");
	 HucnDialog dialog=new HucnDialog.Builder(getActivity()).setTitle(getString(RP.string(context, "hucn_card_classes_name"))).setTitleView(dView)		
	.setNegativeButton(getString(RP.string(context, "hucn_back_to_game")), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
        	 dialog.dismiss();
        	
        	 // Marks the result as finished before closing the activity, so the caller can tell
        	 // the recharge ended here.
        	 setResult("finish", "true");
        	 context.finish();
         }})
      .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
        	  // Continuing clears both fields so that another card can be entered.
        	  editText1.setText("");
    		  editText2.setText("");
              dialog.dismiss();
         }}).create();
    	dialog.setCancelable(false);
		dialog.show();
		 
}  

private void showSureDialog(final String money) {
	// A missing "rate" counts as 1. Any value that is present must parse as an integer, or
	// parseInt throws. For example, money "50" with rate "10" displays 500.
	int rate=mBundle.getString("rate")==null?1: Integer.parseInt(mBundle.getString("rate"));
	String unit=mBundle.getString("unit");
	View dView = inflater.inflate(RP.layout(context, "hucn_recharge_center_card_dialog"), null);
		((TextView)dView.findViewById(RP.id(context, "hucn_card_classes_name"))).setText(cardType);
		((TextView)dView.findViewById(RP.id(context, "hucn_card_denomination"))).setText(money+getString(RP.string(context, "hucn_recharge_amount_ution")));
		((TextView)dView.findViewById(RP.id(context, "hucn_card_recharge_denomination"))).setText(String.valueOf(Integer.valueOf(money)*rate));
		// The unit label is replaced only when the bundle supplies one; otherwise the layout's
		// default text stays.
		if(unit!=null){
			((TextView)dView.findViewById(RP.id(context, "hucn_recharge_denomination"))).setText(unit);
		}
		
	 HucnDialog dialog=new HucnDialog.Builder(context).setTitle("确认退出?").setTitleView(dView)		
	.setNegativeButton(getString(RP.string(context, "hucn_cancle")), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
        	 dialog.dismiss();
         }})
      .setPositiveButton(getString(RP.string(context, "hucn_confirm")), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
        	// Confirming starts the server request with the amount shown in this dialog.
        	recharge(money);
         }}).create();
    	dialog.show();
		 
}  

private boolean isVerify(){
 	 // Tab characters are removed from both inputs before they are classified and stored for
 	 // recharge.
 	 cardNo=editText1.getText().toString().replaceAll("\t", "");
 	 cardKey=editText2.getText().toString().replaceAll("\t", "");
 	 cardType = Fpr.getFpr(cardNo,cardKey);
	
	 // Only three card types pass. Each one is replaced by its localized name for the confirm
	 // dialog, and any other result rejects the card.
	 if(cardType.equals("SZX")){
		 cardType=getString(RP.string(context, "hucn_card_szx"));
	 }else if(cardType.equals("TELECOM")){
		 cardType=getString(RP.string(context, "hucn_card_dxk"));
	 }else if(cardType.equals("UNICOM")){
		 cardType=getString(RP.string(context, "hucn_card_ltk"));
	 }else{
		 return false;
	 }
	return true;
}

private View.OnClickListener submitListener=new View.OnClickListener(){
	public void onClick(View v) {
		if(isVerify()){
			// Reads the denomination straight from HucnString.MoneyArrays, the same array the
			// adapter shows, and drops its last character just as the matching in initViewAndValue
			// does.
			String temp=HucnString.MoneyArrays[select];
			temp=temp.substring(0,temp.length()-1);
			if(checkMoney(temp)){
				showSureDialog(temp);
			}
		}else{
			// A card that fails classification gets a hint toast, and no amount check or dialog
			// follows.
			ToastUtil.showMessage(context,getString(RP.string(context, "hucn_recharge_card_hint")));
		}
	}};

	class CardItem {

	}
}
