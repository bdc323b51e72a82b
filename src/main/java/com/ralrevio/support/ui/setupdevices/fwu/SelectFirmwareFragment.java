/*
 * Lists the firmware versions available for either a directly connected sensor or a remote sensor
 * reached through a proxy sensor. onCreate resolves the sensors from the arguments, and onResume
 * calls refreshView. refreshView sorts the versions into public, beta and older groups and
 * flattens them into the items list. The list adapter callbacks then read items by position and
 * treat viewType as the discriminator.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import app.util.DisplayUtils;
import app.log.Log2;
import app.firmware.FirmwareChecker;
import app.firmware.FirmwareVersion;
import app.ble.queue.BtleDevice;
import sensor.connection.SensorConnection;
import app.sensors.connector.device.driver.BaseDevice;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectFirmwareFragment extends StdListFragment {
	
    @NonNull
    private static final String TAG = "UISelectFirmwareFragment";
    
	/**
	 * viewType encodes the row kind: 0 is a header, 1 is a firmware row and 2 is a spacer divider.
	 * createViewHolder and bindViewHolder switch on these same numbers.
	 */
	private static class ListItem {
		final int viewType;
		ListItem(int viewType) {
			this.viewType = viewType;
		}
	}
	
	private static class DividerItem extends ListItem {
		DividerItem() {
			super(2);
		}
	}
	
	private static class HeaderItem extends ListItem {
		@StringRes
		final int titleRes;
		HeaderItem(@StringRes int titleRes) {
			super(0);
			this.titleRes = titleRes;
		}
	}
	
	private static class FirmwareItem extends ListItem {
		@NonNull
		final FirmwareVersion firmware;
		FirmwareItem(@NonNull FirmwareVersion firmware) {
			super(1);
			this.firmware = firmware;
		}
	}

	/**
	 * Rebuilt on every refreshView, and read by getItemCount, getItemViewType and bindViewHolder.
	 */
	@NonNull
	private ArrayList<ListItem> items = new ArrayList<>();
	
	/**
	 * Set for the direct case. When it is null, proxySensor, remoteSensor and updateProxy describe
	 * the remote case instead.
	 */
	@Nullable
	StdSensor sensor;
	
	@Nullable
	StdSensor proxySensor;
	
	@Nullable
	RemoteSensor remoteSensor;
	
	boolean updateProxy;

	/**
	 * Direct-sensor entry point. It stores only sensorId, so onCreate leaves the remote fields
	 * null.
	 */
	public static SelectFirmwareFragment newInstance(int sensorId) {
		SelectFirmwareFragment ud = new SelectFirmwareFragment();
		Bundle args = new Bundle();
		args.putInt("sensorId", sensorId);
		ud.setArguments(args);
		return ud;
	}

	/**
	 * Same as newInstanceForRemoteUpdate with updateProxy set to false.
	 */
	public static SelectFirmwareFragment newInstanceForRemote(@NonNull CruxBoltSensorId rSensorId, int proxySensorId) {
		return newInstanceForRemoteUpdate(rSensorId, proxySensorId, false);
	}

	public static SelectFirmwareFragment newInstanceForRemoteUpdate(@NonNull CruxBoltSensorId rSensorId, int proxySensorId, boolean updateProxy) {
		SelectFirmwareFragment fragment = new SelectFirmwareFragment();
		Bundle args = new Bundle();
		rSensorId.populateBundle(args, "remoteSensorId");
		args.putInt("proxySensorId", proxySensorId);
		args.putBoolean("updateProxy", updateProxy);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The remote arguments are read only when no sensor matches sensorId, which is read with a
	 * default of -1. proxySensorId has no explicit default, so Bundle.getInt yields 0 when it is
	 * absent. remoteSensor stays null if the proxy is missing or the bundle holds no remote id.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		sensor = StdSensorManager.getInstance().getSensorById(args.getInt("sensorId", -1));

		if (sensor == null) {
			proxySensor = StdSensorManager.getInstance().getSensorById(args.getInt("proxySensorId"));

			if (proxySensor != null) {
				CruxBoltSensorId rSensorId = CruxBoltSensorId.fromBundle(args, "remoteSensorId");
				if (rSensorId != null)
					remoteSensor = proxySensor.getBoltEntry(rSensorId);
			}
			updateProxy = args.getBoolean("updateProxy", false);
		}
	}

	/**
	 * Runs from onResume. The first updateListState call publishes the cleared list before any
	 * early return, so a failed lookup never leaves stale rows behind. When no versions can be
	 * gathered, the host activity is finished instead of showing an empty list.
	 */
	private void refreshView() {
		final Activity activity = getActivity();
		if (activity == null || isDetached()) {
			Log2.error(TAG, "refreshView activity is null or fragment detached");
			return;
		}

		items.clear();
		updateListState();

		List<FirmwareVersion> versions = new ArrayList<>();
		if (sensor != null) {
			SensorConnection sensorConnection = sensor.getFirstConnection();
			if (sensorConnection == null) {
				Log2.error(TAG, "showEasterEggMenuFirmwareUpgrade sensor connection is null");
				return;
			}
			BaseDevice device = sensorConnection.getDevice();
			if (!(device instanceof BtleDevice)) {
				Log2.error(TAG, "showEasterEggMenuFirmwareUpgrade not a btle device");
				return;
			}
			BtleDevice btleDevice = (BtleDevice) device;
			// A null checker finishes the activity rather than waiting for the versions to arrive.
			FirmwareChecker firmwareChecker = btleDevice.getFirmwareUpdateStatus();

			if (firmwareChecker == null) {
				Log2.error(TAG,"refresh view still finding versions");
				activity.finish();
				return;
			}
			versions.addAll(firmwareChecker.getVersions());
		} else if (remoteSensor != null) {
			versions.addAll(remoteSensor.getUpdateSteps());
		}
		
		if (versions.size() <= 0) {
			Log2.error(TAG,"refresh view no firmware versions");
			activity.finish();
			return;
		}

		ArrayList<FirmwareVersion> latestPublic = new ArrayList<>();
		ArrayList<FirmwareVersion> latestBeta   = new ArrayList<>();
		ArrayList<FirmwareVersion> older        = new ArrayList<>();

        for (FirmwareVersion firmware : versions) {
			new StringBuilder().append(firmware.getVersionName());
			// A version that is both current and beta goes into both groups and is therefore
			// listed twice. Only versions that are neither current nor beta count as older.
			if (firmware.isBeta() || firmware.isCurrent()) {
				if (firmware.isCurrent())
					latestPublic.add(firmware);
				if (firmware.isBeta())
					latestBeta.add(firmware);
			} else {
				older.add(firmware);
			}
		}

		// Each non-empty group adds a divider, a header and then its rows, in the order public,
		// beta, older. For example, one current, one beta and one older version give nine items:
		// divider, header, row, three times over.
		if (latestPublic.size() > 0) {
			items.add(new DividerItem());
			items.add(new HeaderItem(R.string.firmware_latest_public_release));
			for (FirmwareVersion firmware : latestPublic) {
				items.add(new FirmwareItem(firmware));
			}
		}

		if (latestBeta.size() > 0) {
			items.add(new DividerItem());
			items.add(new HeaderItem(R.string.firmware_beta_releases));
			for (FirmwareVersion firmware : latestBeta) {
				items.add(new FirmwareItem(firmware));
			}
		}

		if (older.size() > 0) {
			items.add(new DividerItem());
			items.add(new HeaderItem(R.string.firmware_older_releases));
			for (FirmwareVersion firmware : older) {
				items.add(new FirmwareItem(firmware));
			}
		}
		// Call this only when items is empty or fully built, because the adapter reads items for its
		// count and view types.
		updateListState();
	}
	
	@Override
	@NonNull
	protected String getLogTag() {
		return TAG;
	}
	
	@Override
	protected int getItemViewType(int position) {
		ListItem item = items.get(position);
		return item.viewType;
	}

	/**
	 * The default branch covers viewType 2 and builds a plain 8dp-high spacer view instead of
	 * inflating a layout.
	 */
	@Override
	@NonNull
	protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context c, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(c);
		View view;
		switch (viewType) {
			case 0:
				view = li.inflate(R.layout.ui_select_firmware_fragment_header, parent, false); 
				break;
				
			case 1:
				view = li.inflate(R.layout.ui_select_firmware_fragment_view, parent, false); 
				break;
				
			default:
				view = new View(getHostActivity());
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getHostActivity(), 8)));
		}
	    return new StdRecyclerView.ItemHolder(view, null);
	}

	@Override
	protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
		final Activity activity = getActivity();
		if (activity == null || isDetached()) {
			Log2.error(TAG, "onItemPopulate activity is null or fragment detached");
			return;
		}
		
		// Rows are left unbound when neither a direct sensor nor a proxy sensor was resolved in
		// onCreate.
		if (sensor == null && proxySensor == null) {
			Log2.error(TAG, "onItemPopulate no sensors to look at");
			return;
		}
	
		// The fragment's root view is passed to the click listener as the snackbar anchor.
		final View parentView = getView();
		ListItem item = items.get(position);
		View view = holder.getContentView();
		
		switch (item.viewType) {
		case 0:
			HeaderItem headerItem = (HeaderItem)item;
			
			UIItemHeader uiItemHeader = (UIItemHeader) view.findViewById(R.id.ui_sffh_header);
			uiItemHeader.setTitleText(headerItem.titleRes, false);
			
			break;
			
		case 1:
			FirmwareItem firmwareItem = (FirmwareItem)item;
            final FirmwareVersion firmware = firmwareItem.firmware;

			TextView versionView = (TextView) view.findViewById(R.id.ui_sffv_version);
			TextView descView    = (TextView) view.findViewById(R.id.ui_sffv_desc);

			String version = "v"+firmware.getVersionName();
			// The replacements run once each, left to right. They turn "fix ( ble )" into "fix
			// (ble)", while a run of three spaces only shrinks to two.
			String desc    = firmware.getComment().replaceAll(" {2}", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")");
			
			versionView.setText(version);
			descView.setText(desc);

			// A fresh listener is attached on each bind, so a recycled holder always points at the
			// firmware for its current position.
			view.setOnClickListener(new FirmwareItemClickListener(this, firmware, activity, parentView));
			break;
		}
	}
		
	@Override
	protected boolean isDividerEnabled() {
		return true;
	}

	@Override
	protected int getDividerDrawableRes() {
		return R.drawable.uiitem_divider;
	}
	
	@Override
	protected int getBackgroundColorRes() {
		return R.color.grey_5;
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
	}
	
	/**
	 * Rebuilding here means the list reflects the versions known each time the screen returns to
	 * the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

}
