/*
 * Shows the image whose path comes in the bundle's "url" as a pre-selected grid entry, and on Send
 * hands back a copy of the selected image. The inflated layout is kept across initView calls, but
 * the image list and the adapter are rebuilt from the bundle each time. The send listener asks the
 * adapter for the selected path, re-encodes that image into one fixed file in the disk cache, and
 * passes the new path back as the "url" result.
 */
package cn.selrilor.common.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import cn.selrilor.common.bitmap.DiskLruCache;
import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.bitmap.ImageUtils;
import cn.selrilor.common.model.HucnImage;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.adapter.ImagesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends HucnFragment {

    public static final String TAG = ImagesFragment.class.getName();

    private GridView mGridView;

    private List<HucnImage> images;

    private ImagesAdapter adapter;


    @Override
    protected View initView() {
        // Inflation and the grid lookup happen only once; later calls reuse the same views.
        if (containerView == null) {
            containerView = inflater.inflate(RP.layout(context, "hucn_images_layout"), null);
            mGridView = (GridView) containerView.findViewById(RP.id(context, "hucn_images_gv"));
        }

        setTitle(getString(RP.string(context, "hucn_images")));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
        setRightButton(RP.drawable(context, "hucn_btn_tran"), getString(RP.string(context, "hucn_send")), 55, 33, sendListener);
        initImages();
        initAdapter();
        return containerView;
    }

    private void initImages() {
        images = new ArrayList<HucnImage>();

        // With no url in the bundle, the grid starts empty.
        if (mBundle.getString("url") != null) {
            HucnImage image = new HucnImage();
            image.setSelect(true);
            image.setPath(mBundle.getString("url"));
            images.add(image);
        }

    }

    private void initAdapter() {
        adapter = new ImagesAdapter(context, mGridView, images);
        adapter.setSelectPath(mBundle.getString("url"));
        mGridView.setAdapter(adapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * 压缩图片
     */
    private String compressImage(String src) {
        String dest = "";

        String fileArg = ".png";
        // The substring from the last dot keeps the whole ".png", so dest is the cache directory
        // plus "/temp.png"; every send writes to that same file.
        dest = DiskLruCache.getDiskCacheDir(context, "") + "/temp" + fileArg.substring(fileArg.lastIndexOf("."), fileArg.length());
        Bitmap bitmap = ImageLoader.getInstance(context).decodeToBitmap(src, 0, 0);
        // When decoding fails, no file is written and null is returned, which the send listener
        // passes on as the result.
        if (bitmap == null) {
            return null;
        }
        L.i("发送图片+" + dest);
        ImageUtils.writeToFile(bitmap, dest);


        return dest;

    }

    private View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = adapter.getSelectPath();
            // An empty selection only shows a toast and sends no result.
            if (!TextUtils.isEmpty(tag)) {
                tag = compressImage(tag);
                setResult("url", tag);
            } else {
                ToastUtil.showMessage(context, getString(RP.string(context, "hucn_select_img")));
            }
        }
    };
}
