/*
 * Keeps one shared stack of visited directories, plus a public static depth counter that rises on
 * each accepted push and falls on each pop.
 */
package com.raldaria.powerdrivefileexplorer.util;

import java.io.File;
import java.util.Stack;

/*********************************
 * a singleton stack to store user navigation through directories
 */
public final class DirectoryStack {
	
	public static int depth = 0;
	private static DirectoryStack instance = null;
	private Stack paths;
	
	
	private DirectoryStack() {
		paths = new Stack();
	}
	
	public static DirectoryStack getInstance() {
		if (instance == null) {
			instance = new DirectoryStack();
		}
		return instance;
	}
	
	public void pop() {
		paths.pop();
		depth --;
	}
	
	/**
	 * Paths that don't exist or aren't directories are ignored and leave depth unchanged.
	 */
	public void push(File file) {
		if (file.exists() && file.isDirectory()) {
			depth ++;
			paths.push(file);
		}
	} 
	
	/**
	 * Returns null for an empty stack instead of throwing.
	 */
	public File peek() {
		return paths.isEmpty() ? null : (File) paths.peek();
	}
}
