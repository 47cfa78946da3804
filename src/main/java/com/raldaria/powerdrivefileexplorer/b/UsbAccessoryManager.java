/*
 * Opens a USB accessory through Android's UsbManager, mounts a new FatVolume over file streams on
 * its descriptor and adds a "/PowerDrive" storage tab to the home view; disconnect removes that
 * tab again. The constructor registers a UsbEventReceiver for the permission action and for
 * accessory detach. That receiver calls connect again when a permission answer arrives, and on
 * detach it calls disconnect and closes the descriptor and streams. connect only asks for
 * permission when none is held and none is pending, and it only opens and mounts once permission
 * is held. connected, permissionPending and accessoryDescriptor are static and shared with the
 * receiver, so their values outlive any one instance.
 */
package com.raldaria.powerdrivefileexplorer.b;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.view.HomeView;
import com.raldaria.powerdrivefileexplorer.view.StorageTabView;

import fat.FatVolume;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class UsbAccessoryManager {
	private final BroadcastReceiver receiver;

	/**
	 * Static so that UsbEventReceiver can close it and reset it to null on detach.
	 */
	static ParcelFileDescriptor accessoryDescriptor = null;
	private static UsbManager usbManager;
	/**
	 * Stops connect from asking for permission again while a request is outstanding or after a
	 * model mismatch; only a detach clears it.
	 */
	static boolean permissionPending;
	/**
	 * Set once the accessory is opened and mirrored into FileExplorer through
	 * setAccessoryConnected; cleared on detach.
	 */
	static boolean connected;
	/**
	 * Created only after a successful mount; disconnect removes it from the home view.
	 */
	public StorageTabView driveButton;

	public PowerDriveFile driveFile;
	private Context context;
	/**
	 * Both streams wrap the same accessory descriptor and are handed to mount; UsbEventReceiver
	 * closes them on detach.
	 */
	FileInputStream inputStream;
	FileOutputStream outputStream;

	public ImageView driveIcon;

	public UsbAccessoryManager(Context context) {
		receiver = new UsbEventReceiver(this);
		this.context = context;
		// Publishes the static state, which may still be true from an earlier instance.
		FileExplorer.getInstance().setAccessoryConnected(connected);
		IntentFilter filter = new IntentFilter(
				"demo.com.AFDiskProSDK.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		context.registerReceiver(receiver, filter);
	}

	public final void connect() {
		// The whole attempt is skipped while the static flag says the accessory is already open.
		if (!connected) {
			IntentFilter filter = new IntentFilter(
					"demo.com.AFDiskProSDK.USB_PERMISSION");
			usbManager = (UsbManager) this.context
					.getSystemService(Context.USB_SERVICE);
			UsbAccessory[] accessories = usbManager.getAccessoryList();
			if (accessories != null) {
				// Only the first accessory in the list is considered.
				UsbAccessory accessory = accessories[0];
				if (usbManager.hasPermission(accessory)) {
					// Only an accessory reporting the expected model string is opened and mounted.
					if (accessory.getModel().equals("AFDisk")) {
						if (!connected) {
							accessoryDescriptor = usbManager
									.openAccessory(accessory);
							if (accessoryDescriptor != null) {
								FileDescriptor fileDescriptor = accessoryDescriptor
										.getFileDescriptor();
								outputStream = new FileOutputStream(
										fileDescriptor);
								inputStream = new FileInputStream(
										accessoryDescriptor.getFileDescriptor());
								connected = true;
								FileExplorer.getInstance().setAccessoryConnected(connected);

							} else {
								System.out.println("mFileDescriptor Fail!\r\n");
							}
						}
						FileExplorer explorer = FileExplorer.getInstance();
						// A fresh volume replaces the shared one before mounting, and
						// PowerDriveFile objects read the shared volume in their constructor, so
						// only files created after this point use it.
						explorer.setFatVolume(new FatVolume());
						// Mount status 0 means success; any other value only prints a message and
						// adds no tab.
						if (FileExplorer.getInstance().getFatVolume()
								.mount(inputStream, outputStream) != 0) {
							System.out.println("fs failed\r\n");
						} else {
							Toast.makeText(context,
									context.getString(R.string.usb_connected),
									Toast.LENGTH_SHORT).show();
							HomeView home = FileExplorer.getInstance().getHomeView();

							this.driveIcon = new ImageView(context);
							this.driveIcon.setImageDrawable(context
									.getResources().getDrawable(
											R.drawable.ic_midle));
							this.driveIcon
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
							// Registered under the external memory label, which disconnect uses as
							// the key to remove it.
							this.driveFile = new PowerDriveFile("/PowerDrive");
							home.storageMap.put(
									context.getString(R.string.memory_external),
									this.driveFile);
							// create the tab view
							this.driveButton = new StorageTabView(context,
									context.getString(R.string.memory_external));
							this.driveButton
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
							// add storage tab views
							home.storageTabs.addView(this.driveIcon);
							home.storageTabs.addView(this.driveButton);
							// addFirst puts the drive tab at index 0 of tabViews, which
							// ActionClickListener's tab switch relies on.
							home.tabViews.addFirst(this.driveButton);
							// Clicking the new tab selects it right away.
							this.driveButton.performClick();
						}
					} else {
						// A model mismatch marks permission as pending, so connect will not
						// request permission again until a detach clears the flag.
						permissionPending = true;
						connected = false;
					}
				} else if (!permissionPending) {
					permissionPending = true;
					usbManager = (UsbManager) context
							.getSystemService(Context.USB_SERVICE);
					// The PendingIntent broadcasts the same permission action that the receiver
					// listens for, with no extra flags.
					PendingIntent pending = PendingIntent.getBroadcast(context,
							0, new Intent(
									"demo.com.AFDiskProSDK.USB_PERMISSION"), 0);
					filter = new IntentFilter(
							"demo.com.AFDiskProSDK.USB_PERMISSION");
					context.registerReceiver(receiver, filter);
					// The user's answer arrives as that broadcast, and UsbEventReceiver responds
					// by calling connect again.
					usbManager.requestPermission(accessory, pending);
				}
			} else
				System.out.println("accessory is Null\r\n");
		}
	}

	/**
	 * Unregisters the receiver, which the constructor and a permission request registered, when
	 * the screen is destroyed.
	 */
	public final void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Clicks the home view's selected tab, then removes the drive from storageMap. The views are
	 * removed only when both exist, which is only after a successful mount.
	 */
	public final void disconnect() {
		HomeView home = FileExplorer.getInstance().getHomeView();
		home.selectedTab.performClick();
		home.storageMap.remove(context.getString(R.string.memory_external));
		if ((this.driveIcon != null) && (this.driveButton != null)) {
			// remove storage tab views
			home.storageTabs.removeView(this.driveIcon);
			home.storageTabs.removeView(this.driveButton);
			// remove from storage tabs list
			home.tabViews.remove(this.driveButton);
		}
	}
}
