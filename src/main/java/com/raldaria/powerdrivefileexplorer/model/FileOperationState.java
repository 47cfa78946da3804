/*
 * Keeps one shared, lazily created record of two things: whether the file operation panel should
 * show, and which operation string it is in. HomeView and the tab listener read and set both to
 * pick and show its bottom panel.
 */
package com.raldaria.powerdrivefileexplorer.model;

public final class FileOperationState {
    private boolean visible;
    private String operation;
    /**
     * Created by the first getInstance call and shared after that; the null check is not
     * synchronized.
     */
    private static FileOperationState fileOperationState=null;

    private FileOperationState() {
    }
    public static FileOperationState getInstance(){
        if (fileOperationState==null){
            fileOperationState=new FileOperationState();
        }
        return fileOperationState;
    }

    public final void setOperation(String operation) {
        this.operation = operation;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final String getOperation() {
        return this.operation;
    }
}
