/*
 * Dispatches the items of the "more" popup menu: the new-folder dialog, the about dialog, the
 * instructions dialog and exit. The new-folder dialog wires CreateFolderListener to its confirm
 * button and ButtonStateWatcher to its text field. The about dialog gathers the app version,
 * Android version, phone model and a version read from the FAT volume's first sector while the
 * accessory is connected.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;

import fat.FatVolume;

public final class MoreMenuListener implements PopupMenu.OnMenuItemClickListener {
	Context context;

	public MoreMenuListener(Context context) {
		this.context = context;
	}

	/**
	 * Always returns false, even for handled items.
	 */
	public final boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.title_more_createnewfile:
			final EditText input = new EditText(context);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context
					.getString(R.string.title_more_instruction_createnewfolder));
			dialog.setView(input);
			dialog.setPositiveButton(context.getString(R.string.confirm),
					new CreateFolderListener(this, input));
			dialog.setNegativeButton(context.getString(R.string.cancel), null);
			AlertDialog ad = dialog.create();
			ad.show();
			// getButton returns the button only after show, so this lookup has to follow
			// ad.show().
			Button positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
			// The new field always starts empty, so the button starts disabled and the watcher
			// enables it once a name is typed.
			if (input.getText().toString().equals("")) {
				positiveButton.setEnabled(false);
				// 限制空文件夹名称
				input.addTextChangedListener(new ButtonStateWatcher(this, positiveButton));
			}
			break;
		case R.id.title_more_about:
			showAboutDialog();
			break;
		case R.id.title_more_instruction:
			AlertDialog.Builder instructionDialog = new AlertDialog.Builder(
					context);
			instructionDialog.setTitle(context
					.getString(R.string.title_more_instruction));
			View instructionDialogView = View.inflate(context,
					R.layout.title_up_more_instruction, null);
			instructionDialog.setView(instructionDialogView);
			instructionDialog.setPositiveButton(context
					.getString(R.string.title_more_instruction_see),
					new InstructionConfirmListener(this));
			instructionDialog.show();
			break;
		case R.id.title_more_exit:
			// Clears the home view state, finishes the activity, then ends the whole process with
			// System.exit(0).
			FileExplorer.getInstance().getHomeView().clearState();
			((HomeActivity) context).finish();
			System.exit(0);
			break;
		}
		return false;
	}

	/**
	 * Builds four text rows and shows them as the items of a list dialog.
	 */
	private void showAboutDialog() {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String systemVersion = android.os.Build.VERSION.RELEASE;
		String phoneModel = android.os.Build.MODEL;
		String appVersion = "0";
		String strUnConnected = context
				.getString(R.string.title_more_about_AFDisk_unconnected);
		boolean isPDConnected = FileExplorer.getInstance().isAccessoryConnected();
		FatVolume volume = FileExplorer.getInstance().getFatVolume();
		// A 512-byte buffer that receives one sector from the volume.
		byte[] sector = new byte[512];
		String strVersionofAFDisk = "";
		try {
			// If the package lookup fails, appVersion stays "0" and a toast is shown.
			appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, "Can't find Info.", Toast.LENGTH_SHORT).show();
		}

		String strSystemVersion = context
				.getString(R.string.title_more_about_versionofandroid);
		strSystemVersion = strSystemVersion + systemVersion;

		String strPhoneModel = context
				.getString(R.string.title_more_about_phonemodel);
		strPhoneModel = strPhoneModel + phoneModel;

		String strAppVersion = context
				.getString(R.string.title_more_about_versionofapp);
		strAppVersion = strAppVersion + appVersion;

		if (isPDConnected) {
			// The volume is read only while connected; otherwise the row shows the unconnected
			// text instead.
			volume.io.read(sector);
			String AFDiskVersion = "";
			// Byte 7 gives an offset. The name's length is at offset + 7 and its characters start
			// at offset + 8; for example, with byte 7 = 20, the length is read from index 27 and
			// the characters from index 28.
			byte nameOffset = sector[7];
			byte textLength = sector[(nameOffset + 7)];
			// The counter and the length are signed bytes, so a stored length of 128 or more reads
			// as negative and leaves the name empty.
			for (byte i = 0; i < textLength; i = (byte) (i + 1))
				AFDiskVersion = AFDiskVersion
						+ (char) sector[(nameOffset + 8 + i)];
			// Bytes 4, 5 and 6 are each printed as a single character, separated by dots, after
			// the name.
			strVersionofAFDisk = String.format("%s%s %c.%c.%c",
					context.getString(R.string.title_more_about_versionofAFDisk),
					AFDiskVersion, sector[4], sector[5], sector[6]);
		} else {
			strVersionofAFDisk = context
					.getString(R.string.title_more_about_versionofAFDisk);
			strVersionofAFDisk = strVersionofAFDisk + strUnConnected;
		}

		DialogInterface.OnClickListener aboutItemListener = new AboutItemClickListener(
				this);
		String[] items = new String[] { strAppVersion, strSystemVersion,
				strPhoneModel, strVersionofAFDisk };
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.title_more_about))
				.setItems(items, aboutItemListener)
				.setPositiveButton(context.getString(R.string.confirm),
						new AboutConfirmListener(this)).show();
	}
}
