package com.raldaria.powerdrivefileexplorer;

import android.content.Context;

import com.raldaria.powerdrivefileexplorer.adapter.FileListAdapter;
import com.raldaria.powerdrivefileexplorer.view.HomeView;

import fat.FatVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by the views, listeners and tasks: the home view and its adapter, the
 * rows shown, the selected row positions, the files picked for a copy or move, and the drive. The
 * instance is created lazily without locking, so it is meant for use from the UI thread.
 */
public final class FileExplorer {
	/**
	 * Created on first use and never cleared, so the views, lists and drive stay shared until the
	 * process ends.
	 */
	private static FileExplorer fileExplorer = null;

	private Context context;
	private HomeView homeView;
	private FileListAdapter fileListAdapter;
	/**
	 * Raw lists. The getters return these live objects, and callers change them in place;
	 * setAllSelected, for one, clears and refills the positions list.
	 */
	private List fileItems = new ArrayList();
	private List selectedPositions = new ArrayList();
	private List selectedFiles = new ArrayList();
	private boolean copyMode;
	private File sourceDirectory;
	private FatVolume fatVolume;
	private boolean accessoryConnected;

	private FileExplorer() {
	}

	public static FileExplorer getInstance() {
		if (fileExplorer == null) {
			fileExplorer = new FileExplorer();
		}
		return fileExplorer;
	}

	public final Context getContext() {
		return context;
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	public final HomeView getHomeView() {
		return homeView;
	}

	public final void setHomeView(HomeView homeView) {
		this.homeView = homeView;
	}

	public final FileListAdapter getFileListAdapter() {
		return fileListAdapter;
	}

	public final void setFileListAdapter(FileListAdapter fileListAdapter) {
		this.fileListAdapter = fileListAdapter;
	}

	/** The rows shown, as FileSelection. */
	public final List getFileItems() {
		return fileItems;
	}

	/**
	 * This replaces the list reference. An adapter built earlier keeps its own copy of the rows
	 * until its update is called.
	 */
	public final void setFileItems(List fileItems) {
		this.fileItems = fileItems;
	}

	/** The selected row positions, as Integer. */
	public final List getSelectedPositions() {
		return selectedPositions;
	}

	/** The files picked for a copy or move, as File. */
	public final List getSelectedFiles() {
		return selectedFiles;
	}

	public final boolean isCopyMode() {
		return copyMode;
	}

	public final void setCopyMode(boolean copyMode) {
		this.copyMode = copyMode;
	}

	public final File getSourceDirectory() {
		return sourceDirectory;
	}

	public final void setSourceDirectory(File sourceDirectory) {
		this.sourceDirectory = sourceDirectory;
	}

	public final FatVolume getFatVolume() {
		return fatVolume;
	}

	public final void setFatVolume(FatVolume fatVolume) {
		this.fatVolume = fatVolume;
	}

	public final boolean isAccessoryConnected() {
		return accessoryConnected;
	}

	public final void setAccessoryConnected(boolean accessoryConnected) {
		this.accessoryConnected = accessoryConnected;
	}
}
