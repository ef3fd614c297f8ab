/*
 * Acts as the Android system around the SDK in tests. The constructor resets static SDK state,
 * starts a PlatformServer and points URLs.SERVER at it. Activities live on a stack of Page
 * records. idle() alternates draining the main looper with three steps: open pages the top
 * activity started, close finishing pages and pass their results down, and run started services.
 * It repeats until no step has work. Time is moved by hand: idleFor for looper delays,
 * fireAlarmsDueIn for AlarmManager, and runTimersDueIn for java.util.Timer tasks found by reading
 * Timer internals.
 */
package cn.selrilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.download.DownloadService;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.payment.alipay.AliPayInterface;
import cn.selrilor.common.ui.recharge.RechargCenter;
import cn.selrilor.common.utils.ViewUtils;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.HeartbeatService;
import cn.selrilor.sdk.URLs;
import cn.selrilor.sdk.view.FloatView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import platform.PlatformServer;

/**
 * Plays Android's part for the example under Robolectric: starts the platform stand-in, points the
 * SDK at it, opens each activity the SDK starts on top of the one that started it, pauses and
 * resumes them, and hands a finished page's result back to its opener.
 */
public class Host {

	/**
	 * One opened activity and the intent that opened it; a negative requestCode means no result
	 * goes back to the page below when it finishes.
	 */
	private static class Page {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Page(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	public final PlatformServer server = new PlatformServer();
	private final List<Page> stack = new ArrayList<Page>();
	/** Intents of the system's own pages (settings, dialler, browser) the SDK asked for. */
	public final List<Intent> systemPages = new ArrayList<Intent>();
	public boolean verbose;

	public Host() throws Exception {
		// newProcess blanks URLs.SERVER, so it has to run before the server address is set.
		newProcess();
		URLs.SERVER = server.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		// The device has its SD card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Robolectric keeps one class loader for many tests: clear what a new process would not have (its timers too). */
	private static void newProcess() throws Exception {
		HucnDataCenter.Init(null);
		HttpManager.getInstance().setSessionId(null);
		HttpManager.getInstance().setCc(null);
		// Any static field whose type is its own class is treated as that class's single instance
		// and nulled, so nothing from an earlier run is reached through it.
		for (Class<?> type : new Class<?>[] { HUCNSdk.class, FloatView.class, HeartbeatService.class, ImageLoader.class,
				AliPayInterface.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		setStatic(RechargCenter.class, "info", null);
		// The download service's single instance and the time of the last accepted tap.
		Constructor<DownloadService> service = DownloadService.class.getDeclaredConstructor();
		service.setAccessible(true);
		setStatic(Class.forName(DownloadService.class.getName() + "$Holder"), "instance", service.newInstance());
		setStatic(ViewUtils.class, "lastClickTime", -1L);
		URLs.SERVER = "";
		// Long.MAX_VALUE matches every pending SDK task, so every timer left from earlier runs is
		// cancelled.
		for (TimerTask task : timerTasksDueBy(Long.MAX_VALUE)) {
			task.cancel();
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The player starts the game again on the same device: a new process, the same platform. */
	public void restart() throws Exception {
		// Pops from the top down; no results are delivered and no opener is resumed.
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).controller.pause().stop().destroy();
		}
		newProcess();
		URLs.SERVER = server.getAddress();
	}

	/**
	 * The current top is paused before the new activity is set up; request code -1 means its
	 * result is never passed down.
	 */
	public <T extends Activity> T start(Class<T> type, Intent intent) {
		if (!stack.isEmpty()) {
			topPage().controller.pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		stack.add(new Page(controller, intent, -1));
		return controller.get();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).controller.get();
	}

	private Page topPage() {
		return stack.get(stack.size() - 1);
	}

	/** The player leaves the game for the home screen: the top page is paused and stopped. */
	public void pressHome() throws Exception {
		topPage().controller.pause().stop();
		idle();
	}

	/** The player comes back to the game: the top page starts and resumes again. */
	public void comeBack() throws Exception {
		topPage().controller.restart().resume();
		idle();
	}

	/** Runs the main looper until nothing is due, opening started pages and closing finished ones. */
	public void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The non-short-circuit | runs all three steps each round. The loop continues until none
		// did anything, because opening a page or running a service can post new looper messages.
		while (openStarted() | closeFinished() | runServices()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets time pass on the main looper (delayed messages), page by page. */
	public void idleFor(long millis) throws Exception {
		// Works in 100 ms slices with a full idle after each, so a page opened by one delayed
		// message is set up before the next slice; idleFor(250) runs three slices, 300 ms.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idle();
		}
	}

	/** Idles until the condition holds: server replies arrive on worker threads. */
	public void idleUntil(Callable<Boolean> condition) throws Exception {
		// The 10 s limit is wall-clock time because the awaited replies come from real worker
		// threads.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
			idle();
		}
	}

	/** The clock runs millis ahead for the alarm manager: each alarm due by then fires, as Android would fire it. */
	public void fireAlarmsDueIn(long millis) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		long until = System.currentTimeMillis() + millis;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= until) {
				say("alarm fires: " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("module"));
				alarms.fireAlarm(alarm);
			}
		}
		idle();
	}

