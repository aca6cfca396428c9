/*
 * Finds the device's position and lists nearby users in FriendPickPage's multi-select list. When
 * the view is attached, it goes straight to onLocationConfirmed if a per-user preference is set,
 * and otherwise shows a location dialog. onLocationConfirmed uses the newest last-known fix or
 * asks one provider for a single update. loadNearbyUsers then sends the coordinates to the server,
 * and the pending listener is kept so onDestroy can unregister it.
 */
package com.elmetia.friend;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.util.PrefsHelper;
import com.elmetia.cell.NearbyUserAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.NearbyUserModel;
import com.elmetia.model.TopicSummaryModel;
import com.elmetia.model.UserModel;
import com.elmetia.res.ResourceIds.LayoutIds;
import com.elmetia.res.ResourceIds.StringIds;
import com.elmetia.res.ResourceIds.ViewIds;
import com.elmetia.tools.StringFormatter;
import com.elmetia.ui.DialogUtils;

/**
 * 附近的玩家：取设备位置，列出附近的玩家，可多选加好友
 */
public class LocationPage extends FriendPickPage {
	private LocationListener locationListener;

	public LocationPage(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void configure(PageOptions options) {
		super.configure(options);
		options.layoutRes = LayoutIds.locationPage;
	}

	@Override
	protected View createTitlebar(Context context) {
		ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
		options.showBackButton = true;
		options.titleText = context.getString(StringIds.nearbyTitle);
		return ToolbarFactory.inflateToolbar(context, this, options);
	}

	@Override
	protected void onViewAttached(Context context, View view) {
		super.onViewAttached(context, view);
		listView = (ListView) view.findViewById(ViewIds.nearbyList);
		emptyView = view.findViewById(ViewIds.nearbyEmpty);
		view.findViewById(ViewIds.addFriendButton).setEnabled(false);
		showContainer();
		// Keyed by the logged-in userId so each account keeps its own choice; a missing key reads
		// as false.
		String key = "kt_comfirm_lbs_skip" + LoginManager.getLoginUser().userId;
		if (PrefsHelper.getPreferences(context).getBoolean(key, false)) {
			onLocationConfirmed();
		} else {
			DialogUtils.showLocationPermissionDialog(context, this, LayoutIds.alertDialog,
					StringIds.locationPermissionMessage, StringIds.cancel, StringIds.confirm);
		}
	}

	/**
	 * 用户同意使用位置后：取最近的位置，没有时请求一次定位，定位全关时引导去设置
	 */
	public void onLocationConfirmed() {
		Context context = getAppContext();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = null;
			String provider = null;
			// Only enabled providers are checked, and the fix with the latest getTime wins, e.g. a
			// network fix newer than the gps fix is used; provider keeps the first enabled name
			// for a fresh request.
			for (String name : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(name);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
				if (provider == null) {
					provider = name;
				}
			}
			if (location != null) {
				loadNearbyUsers(location);
			} else if (provider != null) {
				blockInput();
				locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// Input is unblocked here and blocked again by loadNearbyUsers until the
						// server replies.
						unblockInput();
						loadNearbyUsers(location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				};
				manager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
			} else {
				// With no enabled provider, the user is pointed to the location settings instead.
				DialogUtils.showLocationSettingsDialog(context, this, LayoutIds.alertDialog,
						StringIds.locationSettingsMessage, StringIds.cancel, StringIds.confirm);
			}
		} catch (SecurityException e) {
			// LocationManager throws this when location permission is missing; a toast is shown
			// and nothing loads.
			StringFormatter.showToast(StringIds.locationSettingsMessage);
		}
	}

	private void loadNearbyUsers(Location location) {
		// The single update can arrive after the page is destroyed, in which case no request is
		// sent.
		if (isDestroyed()) {
			return;
		}
		blockInput();
		int tag = FriendApi.getNearbyUsers(location.getLatitude(), location.getLongitude(), usersListener());
		addRequestTag(tag);
	}

	@Override
	protected ListItem toItem(TopicSummaryModel user) {
		// The cast matches getNearbyUsers, which parses users as NearbyUserModel.
		return new NearbyUserAdapter(this, (NearbyUserModel) user, false);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		if (action == 2) {
			// The profile action in FriendPickPage receives a UserModel built from the four shared
			// fields; other actions pass through unchanged.
			NearbyUserModel model = (NearbyUserModel) data;
			UserModel user = new UserModel();
			user.userId = model.userId;
			user.nickname = model.nickname;
			user.headUrl = model.headUrl;
			user.gender = model.gender;
			data = user;
		}
		super.onItemAction(item, action, data);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ViewIds.nearbyList };
	}

	@Override
	public void onDestroy(Context context) {
		if (locationListener != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			locationListener = null;
		}
		super.onDestroy(context);
	}
}
