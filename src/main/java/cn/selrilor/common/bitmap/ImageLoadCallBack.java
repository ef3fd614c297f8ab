/*
 * Receives a loaded bitmap on success, or a no-argument notice on failure.
 */
package cn.selrilor.common.bitmap;

import android.graphics.Bitmap;

public interface ImageLoadCallBack {

    public void onCompleted(Bitmap result);

    public void onFailed();
}
