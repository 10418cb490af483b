/*
 * Keeps an ongoing notification up while it runs a system ping command over and over in the
 * background. onStart launches the first MyTask and posts the notification with a ticker. Each
 * finished task reposts it without the ticker and starts another task while IS_START is set.
 * stopService clears IS_START, kills the current ping and removes the notification, so the chain
 * ends once the running task returns.
 */
package ga.maximoff.hspa;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

public class BgService extends Service {
	private MyTask mt;
	private Process runningProcess = null;
	/**
	 * One id is shared by notifi and the cancel in stopService, so reposts replace the same
	 * notification.
	 */
	private int NOTIFY_ID = 777;
	/**
	 * Set in onCreate and cleared in stopService; onPostExecute reads it to decide whether to
	 * chain another batch.
	 */
	private boolean IS_START = false;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IS_START = true;
	}

	@Override
	public void onDestroy() {
		// Routes teardown through the overridden stopService below, so destruction also shows the
		// toast, kills the process and cancels the notification.
		stopService(new Intent(this, BgService.class));
	}

	@Override
	public void onStart(Intent intent, int startid) {
	    mt = new MyTask();
	    mt.execute();
        notifi(true);
	}

	@Override
	public boolean stopService(Intent name) {
		show_toast(getString(R.string.stop_work));
		IS_START = false;
		// IS_START is cleared first, so when the killed ping makes waitFor return, onPostExecute
		// does not start a new batch.
		stopProcess();
        NotificationManagerCompat.from(this).cancel(NOTIFY_ID);
		return super.stopService(name);
	}

    // Runs a ping batch and starts the next one as long as the service is running.
    class MyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends 30 requests one second apart with an empty payload, so each batch blocks
                // this thread for about 30 seconds.
                runningProcess = Runtime.getRuntime().exec("/system/bin/ping -c 30 -i 1 -s 0 ya.ru");
                runningProcess.waitFor();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            } finally {
                // Clearing the field means stopProcess finds nothing to destroy between batches.
                if (runningProcess != null) {
                    runningProcess = null;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the batch ends, so the loop keeps going with no timer.
            if (IS_START){
                notifi(false);
                mt = new MyTask();
                mt.execute();
            }
        }
    }

    public void notifi(boolean withTicker) {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Resources res = context.getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notifi_anim)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.work));
        // Only the first post from onStart carries a ticker, so later batch refreshes update the
        // notification without announcing it again.
        if (withTicker) {
            builder.setContentIntent(contentIntent)
                    .setTicker(getString(R.string.work));
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManagerCompat.from(this).notify(NOTIFY_ID, notification);
    }

	public void stopProcess() {
		// Copied to a local because the background thread may null the field between the check and
		// destroy().
		Process process = runningProcess;
		if (process != null) process.destroy();
	}

	private void show_toast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
}
