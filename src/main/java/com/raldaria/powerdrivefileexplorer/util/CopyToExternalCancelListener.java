/*
 * Handles the cancel button of the CopyToExternalTask progress dialog. It dismisses the task's
 * dialog, clears the shared selection and calls cancel(true), so the task finishes through
 * onCancelled with the failure toast.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.content.DialogInterface;

import com.raldaria.powerdrivefileexplorer.FileExplorer;

/**
 * 拷贝到外部对话框的取消按钮监听器
 */
final class CopyToExternalCancelListener implements
		android.content.DialogInterface.OnClickListener {
	
	/**
	 * 异步任务对象
	 */
	final CopyToExternalTask task;

	CopyToExternalCancelListener(CopyToExternalTask task) {
		this.task = task;
	}

	/**
	 * 点击取消，则隐藏进度对话框并取消异步任务
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		task.dialog.dismiss();
		FileExplorer.getInstance().getSelectedFiles().clear();
		task.cancel(true);
	}
}
