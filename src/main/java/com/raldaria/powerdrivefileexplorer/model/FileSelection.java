package com.raldaria.powerdrivefileexplorer.model;

import java.io.File;

/**
 * Plain holder for one selection: a file, its path, a display label and a list of entry strings.
 * No field is checked, so every getter may return null.
 */
public final class FileSelection {
	private File file;
	private String path;
	private String label;
	private String[] entries;
	
	public final File getFile() {
		return file;
	}
	
	public final void setFile(File value) {
		file = value;
	}
	
	public final void setLabel(String value) {
		label = value;
	}
	
	public final void setEntries(String[] value) {
		entries = value;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final void setPath(String value) {
		path = value;
	}
	
	public final String[] getEntries() {
		return entries;
	}
	
	public final String getPath() {
		return path;
	}
}
