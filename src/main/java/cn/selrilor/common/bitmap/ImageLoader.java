/*
 * Loads remote images into ImageViews through three tiers: an in-memory LruCache of bitmaps, a
 * DiskLruCache, and a network download run on a five-thread pool. Both caches share one key, built
 * from the MD5 hex of the full URL plus the requested width and height, so a hit in either tier
 * skips the download. Each pending load is tied to its ImageView through an AsyncBitmapDrawable
 * placed in the view. That link lets a new request cancel a stale one, and lets a finished task
 * check that the view still wants its result. A synchronized map of in-flight URLs makes a second
 * task for the same URL wait for the first instead of downloading again.
 */
package cn.selrilor.common.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import cn.selrilor.common.core.AsyncTask;
import cn.selrilor.common.core.LruCache;
import cn.selrilor.common.utils.L;
import cn.selrilor.sdk.URLs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    // Default disk cache size in bytes
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20
                                                                 // MB

    // 图片SD卡缓存文件夹
    private static final String DISK_CACHE_DIR = "images";

    /**
     * Bitmap memory cache measured in bytes (see sizeOf below) and keyed by getKey output. Both
     * display overloads read it first, and disk hits are copied into it.
     */
    public LruCache<String, Bitmap> mMemoryCache;

    /**
     * Disk tier opened with a 20 MB limit. It is consulted after a memory miss and written by
     * startDownload after a successful decode.
     */
    public DiskLruCache mDiskCache;

    /**
     * Created by the first getInstance call, whose Context decides the cache sizes and the disk
     * directory.
     */
    private static ImageLoader instance = null;

    /**
     * Set of URLs currently being downloaded; only the keys matter, and values are always null.
     * startDownload adds a URL before fetching and removes it afterwards, while downloadExist and
     * waitForResult read it from pool threads, hence the synchronized wrapper.
     */
    private final Map<String, String> mLinkedHashMap = Collections
            .synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    /**
     * 获取实例
     * 
     * @param context
     * @return
     */
    public static ImageLoader getInstance(Context context) {
        // Once an instance exists it is returned as is, and the Context passed to later calls is
        // ignored.
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    private ImageLoader(Context context) {
        final int memClass = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Caps the memory class at 32 MB, then gives the cache one eighth of it. A memClass of 64
        // becomes 32, so the cache gets 1024*1024*32/8 = 4,194,304 bytes; a memClass of 24 gives 3
        // MB.
        int maxMemory = memClass > 32 ? 32 : memClass;

        final int memCacheSize = 1024 * 1024 * maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes each entry by its pixel bytes so the cap above is a byte budget. A 100x100
                // ARGB_8888 bitmap has 400 row bytes and costs 40,000.
                return value.getRowBytes() * value.getHeight();
            }

        };

        // 本地缓存路径
        File diskCacheDir = DiskLruCache.getDiskCacheDir(context,
                DISK_CACHE_DIR);
        // getCacheFileName resolves the directory with the same DISK_CACHE_DIR name, so both point
        // at one folder.
        mDiskCache = DiskLruCache.openCache(context, diskCacheDir,
                DISK_CACHE_SIZE);

        L.i("ImageLoder", "Cache Path=" + diskCacheDir.getAbsolutePath());
    }

    /**
     * 加载图片
     * 
     * @param imageView
     *            显示图片控件
     * @param url
     *            图片url
     */
    public void display(ImageView imageView, String url) {
        // A null view or a null or empty URL is ignored silently. url must be non-null before
        // getRealUrl is called.
        if (imageView == null) {
            return;
        }
        if (url == null || url.equals("")) {
            return;
        }

        // Resolve to an absolute URL before hashing, so "/a.png" and URLs.SERVER + "/a.png"
        // produce the same cache key.
        url = getRealUrl(url);

        String filePath = urlToFilePath(url);
        // Width and height 0 mean original size. This matches the key LoadImageTask builds for the
        // same path at 0x0, so its download is stored under this key.
        String cacheKey = getKey(filePath, 0, 0);

        // 检查内存缓存是否存在
        Bitmap bitmap = mMemoryCache.get(cacheKey);
        if (bitmap == null) {
            // A disk hit is promoted to memory, so the next display of this URL skips disk I/O.
            bitmap = mDiskCache.get(cacheKey);
            if (bitmap != null) {
                mMemoryCache.put(cacheKey, bitmap);
            }
        }

        if (bitmap != null) {
            setImageBitmap(imageView, bitmap, false);
        } else {
            // On a cache miss, start an async load with no callback, or keep the one already
            // running for this URL; the result is faded into the view.
            startLoadImage(imageView, url, filePath, 0, 0, null);
        }
    }

    // 空实现，不做任何处理
    public void display(ImageView imageView, String url, int failBitmapResId,
            int requiredWidth, int requiredHeight) {
    }

    /**
     * 加载图片
     * 
     * @param context
     *            环境，用获取drawable资源
     * @param imageView
     *            显示图片控件
     * @param url
     *            图片url
     * @param failBitmapResId
     *            加载前显示的默认图片资源
     * @param imageLoadCallBack
     *            加载结果回调，为空时直接显示到控件
     */
    public void display(Context context, ImageView imageView, String url,
            int failBitmapResId, ImageLoadCallBack imageLoadCallBack) {
        if (imageView == null) {
            return;
        }

        if (url == null || url.equals("")) {
            return;
        }

        // Resource ids of 0 or below mean no placeholder. The placeholder is set before any cache
        // lookup.
        if (failBitmapResId > 0) {
            imageView
                    .setImageDrawable(context.getResources().getDrawable(
                            failBitmapResId));
        }

        url = getRealUrl(url);

        String filePath = urlToFilePath(url);

        String cacheKey = getKey(filePath, 0, 0);

        // 检查内存缓存是否存在
        Bitmap bitmap = mMemoryCache.get(cacheKey);
        if (bitmap == null) {
            bitmap = mDiskCache.get(cacheKey);

            if (bitmap != null) {
                mMemoryCache.put(cacheKey, bitmap);
            }
        }

        if (bitmap != null) {
            // With a callback, a cache hit leaves the view untouched and calls onCompleted
            // directly from this call.
            if (imageLoadCallBack != null) {
                imageLoadCallBack.onCompleted(bitmap);
            } else {
                setImageBitmap(imageView, bitmap, false);
            }
        } else {
            // On a miss, the callback is invoked later from onPostExecute, with onFailed when
            // nothing could be loaded.
            startLoadImage(imageView, url, filePath, 0, 0, imageLoadCallBack);
        }
    }

    /**
     * 同步下载图片并写入缓存文件，需在后台线程调用
     * 
     * @param context
     * @param url
     */
    public void download(Context context, String url) {
        // Blocks on the network, so it must run off the main thread. A null or empty URL does
        // nothing.
        if (!TextUtils.isEmpty(url)) {
            url = getRealUrl(url);

            byte[] data = loadByteArrayFromNetwork(url);
            if (data == null) {
                return;
            }
            // Decoded at original size (0x0), with the sample size halved when the estimated pixel
            // bytes exceed 1 MB.
            Bitmap bitmap = decodeToBitmap(data, 0, 0);

            // 写入磁盘缓存
            String filename = getCacheFileName(context, url, 0, 0);
            // Writes to the path getCacheFileName derives for 0x0: the disk cache directory plus
            // the shared key.
            ImageUtils.writeToFile(bitmap, filename);
        }
    }

    /**
     * 获取图片url对应缓存文件名
     * 
     * @param context
     * @param url
     * @param requiredWidth
     * @param requiredHeight
     * @return
     */
    public String getCacheFileName(Context context, String url,
            int requiredWidth, int requiredHeight) {
        String entryKey = getRealUrl(url);
        entryKey = urlToFilePath(entryKey);
        // Uses the same chain as display: real URL, then MD5 hex, then "-width-height", e.g. "<32
        // hex chars>-0-0".
        entryKey = getKey(entryKey, requiredWidth, requiredHeight);

        File cacheDir = DiskLruCache.getDiskCacheDir(context, DISK_CACHE_DIR);
        String fileName = cacheDir.getAbsolutePath() + "/" + entryKey;

        return fileName;
    }

    /**
     * 在主线程中填充图片，需要在主线程中执行
     * 
     * @param appendAnimation
     *            添加动画
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap,
            boolean appendAnimation) {

        if (appendAnimation) {
            // Cross-fades from transparent to the bitmap over 300 ms. Only results from a
            // background load use this; cache hits are set directly.
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(bitmap) });
            // Set the ImageView to the TransitionDrawable
            imageView.setImageDrawable(td);
            // Start the transition
            td.startTransition(300);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 功能描述：将图片数据解码为Bitmap，超过1M时缩小采样
     * 
     * @param requiredWidth
     *            请求图片的宽度 参数为0 ，用原始宽度
     * @param requiredHeight
     *            请求图片的高度 参数为0 ，用原始高度
     * @return
     */
    public Bitmap decodeToBitmap(byte[] data, int requiredWidth,
            int requiredHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        // The first pass reads only the dimensions, so no pixel memory is allocated yet.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        // Estimates 4 bytes per pixel. For 600x600 that is 1,440,000 > 1,048,576, so the image
        // decodes at half width and height (300x300).
        int s = opt.outHeight * opt.outWidth * 4;

        // 1M
        if (s > 1024 * 1024) {
            opt.inSampleSize = 2;
        }
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        // 设置宽高质量，实际上，压缩之后无法保持最好质量
        if (requiredWidth != 0 && requiredHeight != 0) {
            // Runs only when both sizes are nonzero. It center-crops and scales to exactly the
            // requested size and recycles the intermediate bitmap.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, requiredWidth,
                    requiredHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return bitmap;
    }

    /**
     * 功能描述：将图片文件解码为Bitmap，按大小计算采样率
     * 
     * @param requiredWidth
     *            请求图片的宽度 参数为0 ，用原始宽度
     * @param requiredHeight
     *            请求图片的高度 参数为0 ，用原始高度
     * @return
     */
    public Bitmap decodeToBitmap(String filePath, int requiredWidth,
            int requiredHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        int s = opt.outHeight * opt.outWidth * 4;
        // Integer division gives the sample size: 1000x1000 is 4,000,000 bytes, giving 2. Anything
        // under 2,000,000 bytes gives 0, which BitmapFactory treats as 1 (no scaling).
        opt.inSampleSize = s / 2000000;
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, opt);

        // 设置宽高质量，实际上，压缩之后无法保持最好质量
        if (requiredWidth != 0 && requiredHeight != 0) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, requiredWidth,
                    requiredHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return bitmap;
    }

    /**
     * 功能描述：对不完整的Url补全服务器地址。
     * 
     * @param url
     * @return
     */
    public String getRealUrl(String url) {
        // A leading slash is appended directly to URLs.SERVER.
        if (url.startsWith("/")) {
            url = URLs.SERVER + url;
        }

        // This check also runs on the prefixed result. Any URL without an http: or https: scheme,
        // e.g. "img/a.png", becomes URLs.SERVER + "/img/a.png".
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            url = URLs.SERVER + "/" + url;
        }
        return url;
    }

    /**
     * 转换URL成为文件路径
     * 
     * @param url
     * @return
     */
    public String urlToFilePath(String url) {
        String result = null;
        try {
            // Takes the MD5 of the URL's platform-default bytes and renders it as 32 lowercase hex
            // characters, a flat file name with no slashes.
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(url.getBytes());
            byte[] b = mDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                // Masking to 0..255 stops negative bytes being sign-extended, and single digits
                // get a leading zero, e.g. 0x0a becomes "0a".
                String s = Integer.toHexString(b[i] & 0xFF);
                if (s.length() == 1) {
                    sb.append('0');
                }

                sb.append(s);
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The fallback is the decimal String.hashCode, which can start with a minus sign.
            result = String.valueOf(url.hashCode());
        }
        return result;

    }

    public void stop() {

    }

    /**
     * Joins the hashed path and the requested size with dashes, so the same image at 0x0 and at
     * 100x100 is cached as two entries.
     */
    private String getKey(String url, int requiredWidth, int requiredHeight) {
        return url + "-" + requiredWidth + "-" + requiredHeight;
    }

    /**
     * Keeps the first bitmap stored under a key; a later one for the same key is dropped.
     */
    private void addBitmapToMemoryCache(Bitmap bitmap, String key) {
        if (mMemoryCache.get(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Same first-writer rule for the disk tier, checked with containsKey.
     */
    private void addBitmapToDiskCache(Bitmap bitmap, String key) {
        if (!mDiskCache.containsKey(key)) {
            mDiskCache.put(key, bitmap);
        }
    }

    private void startLoadImage(ImageView imageView, String uri, String path,
            int requiredWidth, int requiredHeight,
            ImageLoadCallBack imageLoadCallBack) {
        // Does nothing when this view already has a task for the same URL. A task for a different
        // URL is cancelled inside the check.
        if (!bitmapLoadTaskExist(imageView, uri)) {
            final LoadImageTask task = new LoadImageTask(imageView,
                    imageLoadCallBack);

            // A transparent placeholder is wrapped so the view carries a weak link to its task,
            // which getTaskFromImageView reads back.
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            final AsyncBitmapDrawable asyncBitmapDrawable = new AsyncBitmapDrawable(
                    d, task);
            imageView.setImageDrawable(asyncBitmapDrawable);
            // doInBackground reads these positionally: URL, file name, width, height.
            task.executeOnExecutor(getThreadPool(), uri, path, requiredWidth,
                    requiredHeight);
        }
    }

    private ExecutorService mThreadPool = null;

    /**
     * Created on first use with five fixed threads, so at most five loads run at once and further
     * tasks queue.
     */
    public ExecutorService getThreadPool() {
        if (mThreadPool == null) {
            // The second null check under a shared lock lets concurrent first callers end up with
            // one pool.
            synchronized (ExecutorService.class) {
                if (mThreadPool == null) {
                    mThreadPool = Executors.newFixedThreadPool(5);
                }
            }
        }
        return mThreadPool;
    }

    /**
     * Background load for one view: disk cache first, then a shared or fresh download, then
     * delivery through onPostExecute.
     */
    public class LoadImageTask extends
            AsyncTask<Object, Void, Bitmap> {
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private WeakReference<ImageView> reference;

        /**
         * Set when doInBackground starts. bitmapLoadTaskExist reads it and treats null as a
         * different URL.
         */
        private String uri;

        private String fileName;

        private int width;

        private int height;

        private final ImageLoadCallBack callBack;

        public LoadImageTask(ImageView imageView,
                ImageLoadCallBack imageLoadCallBack) {
            this.callBack = imageLoadCallBack;
            reference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... args) {
            if (args == null || args.length < 1) {
                return null;
            }

            Bitmap bitmap = null;
            uri = (String) args[0];
            // A null second argument falls back to hashing the URL, giving the same name
            // urlToFilePath gives callers.
            fileName = (args[1] != null) ? (String) args[1] : urlToFilePath(uri);
            // Each argument's toString is parsed, so a boxed Integer or a numeric string both
            // work; null means 0.
            width = Integer.parseInt((args[2] != null) ? args[2].toString()
                    : "0");
            height = Integer.parseInt((args[3] != null) ? args[3].toString()
                    : "0");

            // At 0x0 this equals the key display already missed in memory. The disk is checked
            // again here because another task may have written it since.
            String key = getKey(fileName, width, height);

            // 加载硬盘缓存
            if (!isCancelled()) {
                bitmap = mDiskCache.get(key);
            }

            if (bitmap != null) {
                addBitmapToMemoryCache(bitmap, key);
            } else {
				// Cancellation is checked before the disk read and again before any download
				// starts.
				if (!isCancelled()) {
					// Another task is already fetching this URL, so wait for it and reuse its disk
					// entry rather than fetching twice.
					if (downloadExist(uri)) {
						// 之前已经启动下载，等待结果返回
						bitmap = waitForResult(key);
					} else {
						// 下载完成之后，加入内存缓存mMemoryCache
						bitmap = startDownload(key);
					}
				}
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // With a callback the view is not touched, and a null result is reported through
            // onFailed.
            if (callBack != null) {
                // 有自定义回调
                if (bitmap != null) {
                    callBack.onCompleted(bitmap);
                } else {
                    callBack.onFailed();
                }
            } else {
                // 没有自定义回调，使用默认行为
                final ImageView imageView = getTargetImageView();
                if (bitmap != null && imageView != null) {
                    setImageBitmap(imageView, bitmap, true);
                } else {
                    L.e(ImageLoader.class,
                            "返回下载图片  ImageView 或者 bitmao 为空");
                }
            }
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
        }

        /**
         * Returns null when the view has been collected or its drawable now belongs to another
         * task.
         */
        private ImageView getTargetImageView() {
            final ImageView imageView = reference.get();
            if (imageView != null) {
                final LoadImageTask bitmapWorkerTask = getTaskFromImageView(imageView);
                if (this == bitmapWorkerTask) {
                    return imageView;
                } else {
                    L.i("下载任务类型不一致");
                }
            } else {
                L.i("目标Imageview为空");
            }
            return null;
        }

        private Bitmap waitForResult(String key) {
            L.i("等待下载");
            boolean flag = true;
            // Polls the in-flight map without sleeping, until the other download removes the URL
            // or this task is cancelled.
            do {
                flag = downloadExist(uri);
            } while (flag && !isCancelled());
            L.i("》》》》等待下载完成");
            // The other task writes to disk before it removes the URL, so a successful download is
            // visible here.
            Bitmap bitmap = mDiskCache.get(key);
            // Nothing is stored under this key because the other download failed or this wait was
            // cancelled, so download directly.
            if (bitmap == null) {
                // 如果依然没有获取到bitmap,直接进行下载操作
                bitmap = startDownload(key);
            }
            return bitmap;
        }

        private Bitmap startDownload(String key) {
            Bitmap bitmap = null;
            // Marks the URL as in flight before the network call, so concurrent tasks for it wait
            // instead of fetching.
            mLinkedHashMap.put(uri, null);
            byte[] data = loadByteArrayFromNetwork(uri);
            if (data != null) {
                bitmap = decodeToBitmap(data, width, height);
                // Disk and memory are both written before the URL is unmarked, which is what lets
                // waiting tasks read the result from disk.
                if (bitmap != null) {
                    // 写入磁盘缓存
                    addBitmapToDiskCache(bitmap, key);
                    addBitmapToMemoryCache(bitmap, key);
                }
            } else {
                Log.e("ImageLoader", "下载图片失败！》" + uri);
            }

            // The URL is unmarked after both success and a failed download, which releases any
            // waiters.
            mLinkedHashMap.remove(uri);
            return bitmap;
        }
    }

    /**
     * Returns true only when the view's current task targets the same URL. A task with a different
     * URL, or one whose URL is still null because it has not started, is cancelled with
     * interruption, and false lets a new task replace it.
     */
    private static boolean bitmapLoadTaskExist(ImageView imageView, String uri) {
        final LoadImageTask oldLoadTask = getTaskFromImageView(imageView);

        if (oldLoadTask != null) {
            final String oldUri = oldLoadTask.uri;
            if (TextUtils.isEmpty(oldUri) || !oldUri.equals(uri)) {
                L.i("---取消下载任务----");
                oldLoadTask.cancel(true);
                L.i("---已存在下载任务----");
            } else {
                L.i("---存在相同下载任务----");
                return true;
            }
        }
        return false;
    }

    private static LoadImageTask getTaskFromImageView(ImageView imageView) {
        if (imageView == null) {
            L.i("iamge is null");
            return null;
        }

        final Drawable drawable = imageView.getDrawable();
        // Only a view showing an AsyncBitmapDrawable has a task. Once a bitmap replaces it, or the
        // weak reference is cleared, there is none.
        if (drawable instanceof AsyncBitmapDrawable) {
            L.i("------drawable instanceof AsyncBitmapDrawable-----");
            final AsyncBitmapDrawable asyncBitmapDrawable = (AsyncBitmapDrawable) drawable;
            return asyncBitmapDrawable.getLoadImageTask();
        } else {
            L.i("------drawable is not AsyncBitmapDrawable-----");
            return null;
        }
    }

    /**
     * A key-membership test is used because every stored value is null.
     */
    private boolean downloadExist(String url) {
        if (mLinkedHashMap.containsKey(url)) {
            return true;
        }

        return false;
    }

    private byte[] loadByteArrayFromNetwork(String uri) {
        L.i("下载图片：" + uri);
        BufferedInputStream bis = null;
        ByteArrayOutputStream outStream = null;
        URLConnection urlConnection = null;
        try {
            URL url = new URL(uri);
            urlConnection = url.openConnection();

            // Allows 15 s to connect and 30 s per read. A timeout surfaces as an exception and
            // yields null.
            urlConnection.setConnectTimeout(1000 * 15);
            // 可能耗时较长
            urlConnection.setReadTimeout(1000 * 30);
            outStream = new ByteArrayOutputStream();
            bis = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[1024];
            int len = 0;

            // Copies 1 KB chunks until end of stream, holding the whole body in memory.
            while ((len = bis.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            outStream.flush();

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the data.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            urlConnection = null;
        }

        L.i("下载完成：" + uri);

        // Null on any failure, so no partial data is decoded or cached.
        return (outStream != null) ? outStream.toByteArray() : null;
    }

    /**
     * Placeholder drawable that draws, measures and reports state through the wrapped drawable,
     * adding only a weak link to the LoadImageTask loading into the same view. Without a wrapped
     * drawable, draw, setAlpha and setColorFilter(ColorFilter) do nothing, and most other calls
     * fall back to Drawable's own implementation.
     */
    public static class AsyncBitmapDrawable extends Drawable {
        private final Drawable baseDrawable;
        /**
         * Weak, so the drawable held by the view does not keep a finished or cancelled task
         * reachable; the task in turn holds the view only weakly.
         */
        private final WeakReference<LoadImageTask> bitmapLoadTaskReference;

        public AsyncBitmapDrawable(Drawable drawable, LoadImageTask task) {
            baseDrawable = drawable;
            bitmapLoadTaskReference = new WeakReference<LoadImageTask>(task);
        }

        public LoadImageTask getLoadImageTask() {
            if (bitmapLoadTaskReference != null) {
                return bitmapLoadTaskReference.get();
            }
            return null;
        }

        @Override
        public void draw(Canvas canvas) {
            if (baseDrawable != null) {
                baseDrawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (baseDrawable != null) {
                baseDrawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            if (baseDrawable != null) {
                baseDrawable.setColorFilter(cf);
            }
        }

        @Override
        public int getOpacity() {
            // Drawable requires an opacity constant, so UNKNOWN is reported when there is no
            // wrapped drawable.
            return baseDrawable != null ? baseDrawable.getOpacity() : PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            if (baseDrawable != null) {
                baseDrawable.setBounds(left, top, right, bottom);
            } else {
                super.setBounds(left, top, right, bottom);
            }
        }

        @Override
        public void setBounds(Rect bounds) {
            if (baseDrawable != null) {
                baseDrawable.setBounds(bounds);
            } else {
                super.setBounds(bounds);
            }
        }

        @Override
        public void setChangingConfigurations(int configs) {
            if (baseDrawable != null) {
                baseDrawable.setChangingConfigurations(configs);
            } else {
                super.setChangingConfigurations(configs);
            }
        }

        @Override
        public int getChangingConfigurations() {
            return baseDrawable != null ? baseDrawable
                    .getChangingConfigurations()
                    : super.getChangingConfigurations();
        }

        @Override
        public void setDither(boolean dither) {
            if (baseDrawable != null) {
                baseDrawable.setDither(dither);
            } else {
                super.setDither(dither);
            }
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            if (baseDrawable != null) {
                baseDrawable.setFilterBitmap(filter);
            } else {
                super.setFilterBitmap(filter);
            }
        }

        @Override
        public void invalidateSelf() {
            if (baseDrawable != null) {
                baseDrawable.invalidateSelf();
            } else {
                super.invalidateSelf();
            }
        }

        @Override
        public void scheduleSelf(Runnable what, long when) {
            if (baseDrawable != null) {
                baseDrawable.scheduleSelf(what, when);
            } else {
                super.scheduleSelf(what, when);
            }
        }

        @Override
        public void unscheduleSelf(Runnable what) {
            if (baseDrawable != null) {
                baseDrawable.unscheduleSelf(what);
            } else {
                super.unscheduleSelf(what);
            }
        }

        @Override
        public void setColorFilter(int color, PorterDuff.Mode mode) {
            if (baseDrawable != null) {
                baseDrawable.setColorFilter(color, mode);
            } else {
                super.setColorFilter(color, mode);
            }
        }

        @Override
        public void clearColorFilter() {
            if (baseDrawable != null) {
                baseDrawable.clearColorFilter();
            } else {
                super.clearColorFilter();
            }
        }

        @Override
        public boolean isStateful() {
            return baseDrawable != null ? baseDrawable.isStateful() : super
                    .isStateful();
        }

        @Override
        public boolean setState(int[] stateSet) {
            return baseDrawable != null ? baseDrawable.setState(stateSet)
                    : super.setState(stateSet);
        }

        @Override
        public int[] getState() {
            return baseDrawable != null ? baseDrawable.getState() : super
                    .getState();
        }

        @Override
        public Drawable getCurrent() {
            return baseDrawable != null ? baseDrawable.getCurrent() : super
                    .getCurrent();
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            return baseDrawable != null ? baseDrawable.setVisible(visible,
                    restart) : super.setVisible(visible, restart);
        }

        @Override
        public Region getTransparentRegion() {
            return baseDrawable != null ? baseDrawable.getTransparentRegion()
                    : super.getTransparentRegion();
        }

        @Override
        public int getIntrinsicWidth() {
            return baseDrawable != null ? baseDrawable.getIntrinsicWidth()
                    : super.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return baseDrawable != null ? baseDrawable.getIntrinsicHeight()
                    : super.getIntrinsicHeight();
        }

        @Override
        public int getMinimumWidth() {
            return baseDrawable != null ? baseDrawable.getMinimumWidth()
                    : super.getMinimumWidth();
        }

        @Override
        public int getMinimumHeight() {
            return baseDrawable != null ? baseDrawable.getMinimumHeight()
                    : super.getMinimumHeight();
        }

        @Override
        public boolean getPadding(Rect padding) {
            return baseDrawable != null ? baseDrawable.getPadding(padding)
                    : super.getPadding(padding);
        }

        @Override
        public Drawable mutate() {
            return baseDrawable != null ? baseDrawable.mutate() : super
                    .mutate();
        }

        @Override
        public ConstantState getConstantState() {
            return baseDrawable != null ? baseDrawable.getConstantState()
                    : super.getConstantState();
        }
    }
}
