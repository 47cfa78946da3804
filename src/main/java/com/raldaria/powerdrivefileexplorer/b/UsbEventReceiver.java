/*
 * Receives the broadcasts registered by UsbAccessoryManager: the permission action retries
 * connect, and the detach action removes the drive tab, resets the shared static flags and closes
 * the accessory descriptor and its streams.
 */
package com.raldaria.powerdrivefileexplorer.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;

import java.io.IOException;

final class UsbEventReceiver extends BroadcastReceiver {

	UsbEventReceiver(UsbAccessoryManager owner) {
		this.owner = owner;

	}

	final UsbAccessoryManager owner;

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// connect checks the permission itself. A denial leaves permissionPending true, so no
		// further request is made until a detach.
		if (("demo.com.AFDiskProSDK.USB_PERMISSION").equals(action)) {
			owner.connect();
			Toast.makeText(context, "BroadcastReceive: ", Toast.LENGTH_SHORT)
					.show();
		} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
			owner.disconnect();
			Toast.makeText(context, context.getString(R.string.usb_detached),
					Toast.LENGTH_SHORT).show();
			// Cleared even when nothing was connected, so that after a mismatched or denied
			// accessory is removed, a new one can be asked for permission.
			UsbAccessoryManager.permissionPending = false;
			if (UsbAccessoryManager.connected) {
				UsbAccessoryManager.connected = false;
				FileExplorer.getInstance().setAccessoryConnected(UsbAccessoryManager.connected);
				UsbAccessoryManager.permissionPending = false;
				// The descriptor is closed first, then the streams; an IOException skips the
				// remaining closes, but finally still resets the descriptor to null.
				try {
					if (UsbAccessoryManager.accessoryDescriptor != null) {
						UsbAccessoryManager.accessoryDescriptor.close();
						owner.inputStream.close();
						owner.outputStream.close();
					}
				} catch (IOException ioe) {
					// close failures are ignored
				} finally {
					UsbAccessoryManager.accessoryDescriptor = null;
				}

			}
		}
	}
}
