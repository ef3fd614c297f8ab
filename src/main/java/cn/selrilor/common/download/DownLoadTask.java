/*
 * Downloads one app package over HTTP by splitting it into byte ranges. Each range is fetched by
 * its own MultiThreadDownload thread into a preallocated file, and the app is installed once every
 * range is done. start hands run to the thread pool. run restores or creates the range list, which
 * is persisted through AppDBUtils per URL as "id|start|end|done," entries, then prepares the file
 * and either reports completion at once or enters startDownload's polling loop. stop only sets the
 * volatile isPause flag, which the loop and the range threads read through downloadListener.
 */
package cn.selrilor.common.download;

import android.content.Context;
import android.text.TextUtils;

import cn.selrilor.common.db.AppDBUtils;
import cn.selrilor.common.model.AppInfo;
import cn.selrilor.common.model.DownloadInfo;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.FileHelper;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.ThreadPoolUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DownLoadTask implements Runnable {
	/**
	 * Number of ranges for a fresh download; a resumed download uses however many ranges were
	 * saved.
	 */
	private int threadCount = 2;// 线程数
	/**
	 * Bytes finished across all ranges, refreshed by the polling loop and set to the full size by
	 * complete.
	 */
	private long compeleteSize;
	private int percent = 0;// 百分比
	/**
	 * Kilobytes per second over the current run only, as computed in startDownload.
	 */
	private int speed = 0; // 速度可根据时间来计算

	/** 开始的时间 */
	private long startTime;
	/** 当前时间 */
	private long throughTime;
	/** 上一次的时间 */
	private long lastTime;
	/** 持续时间时间 */
	private int usedTime = 0;

	private MultiThreadDownload[] threads;// 下载线程
	private List<DownloadInfo> infos;// 存放下载信息类的集合
	private List<DownloadListener> listeners;// 事件处理监听
	private String savePath;// 文件保存路径
	private File mFile;// 下载的文件
	private Context mContext;
	private String fileName;// 下载后保存的文件名称
	private AppInfo model;
	/**
	 * Written by stop on the caller's thread and read by the download thread and the range
	 * threads, hence volatile.
	 */
	private volatile boolean isPause;// 是否暂停

	public DownLoadTask(Context context, AppInfo model, String savePath) {
		this.model = model;
		this.mContext = context;
		this.savePath = savePath;
		listeners = new ArrayList<DownloadListener>();

	}

	/**
	 * 开始下载
	 */
	public void start() {
		// Cleared so a task object that was stopped before runs again instead of leaving the loop
		// at once.
		isPause = false;
		for (int i = 0; i < listeners.size(); i++) {
			DownloadListener l = listeners.get(i);
			if (l != null) {
				l.onStart();
			}
		}
		// Listeners hear onStart on the caller's thread; everything after this runs on a pool
		// thread.
		ThreadPoolUtils.execute(this);
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		// The polling loop notices the flag, saves progress and calls pause, so onPause arrives
		// later on the download thread.
		isPause = true;
	}

	/**
	 * 通知已暂停
	 */
	private void pause() {
		// Over a copy: a listener may remove itself when told.
		for (DownloadListener l : new ArrayList<DownloadListener>(listeners)) {
			if (l != null) {
				l.onPause();
			}
		}
	}

	/**
	 * 更新界面
	 */
	private void loading() {
		for (int i = 0; i < listeners.size(); i++) {
			DownloadListener l = listeners.get(i);
			if (l != null) {
				l.onLoading(model.getSize(), compeleteSize, percent, speed);
			}
		}
	}

	/**
	 * 成功消息
	 */
	private void success() {
		// Over a copy: a listener may remove itself when told.
		for (DownloadListener l : new ArrayList<DownloadListener>(listeners)) {
			if (l != null) {
				l.onFinish(mFile);
			}
		}
		// Installation starts only after every listener has been told, using the path of the
		// finished file.
		AppHelper.install(mContext, mFile.getAbsolutePath());
	}

	/**
	 * 下载失败，通知监听器
	 * 
	 * @param msg
	 */
	private void fail(String msg) {
		// Over a copy: a listener may remove itself when told.
		for (DownloadListener l : new ArrayList<DownloadListener>(listeners)) {
			if (l != null) {
				l.onFailed(msg);
			}
		}
	}

	/**
	 * 添加监听器
	 * 
	 * @param l
	 */
	public void addListener(DownloadListener l) {
		listeners.add(l);
	}

	/**
	 * 删除监听器
	 * 
	 * @param l
	 */
	public void removeListener(DownloadListener l) {
		for (int i = 0; i < listeners.size(); i++) {
			// Compared by identity, and only the first match is removed.
			if (listeners.get(i) == l) {
				listeners.remove(i);
				break;
			}
		}
	}

	@Override
	public void run() {
		L.i("start....");
		try {
			// Any failure here, such as the size probe or the storage check, reaches listeners
			// through fail, and no range thread is started.
			initDownloadInfo();
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
			return;
		}

		// When the saved range counts add up to the full size, the file is reported finished
		// without starting any thread.
		if (isDownloadComplete()) {
			complete();
			loading();
			success();
			L.i(">>>download has complete");
		} else {
			try {
				startDownload();
			} catch (Exception e) {
				e.printStackTrace();
				fail(e.getMessage());
			}
		}
	}

	/**
	 * 创建文件并设置文件长度
	 * 
	 * @throws IOException
	 */
	private void accessFile() throws IOException {
		mFile.createNewFile();
		// Setting the length up front gives a file of the final size, so each range thread can
		// write at its own offset.
		RandomAccessFile accessFile = new RandomAccessFile(mFile, "rwd");
		accessFile.setLength(model.getSize());
		accessFile.close();
	}

	/**
	 * 初始化文件
	 * 
	 * @throws Exception
	 */
	private void initFile(AppInfo info) throws Exception {
		File dir = new File(savePath);
		mFile = new File(dir, fileName);
		// With no saved progress, any old file is stale, so it is deleted and a fresh full-size
		// file is made; the ranges were already built by initDownloadInfo.
		if (info == null || TextUtils.isEmpty(info.getDownloadInfo())) {
			if (mFile.exists()) {
				mFile.delete();
			}

			if (!FileHelper.isEnoughForDownload(model.getSize())) {
				throw new Exception("存储空间不足！");
			}
			accessFile();
		} else if (!mFile.exists()) {
			if (!FileHelper.isEnoughForDownload(model.getSize())) {
				throw new Exception("存储空间不足！");
			}
			accessFile();
			infos = createDownloadInfos(model.getSize());
		} else if (!FileHelper.isExists(mFile, model.getSize())) {
			mFile.delete();
			if (!FileHelper.isEnoughForDownload(model.getSize())) {
				throw new Exception("存储空间不足！");
			}
			accessFile();
			infos = createDownloadInfos(model.getSize());
		}
	}

	/**
	 * 判断是否文件已下载完成
	 * 
	 * @return
	 */
	private boolean isDownloadComplete() {
		long complete = 0;
		for (int i = 0; i < infos.size(); i++) {
			complete += infos.get(i).getCompeleteSize();
		}
		if (complete == model.getSize()) {
			return true;
		}
		return false;

	}

	/**
	 * 初始化下载信息
	 */
	private void initDownloadInfo() throws Exception {
		String url = model.getUrl();
		AppInfo d = AppDBUtils.getAppInfoByUrl(mContext, url);
		if (d == null) {
			d = new AppInfo();
		}
		String downloadInfo = d.getDownloadInfo();
		// A saved record means resume: the ranges come from it, and an unknown size becomes the
		// last range's end plus one, e.g. end 1000 gives 1001 bytes.
		if (!TextUtils.isEmpty(downloadInfo)) {
			infos = string2List(downloadInfo);
			fileName = FileHelper.getFileNameFromUrl(url);
			if (model.getSize() == 0) {
				model.setSize(infos.get(infos.size() - 1).getEndPos() + 1);
			}
		} else {
			// 获取文件大小
			String[] str = FileHelper.getFileInfoFromUrl(url);
			fileName = str[1];
			long fileSize = Long.parseLong(str[0]);
			if (fileSize != model.getSize()) {
				model.setSize(fileSize);
			}
			// 存放下载信息类的集合
			infos = createDownloadInfos(fileSize);
			// Stored before the file is created, so a later run finds the same ranges.
			saveDownloadInfo();
		}

		initFile(d);
	}

	/**
	 * 解析下载信息
	 * 
	 * @param infoList
	 * @return
	 */
	private List<DownloadInfo> string2List(String infoList) {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		String[] threads = infoList.split(",");
		for (int i = 0; i < threads.length; i++) {
			String thread = threads[i];
			if (TextUtils.isEmpty(thread)) {
				continue;
			}
			// An entry that fails to parse or has too few fields is skipped, so the list may hold
			// fewer ranges than were saved.
			String[] infoStr = thread.split("\\|");
			try {
				int threadId = Integer.parseInt(infoStr[0]);
				long startPos = Long.parseLong(infoStr[1]);
				long endPos = Long.parseLong(infoStr[2]);
				long compevete = Long.parseLong(infoStr[3]);
				DownloadInfo info = new DownloadInfo(threadId, startPos, endPos, compevete, model.getUrl());
				infos.add(info);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return infos;
	}

	/**
	 * 创建下载信息列表
	 * 
	 * @param fileSize
	 * @return
	 */
	private List<DownloadInfo> createDownloadInfos(long fileSize) {
		// The last range takes the remainder: with 1001 bytes and 2 ranges, range is 500, giving
		// 0..499 and 500..1000.
		long range = fileSize / threadCount;
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		for (int i = 0; i < threadCount - 1; i++) {
			DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, model.getUrl());
			infos.add(info);
		}
		DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount - 1) * range, fileSize - 1, 0, model.getUrl());
		infos.add(info);
		return infos;
	}

	/**
	 * 保存下载信息
	 */
	private void saveDownloadInfo() {
		// The old record is removed first, so the stored record carries only the new range list.
		AppDBUtils.deleteApp(mContext, model.getUrl());
		String downloadInfo = "";
		for (int i = 0; i < infos.size(); i++) {
			DownloadInfo d = infos.get(i);
			if (d != null) {
				String str = d.getThreadId() + "|" + d.getStartPos() + "|" + d.getEndPos() + "|" + d.getCompeleteSize() + ",";
				downloadInfo += str;
			}
		}
		model.setDownloadInfo(downloadInfo);
		AppDBUtils.saveApp(mContext, model);
	}

	/**
	 * 更新下载信息
	 * 
	 * @param threads
	 */
	private void updateDownloadInfo(MultiThreadDownload[] threads) {
		String downloadInfo = "";
		for (int i = 0; i < threads.length; i++) {
			MultiThreadDownload t = threads[i];
			// Counts come from the live range threads rather than from infos, so the stored record
			// holds each thread's current progress.
			String str = t.getThreadId() + "|" + t.getStartPos() + "|" + t.getEndPos() + "|" + t.getCompeleteSize() + ",";
			downloadInfo += str;
		}
		model.setDownloadInfo(downloadInfo);
		AppDBUtils.updateApp(mContext, model);
	}

	/**
	 * 判断是否所有的线程都执行完毕
	 * 
	 * @param threads
	 * @return
	 */
	private boolean isFinish(MultiThreadDownload[] threads) {
		int len = threads.length;
		for (int i = 0; i < len; i++) {
			if (!threads[i].isFinished()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否有线程执行失败
	 * 
	 * @return
	 */
	private boolean isError() {
		int len = threads.length;
		for (int i = 0; i < len; i++) {
			if (threads[i].isError()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 已下载的总长度
	 * 
	 * @param threads
	 * @return
	 */
	private long getDownloadedSize(MultiThreadDownload[] threads) {
		long sum = 0;
		int len = threads.length;
		for (int i = 0; i < len; i++) {
			sum += threads[i].getCompeleteSize();
		}
		return sum;
	}

	/**
	 * 开始下载
	 * 
	 * @throws Exception
	 */
	public void startDownload() throws Exception {
		// One plain thread per range is started outside the pool, each resuming from the count it
		// had already done.
		threads = new MultiThreadDownload[infos.size()];
		// 开启线程进行下载
		for (int i = 0; i < infos.size(); i++) {
			DownloadInfo info = infos.get(i);
			threads[i] = new MultiThreadDownload(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), model
					.getUrl(), mFile, downloadListener);
			new Thread(threads[i]).start();
		}
		// Bytes present before this run are subtracted later, so speed counts only newly fetched
		// bytes.
		long preComplete = getDownloadedSize(threads);
		// 循环检查下载状态
		lastTime = throughTime;
		startTime = System.currentTimeMillis();
		// Polls without sleeping until every range finishes or the task is paused, including the
		// pause set on error.
		while (!isFinish(threads) && !isPause) {
			if (isError()) {
				// Raising the pause flag tells the remaining range threads, through
				// downloadListener, to stop before progress is saved and failure reported.
				isPause = true;
				updateDownloadInfo(threads);
				fail("网络数据异常，请重试");
				return;
			}

			// Listeners and the stored record are refreshed at most about every 1.2 seconds, not
			// on every pass.
			if (throughTime - lastTime > 1200) {
				loading();
				updateDownloadInfo(threads);
				lastTime = throughTime;
			}

			throughTime = System.currentTimeMillis();
			if (isPause) {
				break;
			}
			usedTime = (int) ((throughTime - startTime) / 1000);
			// Clamped to one second so the division below never divides by zero during the first
			// second.
			if (usedTime == 0) {
				usedTime = 1;
			}
			compeleteSize = getDownloadedSize(threads);
			// Example: 3,072,000 new bytes after 3 seconds gives 1,024,000 bytes per second, or
			// 1000.
			speed = (int) (((compeleteSize - preComplete) / usedTime) / 1024);
			if (model.getSize() != 0) {
				// Example: 250 of 1000 bytes gives 25; the size check avoids dividing by zero.
				percent = (int) ((compeleteSize * 100) / model.getSize());
			}
		}
		compeleteSize = getDownloadedSize(threads);
		if (model.getSize() != 0) {
			percent = (int) ((compeleteSize * 100) / model.getSize());
		}
		// Leaving the loop without the pause flag means every range reported finished.
		if (!isPause) {
			loading();
			success();
			// Set before the final update, so the flag is stored together with the final range
			// counts.
			model.setFlag(1);
		} else {
			pause();
		}
		// 保存下载信息
		updateDownloadInfo(threads);

		L.i(">>>download end");
	}

	/**
	 * 下载已完成
	 */
	private void complete() {
		// Used only when the saved ranges already total the full size.
		percent = 100;
		compeleteSize = model.getSize();

	}

	private MultiThreadDownload.Listener downloadListener = new MultiThreadDownload.Listener() {

		@Override
		public boolean isPause() {
			// Lets each range thread poll this task's pause flag.
			return DownLoadTask.this.isPause;
		}
	};
}
