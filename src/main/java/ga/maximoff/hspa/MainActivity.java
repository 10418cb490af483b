package ga.maximoff.hspa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen, also opened from BgService's notification: its buttons start and stop the service.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	/**
	 * Both handlers stay public and take a View so layout buttons can call them; the view is
	 * ignored.
	 */
	public void start(View view) {
		startService(new Intent(this, BgService.class));
	}

	public void stop(View view) {
		stopService(new Intent(this, BgService.class));
	}
}
