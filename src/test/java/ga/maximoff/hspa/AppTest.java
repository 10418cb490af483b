package ga.maximoff.hspa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	/**
	 * JUnit builds a new instance per test, so each test gets its own service controller.
	 */
	private final ServiceController<BgService> service = Robolectric.buildService(BgService.class);

	private static String name(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Runs what batches post to the main thread until a batch other than old runs; null after 2 s. */
	private static ProcessHandle nextBatch(ProcessHandle old) throws InterruptedException {
		// 200 rounds of 10 ms bound the wait near 2 s; idle() first lets posted work spawn a
		// batch.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Excluding old tells a replacement batch apart from the one just killed; isAlive
			// skips exited processes.
			ProcessHandle batch = ProcessHandle.current().children().filter(p -> !p.equals(old) && p.isAlive()
					&& p.info().commandLine().orElse("").contains("/system/bin/ping -c 30 -i 1 -s 0 ya.ru")).findFirst().orElse(null);
			if (batch != null) return batch;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void launcherOpensMainActivityWhoseButtonsStartAndStopService() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		activity.findViewById(R.id.start).performClick();
		assertEquals(BgService.class.getName(), name(shadowOf(app).getNextStartedService()));
		activity.findViewById(R.id.stop).performClick();
		assertEquals(BgService.class.getName(), name(shadowOf(app).getNextStoppedService()));
		assertEquals(MainActivity.class.getName(), name(launch));
	}

	@Test
	public void startPostsOngoingNotificationAndRepeatsBatches() throws Exception {
		service.create().startCommand(0, 1);
		ProcessHandle batch = nextBatch(null);
		Notification n = shadowOf(notifications).getNotification(777);
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(Notification.PRIORITY_HIGH, n.priority);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.work), shadowOf(n).getContentText());
		assertEquals(app.getString(R.string.work), n.tickerText);
		assertEquals(R.drawable.ic_notifi_anim, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(MainActivity.class.getName(), name(shadowOf(n.contentIntent).getSavedIntent()));
		// Killing the running batch must make the service start another and repost notification
		// 777 without ticker text.
		batch.destroy();
		assertNotNull(nextBatch(batch));
		assertNull(shadowOf(notifications).getNotification(777).tickerText);
		service.destroy();
	}

	@Test
	public void destroyShowsStopToastCancelsNotificationAndEndsBatches() throws Exception {
		service.create().startCommand(0, 1);
		ProcessHandle batch = nextBatch(null);
		service.destroy();
		// Times out and fails unless destroy() ends the batch process within 5 s.
		batch.onExit().get(5, TimeUnit.SECONDS);
		// Null here means no batch was started during the 2 s after destroy.
		assertNull(nextBatch(batch));
		assertEquals(app.getString(R.string.stop_work), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(notifications).getNotification(777));
	}

	@Test
	public void bootCompletedStartsServiceThroughManifestReceiver() {
		// No component is named, so delivery depends on the manifest receiver; idle() lets the
		// broadcast run.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BgService.class.getName(), name(shadowOf(app).getNextStartedService()));
	}
}
