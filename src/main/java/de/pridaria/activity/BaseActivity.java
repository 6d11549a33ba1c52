/*
 * Keeps the tab bar screens bound to the BackgroundLocationService and keeps their tab bar in step
 * with broadcast settings. onStart binds the service; once connected, the activity registers its
 * own Messenger as a client, and each MSG_LOCATION reply lands on the main looper, is stored in
 * mCurrentLocation and is passed to the subclass through locationChanged. onStop unregisters and
 * unbinds. Subclasses must call initBroadcastReceivers once and unregisterBroadcastReceiver once,
 * and must call updateTabBarLayout before the colour and icon setters, because those find their
 * views in the layout it inflates.
 */
package de.pridaria.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.pridaria.R;
import de.pridaria.service.BackgroundLocationService;
import de.pridaria.util.AppColorStore;
import de.pridaria.util.GeneralActivityMethods;
import de.pridaria.util.TabBarManager;

/**
 * Base of the screens with the tab bar. While started it is bound to the
 * BackgroundLocationService, which reports each location fix.
 */
public abstract class BaseActivity extends FragmentActivity {

	private static final String TAG = "BaseActivity";

	/** Last location the BackgroundLocationService reported, null until then. */
	protected Location mCurrentLocation;

	/**
	 * Channel to the bound service. It is set in onServiceConnected and cleared in onStop or
	 * onServiceDisconnected, so a null value means no client registration can be sent.
	 */
	private Messenger mService;

	/**
	 * Sent to the service as replyTo. Its handler runs on the main looper, so locationChanged is
	 * always called on the UI thread.
	 */
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BackgroundLocationService.MSG_LOCATION) {
				mCurrentLocation = (Location) msg.obj;
				locationChanged(mCurrentLocation);
			} else {
				// Message codes other than MSG_LOCATION go to the default Handler behaviour and
				// are ignored.
				super.handleMessage(msg);
			}
		}

	});

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			// Without this registration the service has no replyTo to send fixes to, and
			// locationChanged would never be called.
			sendToService(BackgroundLocationService.MSG_REGISTER_CLIENT);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that onStop skips sending MSG_UNREGISTER_CLIENT to a service that is
			// already gone.
			mService = null;
		}

	};

	/**
	 * One receiver handles all three tab bar actions, so a single unregisterReceiver in onDestroy
	 * removes every registration.
	 */
	private final BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("broadcast.action.TAB_PRIMARY_COLOR_UPDATE".equals(intent.getAction())) {
					setTabBarBackgroundColor();
				} else if ("broadcast.action.TAB_BAR_HOME_ICON_UPDATE".equals(intent.getAction())) {
					setTabBarHomeIcon();
				} else if ("broadcast.action.TAB_BAR_REMOVE_CIRCLE".equals(intent.getAction())) {
					updateTabBarLayout();
					// The layout was swapped, so the click listeners are attached again to the new
					// views, using the same circle setting that chose the layout.
					GeneralActivityMethods.setOnClickMenuListener(BaseActivity.this, TabBarManager.isTabBarCircleEnabled(getApplicationContext()));
					// The newly inflated tab bar starts with its layout colour, so the primary
					// colour is applied again.
					setTabBarBackgroundColor();
				}
			}
		}

	};

	/**
	 * Called on the UI thread with each location the BackgroundLocationService reports.
	 */
	public abstract void locationChanged(Location location);

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE starts the service if it is not running yet; the connection callback
		// then registers this client.
		bindService(new Intent(this, BackgroundLocationService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// The unregister message is sent only while connected, because sendToService needs a
		// non-null mService.
		if (mService != null) {
			sendToService(BackgroundLocationService.MSG_UNREGISTER_CLIENT);
			mService = null;
		}
		unbindService(mConnection);
		super.onStop();
	}

	/**
	 * Precondition: mService is non-null. replyTo tells the service which client Messenger to add
	 * or remove.
	 */
	private void sendToService(int what) {
		Message msg = Message.obtain(null, what);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "BackgroundLocationService is gone", e);
		}
	}

	/**
	 * True when Google Play services are available; otherwise their resolution is offered.
	 */
	protected boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		// The dialog's outcome returns to onActivityResult under
		// REQUEST_CODE_RECOVER_PLAY_SERVICES.
		GooglePlayServicesUtil.getErrorDialog(resultCode, this, GeneralActivityMethods.REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
		return false;
	}

	/**
	 * Registers the same receiver under three filters. Calling this twice without unregistering
	 * would register it again.
	 */
	protected void initBroadcastReceivers() {

		IntentFilter intentFilterPrimaryColor = new IntentFilter("broadcast.action.TAB_PRIMARY_COLOR_UPDATE");
		registerReceiver(broadCastReceiver, intentFilterPrimaryColor);

		IntentFilter intentFilterAppBarIcon = new IntentFilter("broadcast.action.TAB_BAR_HOME_ICON_UPDATE");
		registerReceiver(broadCastReceiver, intentFilterAppBarIcon);

		IntentFilter intentFilterTabBarLayoutUpdate = new IntentFilter("broadcast.action.TAB_BAR_REMOVE_CIRCLE");
		registerReceiver(broadCastReceiver, intentFilterTabBarLayoutUpdate);

	}

	protected void unregisterBroadcastReceiver() {
		unregisterReceiver(broadCastReceiver);
	}

	protected void setTabBarBackgroundColor() {

		// The circle layout names its bar tab_bar and the layout without a circle names it
		// tab_bar_2, so the id follows the same setting that chose the layout.
		View tabBar = findViewById(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.id.tab_bar : R.id.tab_bar_2);
		View shapeCircle = findViewById(R.id.shape_circle);

		if (tabBar != null) {
			tabBar.setBackgroundColor(Color.parseColor(AppColorStore.getPrimaryColor(this)));
		}

		// The circle exists only in the circle layout, and only a GradientDrawable background can
		// be recoloured this way.
		if (shapeCircle != null && shapeCircle.getBackground() instanceof GradientDrawable) {
			((GradientDrawable) shapeCircle.getBackground()).setColor(Color.parseColor(AppColorStore.getPrimaryColor(this)));
		}

	}

	protected void setTabBarHomeIcon() {

		ImageView homeIcon = (ImageView) findViewById(R.id.home_menu);

		if (homeIcon != null) {
			homeIcon.setImageBitmap(TabBarManager.getInstance().getTabBarIcon(this));
		}

	}

	/**
	 * A ViewStub inflates only once, and the tab bar it inflated takes over its id. A tab bar that
	 * is already there is therefore put back into a new stub first.
	 */
	protected void updateTabBarLayout() {
		View menu = findViewById(R.id.menu);
		// On the first call R.id.menu is the stub from the layout. After that it is the inflated
		// tab bar, which setInflatedId gave the same id.
		if (!(menu instanceof ViewStub)) {
			ViewGroup parent = (ViewGroup) menu.getParent();
			ViewStub newStub = new ViewStub(this);
			newStub.setId(R.id.menu);
			newStub.setInflatedId(R.id.menu);
			// The new stub goes in at the old view's index with its layout params, so the tab bar
			// keeps its position.
			parent.addView(newStub, parent.indexOfChild(menu), menu.getLayoutParams());
			parent.removeView(menu);
		}
		ViewStub stub = (ViewStub) findViewById(R.id.menu);
		stub.setLayoutResource(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.layout.menu
				: R.layout.menu_without_circle);
		stub.inflate();
	}
}
