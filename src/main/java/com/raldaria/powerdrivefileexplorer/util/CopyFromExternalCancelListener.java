/*
 * Handles the cancel button of the CopyFromExternalTask progress dialog. It dismisses the task's
 * dialog, empties the shared selection list and calls cancel(true), so the task ends through
 * onCancelled and its failure toast.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.content.DialogInterface;

import com.raldaria.powerdrivefileexplorer.FileExplorer;

/**
 * 从外部拷贝对话框的取消按钮监听器
 */
final class CopyFromExternalCancelListener implements
		android.content.DialogInterface.OnClickListener {
	
	/**
	 * 异步任务对象
	 */
	final CopyFromExternalTask task;

	CopyFromExternalCancelListener(CopyFromExternalTask task) {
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
