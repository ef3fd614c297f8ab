/*
 * Lists conversations, one row per MessageInfo, showing the other party relative to uid. For each
 * row it picks the counterpart's avatar and nickname, loads the avatar asynchronously, shows an
 * unread marker, formats the time and renders the last content as HTML. Rows sent by uid are
 * marked viewed during binding, which changes the model.
 */
package cn.selrilor.common.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoadCallBack;
import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.model.MessageInfo;
import cn.selrilor.common.utils.DateUtils;
import cn.selrilor.common.utils.RP;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<MessageInfo> list;

	/**
	 * Current user's id, compared with each message's sender to decide which party to show.
	 */
	private long uid;

	public MessageAdapter(Context context,long uid ,List<MessageInfo> list) {
		super();
		this.context = context;
		this.uid = uid;
		this.list = list;
	}
	

	@Override
	public int getCount() {
		// list must not be null.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// The holder is created only when inflating; both paths read it back from the tag below.
		if (contentView == null) {
			ViewHolder holder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(
					RP.layout(context, "hucn_message_item"), null);
			holder.message_friends_image = (ImageView) contentView
					.findViewById(RP.id(context, "hucn_message_friends_image"));
			holder.message_post_time = (TextView) contentView.findViewById(RP
					.id(context, "hucn_massage_post_time"));
			holder.message_friends_name = (TextView) contentView
					.findViewById(RP.id(context, "hucn_messaege_friend_name"));
			holder.messgae_last_content = (TextView) contentView
					.findViewById(RP.id(context, "hucn_massage_last_content"));
			holder.deleteBtn = (Button) contentView.findViewById(RP.id(context,
					"hucn_message_delete_btn"));
			holder.flagView = (ImageView) contentView.findViewById(RP.id(
					context, "hucn_message_flag"));
			contentView.setTag(holder);
		}
		

		ViewHolder holder = (ViewHolder) contentView.getTag();
		String avator = "";
		// When the current user sent the message, the receiver is the party shown and the row is
		// marked viewed, so its unread marker is hidden.
		if (list.get(position).getSendUser().getId() == uid) {
			list.get(position).setIsView(1);
			avator = list.get(position).getTakeUser().getPhotoUrl();
			holder.message_friends_name.setText(list.get(position)
					.getTakeUser().getNickName());
		} else {
			avator = list.get(position).getSendUser().getPhotoUrl();
			holder.message_friends_name.setText(list.get(position)
					.getSendUser().getNickName());
		}

		final ImageView iv = holder.message_friends_image;

		// The callback sets the bitmap on the captured view; a failure leaves the image view as it
		// was.
		ImageLoader.getInstance(context).display(context, iv, avator, 0,
				new ImageLoadCallBack() {

					@Override
					public void onFailed() {

					}

					@Override
					public void onCompleted(Bitmap bitmap) {
						iv.setImageBitmap(bitmap);
					}
				});

		// isView 0 shows the unread marker; any other value hides it.
		if (list.get(position).getIsView() == 0) {
			holder.flagView.setVisibility(View.VISIBLE);
		} else {
			holder.flagView.setVisibility(View.GONE);
		}

		holder.message_post_time.setText(DateUtils.getTime(list.get(position)
				.getTime()));

		String content = list.get(position).getContent();
		// Content starting with an img tag is replaced by a short text placeholder instead of
		// being rendered as HTML.
		if (content.startsWith("<img src=")) {
			content = "[img]";
		}
		holder.messgae_last_content.setText(Html.fromHtml(content));

		return contentView;
	}

	class ViewHolder {
		ImageView message_friends_image; // 图像
		TextView message_friends_name; // 昵称
		TextView message_post_time; // 发布时间
		TextView messgae_last_content; // 最后发布的一条消息
		Button deleteBtn;// 删除
		ImageView flagView;
	}

}