	/** The clock runs millis ahead for java.util.Timer: each SDK task due by then runs now, on a thread of its own. */
	public void runTimersDueIn(long millis) throws Exception {
		for (TimerTask task : timerTasksDueBy(System.currentTimeMillis() + millis)) {
			// cancel returns true only for a task still scheduled, so each runs here at most once
			// and a repeating one is not rescheduled. Joining the thread finishes its work before
			// idle.
			if (task.cancel()) {
				say("timer fires: " + task.getClass().getName());
				Thread thread = new Thread(task);
				thread.start();
				thread.join();
			}
		}
		idle();
	}

	/** The SDK's tasks pending on the Timer threads; Timer keeps them private, so they are read through Unsafe. */
	private static List<TimerTask> timerTasksDueBy(long time) throws Exception {
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
		Class<?> timerThread = Class.forName("java.util.TimerThread");
		Class<?> taskQueue = Class.forName("java.util.TaskQueue");
		long queueField = unsafe.objectFieldOffset(timerThread.getDeclaredField("queue"));
		long tasksField = unsafe.objectFieldOffset(taskQueue.getDeclaredField("queue"));
		long sizeField = unsafe.objectFieldOffset(taskQueue.getDeclaredField("size"));
		long timeField = unsafe.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime"));
		List<TimerTask> due = new ArrayList<TimerTask>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (timerThread.isInstance(thread)) {
				Object queue = unsafe.getObject(thread, queueField);
				// Locks the queue as the Timer thread does, so array and size are read together.
				synchronized (queue) {
					TimerTask[] tasks = (TimerTask[]) unsafe.getObject(queue, tasksField);
					// The queue's heap starts at index 1, so slots 1..size hold the pending tasks;
					// only cn.selrilor. tasks due by time are kept.
					for (int i = 1; i <= unsafe.getInt(queue, sizeField); i++) {
						if (tasks[i].getClass().getName().startsWith("cn.selrilor.")
								&& unsafe.getLong(tasks[i], timeField) <= time) {
							due.add(tasks[i]);
						}
					}
				}
			}
		}
		return due;
	}

	/** Runs each service the SDK started, as the system would. */
	private boolean runServices() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		say("service runs: " + type.getSimpleName() + " " + intent.getStringExtra("module"));
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		return true;
	}

	private boolean openStarted() {
		if (stack.isEmpty()) {
			return false;
		}
		// Only the top activity's started intents are read; a page below is not checked until it
		// is on top.
		IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		if (started == null) {
			return false;
		}
		Intent intent = started.intent;
		Class<? extends Activity> type = null;
		try {
			if (intent.getComponent() != null) {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			}
		} catch (ClassNotFoundException e) {
			type = null;
		}
		// A missing component or unknown class counts as a system page: it is recorded and nothing
		// is pushed, but true keeps idle looping.
		if (type == null) {
			systemPages.add(intent);
			say("system page: " + intent.getAction() + " " + intent.getDataString());
			return true;
		}
		String module = intent.getStringExtra("module");
		// For example, a module extra a.b.Login prints Login.
		say("page opens: " + (module == null ? type.getSimpleName() : module.substring(module.lastIndexOf('.') + 1)));
		topPage().controller.pause();
		stack.add(new Page(Robolectric.buildActivity(type, intent).setup(), intent, started.requestCode));
		return true;
	}

	private boolean closeFinished() {
		// Handles one finished page per call, searching from the top; idle calls again for the
		// next.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Page page = stack.get(i);
			Activity activity = page.controller.get();
			if (activity.isFinishing()) {
				stack.remove(i);
				page.controller.pause().stop().destroy();
				say("page closes: " + activity.getClass().getSimpleName());
				// After removal, i == stack.size() means the closed page was the top. The page
				// under it then receives the result, if one was requested, and is resumed. A page
				// finishing in the middle just leaves.
				if (i > 0 && i == stack.size()) {
					Page opener = stack.get(i - 1);
					if (page.requestCode >= 0) {
						shadowOf(opener.controller.get()).receiveResult(page.intent,
								shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
					opener.controller.resume();
				}
				return true;
			}
		}
		return false;
	}

	public void say(String line) {
		if (verbose) {
			System.out.println(line);
		}
	}

	public void stop() {
		server.stop();
	}
}
