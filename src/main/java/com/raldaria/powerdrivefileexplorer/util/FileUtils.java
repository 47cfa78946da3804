package com.raldaria.powerdrivefileexplorer.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FileUtils {
	
	/********************************************
	 * Detects and loads local, USB and SD card storage
	 * 
	 * @return a map containing the list of all available storage using their identity
	 */
	 public static Map loadStorageVolumes() {
		 Map volumes = new HashMap();
		 Context context = FileExplorer.getInstance().getContext();
		 
		 try {
			 StorageManager storageManager = (StorageManager) FileExplorer.getInstance().getContext().getSystemService(Context.STORAGE_SERVICE);
			 Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
             Method getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
             String[] paths = (String[]) getVolumePaths.invoke(storageManager);
             
             int sdCount = 0;
             for (int i = 0; i < paths.length; i++) {
            	 File volume = new File(paths[i]);
            	 String state = (String) getVolumeState.invoke(storageManager, paths[i]);
            	 if (state.equals(Environment.MEDIA_MOUNTED)) {
            		 // correct the name for built-in storage
            		 if (volume.equals(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
                    		 ? Environment.getExternalStorageDirectory() : null)) {
                    	 volumes.put(context.getString(R.string.memory_local), volume);
                    	 continue;
            		 }
            		 // correct the name for USB storage 
            		 if (volume.getName().startsWith("UsbDrive")) {
            			 volumes.put(context.getString(R.string.memory_udisk), volume);
            			 continue;
            		 }
            		 // automatically name SD-Card storage and do counting
            		 if (sdCount == 0) {
                		 volumes.put(context.getString(R.string.memory_sd), volume);
                	 } else {
                		 volumes.put(context.getString(R.string.memory_sd) + sdCount, volume);
                	 }
            		 sdCount ++;
            	 }
             }
             return volumes;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return volumes;
	}
	 
	/***********************************
	 * lists all files and folders under path
	 * 
	 * @param directory the directory to list
	 */
	public static void listDirectory(File directory) {
		if (directory.exists()) {
			List list = FileExplorer.getInstance().getFileItems();
			list.clear();
			File[] entries = directory.listFiles();
			// handles an empty directory, and one that can't be read
			if (entries == null || entries.length == 0) {
				List entry = new ArrayList();
				FileExplorer.getInstance().setFileItems(entry);
			} else {
				// check the directory type
				if (FileExplorer.getInstance().getHomeView().rootDir.toString().equals("/PowerDrive")) {
					for (int i = 0; i < entries.length; i++) {
						// ignores system files
						PowerDriveFile entry = (PowerDriveFile) entries[i];
						if (! isVisible(entry)) {
							continue;
						}
						// wraps each file into a file selection to include more information
						FileSelection fileSelection = new FileSelection();
						fileSelection.setFile(entry);
						fileSelection.setLabel(entry.getName());
						fileSelection.setInfo(getFileInfo(entry));
						fileSelection.setDateText(entry.dateText);
						list.add(fileSelection);
					}
				} else {
					for (int i = 0; i < entries.length; i++) {
						// ignores system files
						if (! isVisible(entries[i])) {
							continue;
						}
						// wraps each file into a file selection to include more information
						FileSelection fileSelection = new FileSelection();
						fileSelection.setFile(entries[i]);
						fileSelection.setLabel(entries[i].getName());
						fileSelection.setInfo(getFileInfo(entries[i]));
						fileSelection.setDateText(new SimpleDateFormat("yyyy.MM.dd  HH:mm").format(new Date(entries[i].lastModified())));
						list.add(fileSelection);
					}
				}
				FileExplorer fileExplorer = FileExplorer.getInstance();
				if (list.size() >= 2) {
					Collections.sort(list, new EntryComparator());
				}
				fileExplorer.setFileItems(list);
			}
		}
	}
	
	/*****************************
	 * converts a byte size value into a multi-unit, i.e. KB, MB and GB representation
	 * 
	 * @param sizeInBytes size value in bytes
	 * @return a two-element string array containing size value string representation and the unit
	 * respectively
	 */
	public static String[] formatSize(long sizeInBytes) {
		double size = sizeInBytes;
		String[] format = new String[2];
		DecimalFormat df = new DecimalFormat("0.00");
		if (size > 1024) {
			size /= 1024;
			format[0] = df.format(size);
			format[1] = "KB";
			if (size > 1024) {
				size /= 1024;
				format[0] = df.format(size);
				format[1] = "MB";
				if (size > 1024) {
					size /= 1024;
					format[0] = df.format(size);
					format[1] = "GB";
				}
			}
		} else {
			format[0] = df.format(size / 1024);
			format[1] = "KB";
		}
		return format;
	}
	
	/*******************
	 * check size of each file in the selection
	 * 
	 * @param file target file
	 * @return file size in bytes
	 */
	public static long sizeOf(File file) {
		long fileSize = 0;
		if (isVisible(file)) {
			if (file.isDirectory()) {
				fileSize = folderSize(file);
			} else if (file.isFile()) {
				fileSize = file.length();
			}
		}
		return fileSize;
	}
	
	/***************************
	 * deletes a selection of files or folders
	 * 
	 * @return whether every deletion succeeds
	 */
	public static boolean deleteSelected() {
		boolean status = true;
		FileExplorer fileExplorer = FileExplorer.getInstance();
		Iterator itr = fileExplorer.getSelectedPositions().listIterator();
		while (itr.hasNext()) {
			if (fileExplorer.getHomeView().rootDir.toString().equals("/PowerDrive")) {
				PowerDriveFile entry = (PowerDriveFile) ((FileSelection) fileExplorer.getFileItems().get((Integer) itr.next())).getFile();
				if (entry.isDirectory()) {
					entry.deleteRecursive();
				} else if (entry.isFile()) {
					status &= entry.deleteEntry();
				}
			} else {
				File selected = ((FileSelection) fileExplorer.getFileItems().get((Integer) itr.next())).getFile();
				if (selected.isDirectory()) {
					try {
						org.apache.commons.io.FileUtils.deleteDirectory(selected);
					} catch (IOException e) {
						status = false;
					}
				} else if (selected.isFile()) {
					status &= selected.delete();
				}
			}
		}
		return status;
	}
	
	/**********************************
	 * check if the file is system file or hidden file
	 * 
	 * @param file target file
	 * @return whether the file is visible or not
	 */
	private static boolean isVisible(File file) {
		return file.exists() && !file.getName().startsWith(".");
	}
	
	/*************************************
	 * prepares information for file selection
	 * 
	 * @param file the target file
	 * @return file information stored in a two-element string array, i.e. item count or size and
	 * unit pair
	 */
	private static String[] getFileInfo(File file) {
		Context context = FileExplorer.getInstance().getContext();
		String[] info = new String[2];
		if (isVisible(file)) {
			if (file.isDirectory()) {
				File[] items = file.listFiles();
				info[0] = String.valueOf(items == null ? 0 : items.length);
				info[1] = context.getString(R.string.file_count_decription);
			} else if (file.isFile()) {
				info = formatSize(file.length());
			}
		}
		return info;
	}
	
	/***************************
	 * recursively checks size of a folder
	 * 
	 * @param folder folder to check its size
	 * @return size of the folder in bytes
	 */
	private static long folderSize(File folder) {
		long folderSize = 0;
		File[] files = null;
		if (folder.exists()) {
			files = folder.listFiles();
		}
		for (int i = 0; files != null && i < files.length; i++){
			if (isVisible(files[i])) {
				if (files[i].isDirectory()) {
					folderSize += folderSize(files[i]);
				} else if (files[i].isFile()) {
					folderSize += files[i].length();
				}
			}
		}
		return folderSize;
	}
	
}
