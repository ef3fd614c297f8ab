/*
 * Callbacks a DownLoadTask sends to report progress and outcome, all on its download thread except
 * onStart.
 */
package cn.selrilor.common.download;

import java.io.File;

public interface DownloadListener {

	public void onStart();

	public void onLoading(long fileSize, long compeleteSize, int percent, int speed);

	public void onPause();

	public void onFinish(File f);

	public void onFailed(String msg);

}
