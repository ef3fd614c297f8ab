/*
 * Shows the download records kept by AppDBUtils in two sections, unfinished rows and finished
 * rows, and keeps the unfinished rows' progress up to date. Each onResume rebuilds both sections
 * from the database, updates their headers and the empty-state background, and then, after an 800
 * ms delay, attaches a listener to every task the DownloadService holds. Each listener posts its
 * task's events to a Handler tied to the row whose tag equals the task's key, so row views change
 * on the thread that made the Handler. The listeners map records every attachment, so
 * removeListeners can detach them all before reattaching and when the screen is destroyed.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.db.AppDBUtils;
import cn.selrilor.common.download.DownLoadTask;
import cn.selrilor.common.download.DownloadListener;
import cn.selrilor.common.download.DownloadService;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.AppInfo;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.FileHelper;
import cn.selrilor.common.utils.NotificationUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.utils.ViewUtils;
import cn.selrilor.common.view.HucnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Fragment for the download manager screen; it owns the rows it inflates and the listeners it
 * attaches to service tasks.
 */
public class DownloadCenterFragment extends HucnFragment {
    public final static String TAG = DownloadCenterFragment.class.getName();
    /**
     * Database rows from the last initAppInfos call, in the reverse of the order AppDBUtils
     * returns them.
     */
    private List<AppInfo> infos;
    private DownloadService service;
    /**
     * Row counts for each section. initAppInfos resets and recounts them; the section headers and
     * initBg read them.
     */
    private int downloadCount, completeCount;
    private LinearLayout loadingLayout, loadedLayout;
    // The listeners this screen has put on the service's tasks, so they can be taken off again.
    private Map<DownloadListener, DownLoadTask> listeners = new HashMap<DownloadListener, DownLoadTask>();

    /**
     * Builds the screen and starts any download passed in the arguments before rows exist;
     * onResume fills in the rows and listeners later.
     */
    @Override
    protected View initView() {
        infos = new ArrayList<AppInfo>();
        service = DownloadService.getInstance();
        setTitle(getString(RP.string(context, "hucn_download_manager")));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
        containerView = inflater.inflate(RP.layout(context, "hucn_download_center"), null);
        loadingLayout = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_downloading_layout"));
        loadedLayout = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_downloaded_layout"));
        startTask();

        return containerView;
    }

    /**
     * A download starts only when both name and url are present. A missing size reads as 0 from
     * the Bundle, and icon may be null.
     */
    private void startTask() {
        long size = mBundle.getLong("size");
        String name = mBundle.getString("name");
        String icon = mBundle.getString("icon");
        String url = mBundle.getString("url");
        if (name != null && url != null) {
            PageManager.download(context, url, icon, name, size);
        }
    }

    private void stopTask(String url) {
        PageManager.stopDownload(context, url);
    }

    private void initDownloadingData(final AppInfo details) {
        LinearLayout layout = initItemLayout(details, false);
        loadingLayout.addView(layout);
    }

    private void initDownloadedData(final AppInfo details) {
        LinearLayout layout = initItemLayout(details, true);
        loadedLayout.addView(layout);
    }

