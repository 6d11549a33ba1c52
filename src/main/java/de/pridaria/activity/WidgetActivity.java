package de.pridaria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on the widget: takes the user to the rental page of the home screen.
 */
public class WidgetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, HomeWebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(HomeWebViewActivity.ACTION_LOAD_RENTAL_PAGE);
		startActivity(intent);
		finish();
	}
}