    /**
     * Hides the finished-section header when completeCount is 0. Otherwise it passes the count as
     * the {0} argument of the template and wires the clean action to the delete-all dialog.
     */
    private void initDownloadedTitle() {
        if (completeCount == 0) {
            containerView.findViewById(RP.id(context, "hucn_download_count_layout")).setVisibility(View.GONE);
        } else {
            containerView.findViewById(RP.id(context, "hucn_download_count_layout")).setVisibility(View.VISIBLE);
            TextView countView = (TextView) containerView.findViewById(RP.id(context, "hucn_downloaded_count_tv"));
            countView.setText(HucnString.Lang("已下载：({0})", new StringBuilder().append(completeCount).toString()));
            containerView.findViewById(RP.id(context, "hucn_downloaded_count_clean_tv")).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            showDeleteAllDialog();
                        }
                    });
        }
    }

    /**
     * The downloading header and its divider line are hidden together when downloadCount is 0, and
     * both are shown with the count otherwise.
     */
    private void initDownloadingTitle() {
        if (downloadCount == 0) {
            containerView.findViewById(RP.id(context, "hucn_download_line1")).setVisibility(View.GONE);
            containerView.findViewById(RP.id(context, "hucn_downloading_count_tv")).setVisibility(View.GONE);
        } else {
            containerView.findViewById(RP.id(context, "hucn_download_line1")).setVisibility(View.VISIBLE);
            containerView.findViewById(RP.id(context, "hucn_downloading_count_tv")).setVisibility(View.VISIBLE);
            TextView countView = (TextView) containerView.findViewById(RP.id(context, "hucn_downloading_count_tv"));
            countView.setText(HucnString.Lang("正在下载：({0})", new StringBuilder().append(downloadCount).toString()));
        }
    }

    /**
     * Clears both sections before refilling them, so repeated onResume calls do not duplicate
     * rows. A record counts as finished only when getFlag() is 1; any other value puts it in the
     * downloading section.
     */
    private void initAppInfos() {
        downloadCount = 0;
        completeCount = 0;
        loadingLayout.removeAllViews();
        loadedLayout.removeAllViews();
        infos = AppDBUtils.getAppInfos(context);
        Collections.reverse(infos);
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).getFlag() == 1) {
                ++completeCount;
                initDownloadedData(infos.get(i));
            } else {
                ++downloadCount;
                initDownloadingData(infos.get(i));
            }
        }
    }

    /**
     * Detaches earlier listeners first, so each task carries at most one listener from this
     * screen, and then attaches a fresh one to every task in the service. A task with no matching
     * row still gets a listener, and its Handler then only shows failure toasts.
     */
    private void initListeners() {
        removeListeners();
        // The screen was closed before the delay ran out: there are no rows to follow.
        if (containerView == null) {
            return;
        }
        Map<String, DownLoadTask> tasks = service.getTasks();
        for (Entry<String, DownLoadTask> entry : tasks.entrySet()) {
            final String key = entry.getKey();
            final DownLoadTask task = entry.getValue();
            final Handler handler = createHandler(key);
            addListener(handler, key, task);
        }
    }

    /**
     * Turns each task event into a Message code. Code 1 is progress, carrying fileSize, complete,
     * percent and speed as strings in that order. Code 2 is finish with the file, 3 is pause, and
     * -1 is failure with the error text. The listener/task pair is stored so removeListeners can
     * undo it.
     */
    private void addListener(final Handler handler, String key, DownLoadTask task) {
        DownloadListener listener = new DownloadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {
                // The onPause event carries no payload.
                handler.sendMessage(handler.obtainMessage(3, null));
            }

            @Override
            public void onLoading(long fileSize, long complete, int percent, int speed) {
                handler.sendMessage(handler.obtainMessage(1, new String[]{new StringBuilder().append(fileSize).toString(), new StringBuilder().append(complete).toString(), new StringBuilder().append(percent).toString(), new StringBuilder().append(speed).toString()}));
            }

            @Override
            public void onFinish(File file) {
                handler.sendMessage(handler.obtainMessage(2, file.getAbsoluteFile()));
            }

            @Override
            public void onFailed(String error) {
                handler.sendMessage(handler.obtainMessage(-1, error));
            }
        };
        task.addListener(listener);
        listeners.put(listener, task);
    }

    private void removeListeners() {
        for (Entry<DownloadListener, DownLoadTask> entry : listeners.entrySet()) {
            entry.getValue().removeListener(entry.getKey());
        }
        listeners.clear();
    }

    /**
     * The row is looked up once, when the Handler is made, by the url tag that initItemLayout
     * sets. Rows rebuilt later are not seen until initListeners runs again. Only codes -1 and 1
     * are acted on.
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler(final String key) {
        final LinearLayout layout = (LinearLayout) containerView.findViewWithTag(key);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case -1:
                        ToastUtil.showMessage(context, msg.obj.toString());
                        break;
                    case 1:
                        // A null layout means the task has no row on screen, so progress is
                        // dropped.
                        if (layout != null) {
                            updateProgressView(this, layout, msg);
                        }
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Schedules initListeners 800 ms later on the calling thread's looper. It is used from
     * onResume and after a restart click.
     */
    @SuppressLint("HandlerLeak")
    private void initListener() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                initListeners();
            }
        };
        handler.sendEmptyMessageDelayed(0, 800);
    }

    /**
     * Order matters here. initAppInfos must run first, because the headers and the background read
     * the counts it sets, and the delayed listeners look up the rows it adds.
     */
    @Override
    public void onResume() {
        super.onResume();
        initAppInfos();
        initDownloadingTitle();
        initDownloadedTitle();
        initListener();
        initBg();
    }

    /**
     * Shows the list when any record exists and the empty-state image when there are none.
     */
    private void initBg() {
        if (downloadCount + completeCount > 0) {
            containerView.findViewById(RP.id(context, "hucn_download_scrollview")).setVisibility(View.VISIBLE);
            containerView.findViewById(RP.id(context, "hucn_download_bg_iv")).setVisibility(View.GONE);
        } else {
            containerView.findViewById(RP.id(context, "hucn_download_scrollview")).setVisibility(View.GONE);
            containerView.findViewById(RP.id(context, "hucn_download_bg_iv")).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Detaches every listener so the tasks stop posting to this screen's Handlers.
     */
    @Override
    protected void destroy() {
        removeListeners();
    }

    /**
     * Reads the string array built by onLoading: index 0 is the total size, 1 is completed, 2 is
     * percent and 3 is speed. A null number counts as 0. A progress message means the task is
     * running, so the pause button is shown in place of start.
     */
    private void updateProgressView(Handler handler, View layout, Message msg) {
        String[] params = (String[]) msg.obj;
        String fileSize = FileHelper.formetFileSize(Long.parseLong(params[0] != null ? params[0] : "0"));
        ProgressBar pb = (ProgressBar) layout.findViewById(RP.id(context, "hucn_download_pb"));
        TextView sizeView = (TextView) layout.findViewById(RP.id(context, "hucn_download_percent_tv"));
        TextView statusView = (TextView) layout.findViewById(RP.id(context, "hucn_download_speed_tv"));
        Button statusStartButton = (Button) layout.findViewById(RP.id(context, "hucn_start_tv"));
        Button statusPauseButton = (Button) layout.findViewById(RP.id(context, "hucn_pause_tv"));
        statusStartButton.setVisibility(View.GONE);
        statusPauseButton.setVisibility(View.VISIBLE);
        statusPauseButton.setText("暂停");
        int percent = Integer.parseInt(params[2] != null ? params[2] : "0");
        // A percent from 0 to 100 moves the bar. Above 100 it posts code 2 and returns before the
        // text is touched. Below 0 it leaves the bar as it is.
        if (percent >= 0 && percent <= 100) {
            pb.setProgress(percent);
            statusView.setText(new StringBuilder().append(percent).append("%").toString());
        } else if (percent > 100) {
            handler.sendEmptyMessage(2);
            return;
        }
        // The status text ends as speed with a KB/S suffix; for example, speed 120 gives 120KB/S.
        statusView.setText(new StringBuilder().append(params[3]).append("KB/S").toString());
        // The size text shows completed over total, both formatted by FileHelper.formetFileSize.
        sizeView.setText(new StringBuilder().append(FileHelper.formetFileSize(Long.parseLong(params[1] != null ? params[1] : "0"))).append("/").append(fileSize).toString());
    }

    /**
     * Builds one row. Its initial progress comes from the stored thread records, not a live task,
     * so the bar shows the saved state until a progress message arrives. The row is tagged with
     * its url at the end, so createHandler can find it.
     */
    private LinearLayout initItemLayout(final AppInfo info, final boolean finished) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(RP.layout(context, "hucn_download_center_item"), null);
        TextView appNameView = (TextView) layout.findViewById(RP.id(context, "hucn_app_down_name"));
        appNameView.setText(info.getName());
        ImageView appImgView = (ImageView) layout.findViewById(RP.id(context, "hucn_app_down_img"));
        ImageLoader.getInstance(context).display(appImgView, info.getIcon());

        final Button statusStartButton = (Button) layout.findViewById(RP.id(context, "hucn_start_tv"));
        final Button statusPauseButton = (Button) layout.findViewById(RP.id(context, "hucn_pause_tv"));
        ProgressBar pb = (ProgressBar) layout.findViewById(RP.id(context, "hucn_download_pb"));
        final TextView pbTv = (TextView) layout.findViewById(RP.id(context, "hucn_download_percent_tv"));
        final TextView statusTv = (TextView) layout.findViewById(RP.id(context, "hucn_download_speed_tv"));
        // Example: size 2000 with 500 stored as done gives a bar at 25 and the text
        // formetFileSize(500)/formetFileSize(2000).
        long complete = getCompleteSize(info.getDownloadInfo());
        int percent = getPercent(info.getSize(), complete);
        pb.setProgress(percent);
        pbTv.setText(new StringBuilder().append(FileHelper.formetFileSize(complete)).append("/").append(FileHelper.formetFileSize(info.getSize())).toString());

        // 文件已下载完成的处理
        final boolean install;
        String pkgName = null;
        // For a finished row, the apk is expected at savePath/name-from-url, and the package name
        // read from it decides whether the start button opens the app instead of installing.
        if (finished) {
            statusStartButton.setText(getString(RP.string(context, "hucn_install")));
            // Clears the notification keyed by the row's url once the row is shown as finished.
            NotificationUtils.cancleNotification(context, info.getUrl());
            statusTv.setText(getString(RP.string(context, "hucn_has_download")));
            String path = new StringBuilder().append(service.getSavePath(context)).append("/").append(FileHelper.getFileNameFromUrl(info.getUrl())).toString();
            pkgName = AppHelper.getPackNameFromApk(context, path);
            install = AppHelper.checkApkInstall(context, pkgName);
            if (install) {
                statusStartButton.setText(getString(RP.string(context, "hucn_open")));
            }
        } else {
            // Unfinished rows never take the open path, so start always restarts the download.
            install = false;
        }
        // Final copy of the package name so the click listener below can capture it.
        final String installed = pkgName;

        statusStartButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that isFastDoubleClick reports as a double click are ignored, so one tap
                // cannot start two downloads.
                if (ViewUtils.isFastDoubleClick()) {
                    return;
                }

                // Installed apps are opened by the package read from the saved apk. Otherwise the
                // download starts again and listeners are reattached after the delay.
                if (install) {
                    AppHelper.openApk(context, installed);
                } else {
                    PageManager.download(context, info.getUrl(), info.getIcon(), info.getName(), info.getSize());
                    initListener();
                }
            }
        });

        // Switches the row to its paused look locally. The next progress message from the task
        // swaps the buttons back through updateProgressView.
        statusPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ViewUtils.isFastDoubleClick()) {
                    return;
                }

                statusPauseButton.setVisibility(View.GONE);
                statusStartButton.setVisibility(View.VISIBLE);
                PageManager.stopDownload(context, info.getUrl());
                statusStartButton.setText(getString(RP.string(context, "hucn_container")));
                statusTv.setText(getString(RP.string(context, "hucn_has_pause")));
            }
        });

        // Asks before redownloading, because reload deletes the saved file.
        layout.findViewById(RP.id(context, "hucn_download_tast_redown_tv")).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showReLoadDialog(layout, info, finished);
            }
        });

        // Delete asks first; the dialog decides whether the file goes too.
        layout.findViewById(RP.id(context, "hucn_download_tast_delete_tv")).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog(info, finished);
            }
        });

        // Tapping the row header toggles its bottom action bar and flips the arrow icon to match.
        layout.findViewById(RP.id(context, "hucn_download_layout")).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                View v2 = layout.findViewById(RP.id(context, "hucn_download_task_item_bottom_layout"));
                if (v2.getVisibility() == View.GONE) {
                    v2.setVisibility(View.VISIBLE);
                    layout.findViewById(RP.id(context, "hucn_download_arrow_tv")).setBackgroundResource(RP.drawable(context, "hucn_fold"));
                } else {
                    v2.setVisibility(View.GONE);
                    layout.findViewById(RP.id(context, "hucn_download_arrow_tv")).setBackgroundResource(RP.drawable(context, "hucn_unfold"));
                }
            }
        });

        layout.setTag(info.getUrl());
        return layout;
    }

    // Sums the fourth "|"-separated field of each comma-separated thread record
    private long getCompleteSize(String info) {
        // Example: "0|0|99|100,1|100|199|50" gives 150. A record with fewer than four fields or a
        // non-number in the fourth field is logged and skipped, and empty records between commas
        // are passed over.
        long sum = 0l;
        if (TextUtils.isEmpty(info)) {
            return sum;
        }
        String[] arr = info.split(",");
        for (int i = 0; i < arr.length; i++) {
            String temp = arr[i];
            if (TextUtils.isEmpty(temp)) {
                continue;
            }
            String[] item = temp.split("\\|");
            try {
                sum += Long.parseLong(item[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return sum;
    }

    /**
     * Returns a truncated whole percent, and 0 when the total is 0 or less. Example: total 2000
     * with 500 done gives 500*100/2000 = 25. The product is computed in long before the divide.
     */
    private int getPercent(long totalSize, long completeSize) {
        int percent = 0;
        if (totalSize > 0) {
            percent = (int) (completeSize * 100 / totalSize);
        }
        return percent;
    }

    /**
     * Stops the task, deletes the saved file if there is one, starts the download again from
     * scratch, and rebuilds the screen through onResume.
     */
    private void reload(LinearLayout layout, AppInfo details, boolean isFinish) {
        String url = details.getUrl();
        stopTask(url);
        String path = new StringBuilder().append(service.getSavePath(context)).append("/").append(FileHelper.getFileNameFromUrl(url)).toString();
        File file = new File(path);
        if (file != null && file.exists()) {
            file.delete();
        }

        PageManager.download(context, url, details.getIcon(), details.getName(), details.getSize());
        onResume();
    }

    /**
     * Stops the task and removes its database record. The saved file is deleted only when
     * deleteFile is true. onResume then rebuilds the rows and reattaches listeners.
     */
    private void delete(AppInfo details, boolean deleteFile) {
        String url = details.getUrl();
        stopTask(url);
        AppDBUtils.deleteApp(context, url);
        if (deleteFile) {
            String path = new StringBuilder().append(service.getSavePath(context)).append("/").append(FileHelper.getFileNameFromUrl(url)).toString();
            File file = new File(path);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        onResume();
    }

    /**
     * Clears finished records through AppDBUtils and rebuilds the screen. No file is deleted in
     * this method.
     */
    private void deleteAll() {
        AppDBUtils.deleteAllComplete(context);
        onResume();
    }

    private void showReLoadDialog(final LinearLayout layout, final AppInfo details, final boolean isFinished) {
        HucnDialog dialog = new HucnDialog.Builder(getActivity())
                .setTitle(getString(RP.string(context, "hucn_reload_title")), Gravity.CENTER)
                .setNegativeButton(getString(RP.string(context, "hucn_cancle")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(RP.string(context, "hucn_confirm")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reload(layout, details, isFinished);
                    }
                }).create();
        dialog.show();
    }

    /**
     * For a finished row, the checkbox decides whether the file is deleted. For an unfinished row,
     * the file is always deleted. The row's notification is cleared either way.
     */
    private void showDeleteDialog(final AppInfo details, final boolean isFinish) {
        View v = inflater.inflate(RP.layout(context, "hucn_download_delete_content_view"), null);
        final CheckBox checkBox = (CheckBox) v.findViewById(RP.id(context, "hucn_download_check_box"));
        HucnDialog dialog = new HucnDialog.Builder(getActivity())
                .setTitle(getString(RP.string(context, "hucn_clean_download_record")), Gravity.CENTER)
                .setContentView(v)
                .setNegativeButton(getString(RP.string(context, "hucn_cancle")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(RP.string(context, "hucn_confirm")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationUtils.cancleNotification(context, details.getUrl());
                        delete(details, isFinish ? checkBox.isChecked() : true);
                    }
                }).create();
        dialog.show();
    }

    /**
     * Confirming clears every finished record through deleteAll; cancel only closes the dialog.
     */
    private void showDeleteAllDialog() {
        View v = inflater.inflate(RP.layout(context, "hucn_download_delete_content_view"), null);
        HucnDialog dialog = new HucnDialog.Builder(getActivity())
                .setTitle(getString(RP.string(context, "hucn_clean_all_download_record")), Gravity.CENTER)
                .setContentView(v)
                .setNegativeButton(getString(RP.string(context, "hucn_cancle")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(RP.string(context, "hucn_confirm")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAll();
                    }
                }).create();
        dialog.show();
    }
}
