/*
 * Main explorer screen. It builds the storage tabs, the path crumb bar, the memory bar and the
 * file list, and keeps them in step with the shared DirectoryStack, whose top is the directory on
 * show. Listing goes through FileUtils.listDirectory, which fills FileExplorer's item list, and
 * the shared adapter is then updated from that list. FileOperationState decides which bottom panel
 * appears. Copy mode, set here for both copy and move, changes how back and tab switches behave.
 */
package com.raldaria.powerdrivefileexplorer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.adapter.FileListAdapter;
import com.raldaria.powerdrivefileexplorer.b.UsbAccessoryManager;
import com.raldaria.powerdrivefileexplorer.listener.FileItemClickListener;
import com.raldaria.powerdrivefileexplorer.listener.FileItemLongClickListener;
import com.raldaria.powerdrivefileexplorer.listener.ScrollStateListener;
import com.raldaria.powerdrivefileexplorer.listener.SwipeTouchListener;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class HomeView extends LinearLayout {
	private FileItemClickListener itemClickListener;
	private FileItemLongClickListener itemLongClickListener;
	private ScrollStateListener scrollListener;
	private SwipeTouchListener touchListener;
	private ImageView backButton;
	private ImageView moreButton;
	public ListView fileList;

	public LinearLayout pathBar;
	private LinearLayout operationContainer;
	public LinearLayout selectedTab;
	private TextView usedMemoryText;
	private TextView memorySizeText;
	private LinearLayout memoryPanel;
	/**
	 * Same object as DirectoryStack.getInstance(); listeners in this package pop and peek it
	 * directly.
	 */
	DirectoryStack pathStack;
	public LinkedList<StorageTabView> tabViews = new LinkedList<StorageTabView>();
	Context context;

	/**
	 * Saved list positions. navigateUp restores the last one and removes it, so each successful
	 * step up consumes one entry.
	 */
	public List scrollHistory;

	public float touchDownY;

	/**
	 * Root of the selected volume. The up button and the crumb background treat it as the top, and
	 * the memory bar measures it.
	 */
	public File rootDir;
	/**
	 * Maps volume name to File. refreshStorageTabs refills it, and tab clicks look it up by the
	 * tab's text.
	 */
	public Map storageMap;
	public StorageTabView currentTab;
	public LinearLayout storageTabs;
	public UsbAccessoryManager accessoryManager;

	public HomeView(Context context) {
		super(context);
		this.context = context;
		// Registering first lets other code reach this view and its context through FileExplorer
		// while the build below runs.
		FileExplorer.getInstance().setContext(context);
		FileExplorer.getInstance().setHomeView(this);
		View inflatedView = View.inflate(context, R.layout.activity_home, null);
		inflatedView.findViewById(R.id.scrollview_filedir);
		addView(inflatedView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.backButton = ((ImageView) findViewById(R.id.iv_back));
		this.moreButton = ((ImageView) findViewById(R.id.iv_more));
		this.fileList = ((ListView) findViewById(R.id.lv_filelist));
		this.storageTabs = ((LinearLayout) findViewById(R.id.ll_memorytype));
		this.usedMemoryText = ((TextView) findViewById(R.id.textview_usedmemorysize_progress));
		this.memorySizeText = ((TextView) findViewById(R.id.textview_memorysizerate));
		this.pathBar = ((LinearLayout) findViewById(R.id.ll_filedir));
		this.operationContainer = ((LinearLayout) findViewById(R.id.ll_fileoperation));
		this.memoryPanel = ((LinearLayout) findViewById(R.id.linearlayout_memorysize_and_filedir));
		// This must run before the stack is used, because it sets rootDir, which the push, crumb,
		// up button, memory bar and listing all read.
		refreshStorageTabs();
		this.pathStack = DirectoryStack.getInstance();
		this.pathStack.push(rootDir);
		updatePathCrumb(true);
		updateUpButton();
		updateMemoryBar();
		this.scrollHistory = new ArrayList();
		FileUtils.listDirectory(rootDir);
		// The operation starts as the file operation string but hidden, so a later
		// updateOperationPanel builds a FileOperationView yet keeps the container gone.
		FileOperationState.getInstance().setOperation(
				context.getString(R.string.isfile_operation_layout_visible));
		FileOperationState.getInstance().setVisible(false);
		FileExplorer.getInstance().setFileListAdapter(new FileListAdapter(context));
		fileList.setAdapter(FileExplorer.getInstance().getFileListAdapter());

		itemClickListener = new FileItemClickListener();
		itemLongClickListener = new FileItemLongClickListener();
		scrollListener = new ScrollStateListener();
		touchListener = new SwipeTouchListener();
		backButton.setOnClickListener(new UpButtonListener(this));
		moreButton.setOnClickListener(new MoreButtonListener(this));
		fileList.setOnItemClickListener(itemClickListener);
		fileList.setOnItemLongClickListener(itemLongClickListener);
		fileList.setOnTouchListener(touchListener);
	}

	/**
	 * Replaces the container's child only while the state is visible. When hidden, it just sets
	 * GONE and leaves the old child in place.
	 */
	private void showOperationPanel(View operationView) {
		if (FileOperationState.getInstance().isVisible()) {
			operationContainer.removeAllViews();
			operationContainer.addView(operationView);
			operationContainer.setVisibility(View.VISIBLE);
		} else {
			operationContainer.setVisibility(View.GONE);
		}
	}

	// Goes one directory up; at the root, the root is pushed back and false is returned.
	private boolean navigateUp() {
		// The crumb goes first, while the stack still holds the directory it was made for.
		updatePathCrumb(false);
		pathStack.pop();
		File upper = pathStack.peek();
		if (upper != null && upper.exists() && !upper.equals("")) {
			FileUtils.listDirectory(upper);
			FileExplorer.getInstance().getFileListAdapter()
					.update(FileExplorer.getInstance().getFileItems());
			int lastPos = this.scrollHistory.size() - 1;
			this.fileList.setSelection(((Integer) this.scrollHistory.get(lastPos))
					.intValue());
			this.scrollHistory.remove(lastPos);
			updateUpButton();
			FileExplorer.getInstance().getHomeView()
					.setMemoryPanelVisible(true);
			return true;
		}

		// At the root the pop left the stack empty, so the root and its crumb are put back and the
		// caller gets false.
		pathStack.push(rootDir);
		updatePathCrumb(true);
		return false;
	}

	public final void refreshStorageTabs() {
		if (this.storageMap == null) {
			this.storageMap = new HashMap();
		} else {
			this.storageMap.clear();
		}
		Map newEntries = FileUtils.loadStorageVolumes();
		for (Iterator entryIterator = newEntries.entrySet().iterator(); entryIterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			this.storageMap.put(entry.getKey(), entry.getValue());
		}
		// The root is the volume under the fixed key 本地盘. Its tab becomes currentTab, and every
		// other volume gets a plain tab.
		rootDir = (File) this.storageMap.get("本地盘");
		this.accessoryManager = new UsbAccessoryManager(
				this.context);
		// Iteration follows the HashMap's order, not the order loadStorageVolumes returned.
		for (Iterator iteratorStorage = this.storageMap.entrySet().iterator(); iteratorStorage
				.hasNext();) {
			Map.Entry storageEntry = (Map.Entry) iteratorStorage.next();
			String storageName = (String) storageEntry.getKey();
			if (!rootDir.equals(this.storageMap.get(storageName))) {
				StorageTabView existingTab = new StorageTabView(
						this.context, storageName);
				this.storageTabs.addView(existingTab);
				this.tabViews.add(existingTab);
			} else {
				this.currentTab = new StorageTabView(
						this.context, storageName);
				// The indicator shows only when there is more than one volume to choose from.
				if (this.storageMap.size() > 1) {
					this.currentTab.setIndicatorShown(true);
				} else {
					this.currentTab.hideIndicator();
				}
				this.storageTabs.addView(this.currentTab);
				this.tabViews.add(this.currentTab);
				this.selectedTab = this.currentTab;
			}
			// A divider goes only between tabs, never after the last, so three volumes give three
			// tabs and two dividers.
			if (iteratorStorage.hasNext()) {
				ImageView divider = new ImageView(this.context);
				divider.setImageDrawable(this.context.getResources()
						.getDrawable(R.drawable.ic_midle));
				LayoutParams dividerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1.0F);
				divider.setLayoutParams(dividerParams);
				this.storageTabs.addView(divider);
			}
		}
	}

	public final void setMemoryPanelVisible(boolean visible) {
		if (visible) {
			this.memoryPanel.setVisibility(View.VISIBLE);
			return;
		}
		this.memoryPanel.setVisibility(View.GONE);
	}

	/**
	 * Chooses the panel by comparing the stored operation with string resources. The file
	 * operation string shows a FileOperationView. Copy and move both turn on copy mode and show a
	 * CopyToView. Any other value changes nothing.
	 */
	public final void updateOperationPanel() {
		if (FileOperationState
				.getInstance()
				.getOperation()
				.equals(context.getString(
						R.string.isfile_operation_layout_visible))) {
			showOperationPanel(new FileOperationView(this.context));
		} else {
			if (FileOperationState
					.getInstance()
					.getOperation()
					.equals(context
							.getString(R.string.iscopyto_operation_layout_visible))) {
				FileExplorer.getInstance().setCopyMode(true);
				showOperationPanel(new CopyToView(this.context));
			} else {
				if (FileOperationState
						.getInstance()
						.getOperation()
						.equals(context
								.getString(R.string.ismove_operation_layout_visible))) {
					FileExplorer.getInstance().setCopyMode(true);
					showOperationPanel(new CopyToView(this.context));
				}
			}
		}
	}

	/**
	 * Passing true appends a crumb for the current top, with id DirectoryStack.depth. Passing
	 * false removes the view that holds that id, so it must be called before the matching pop.
	 */
	public final void updatePathCrumb(boolean pathVisible) {
		if (pathVisible) {
			TextView pathCrumb = new TextView(context);
			pathCrumb.setText(this.pathStack.peek().getName());
			pathCrumb.setId(DirectoryStack.depth);
			// The root crumb gets the left-end background; deeper crumbs get the right-pointing
			// one.
			if (this.pathStack.peek().equals(this.rootDir)) {
				pathCrumb.setBackgroundResource(R.drawable.ic_up_route_left);
			} else {
				pathCrumb.setBackgroundResource(R.drawable.ic_up_route_right);
			}
			pathCrumb.setTextSize(17.0F);
			pathCrumb.setMaxEms(4);
			pathCrumb.setSingleLine(true);
			pathCrumb.setEllipsize(TextUtils.TruncateAt.END);
			pathCrumb.setGravity(Gravity.CENTER);
			pathCrumb.setPadding(0, 0, 20, 0);
			pathCrumb.setOnClickListener(new CrumbClickListener(this));
			this.pathBar.addView(pathCrumb);
		} else {
			pathBar.removeView(findViewById(DirectoryStack.depth));
		}
	}

	/**
	 * Sets the used-space bar to the used share of the screen width, and the label to used/total.
	 */
	public final void updateMemoryBar() {
		int screenWidth = ((Activity) this.context).getWindowManager()
				.getDefaultDisplay().getWidth();
		// For this fixed root path no StatFs is taken: the label shows a fixed total and the bar
		// width is 0.
		if (this.rootDir.toString().equals("/PowerDrive")) {
			memorySizeText.setText(".../32.00GB");
			memorySizeText.setTextColor(Color.WHITE);
			memorySizeText.setTextSize(10.0F);
			ViewGroup.LayoutParams params = this.usedMemoryText
					.getLayoutParams();
			params.width = 0;
			this.usedMemoryText.setLayoutParams(params);
		} else {
			StatFs stat = new StatFs(this.rootDir.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long fullStorage = totalBlocks * blockSize;
			long availableBlocks = stat.getAvailableBlocks();
			long freeStorage = blockSize * availableBlocks;
			long usedStorage = fullStorage - freeStorage;
			// Long arithmetic keeps the product from overflowing. With a 1080-pixel screen and 24
			// GB used of 32 GB, the width is 1080 * 24 / 32 = 810.
			int usageWidth = (int) (screenWidth * usedStorage / fullStorage);
			// formatSize returns the number and the unit separately. They are joined as used,
			// unit, slash, total, unit.
			String[] usedFormatted = FileUtils.formatSize(usedStorage);
			String[] totalFormatted = FileUtils.formatSize(fullStorage);
			StringBuilder memoryLabelBuilder = new StringBuilder(
					String.valueOf(usedFormatted[0]));
			memoryLabelBuilder.append(usedFormatted[1]).append("/")
					.append(totalFormatted[0])
					.append(totalFormatted[1]);
			String memoryLabel = memoryLabelBuilder.toString();
			memorySizeText.setText(memoryLabel);
			memorySizeText.setTextColor(Color.WHITE);
			memorySizeText.setTextSize(10.0F);
			ViewGroup.LayoutParams barParams = usedMemoryText
					.getLayoutParams();
			barParams.width = usageWidth;
			usedMemoryText.setLayoutParams(barParams);
		}
	}

	/**
	 * At the root the button is disabled with the plain icon; anywhere else it is enabled and
	 * shows the back icon.
	 */
	public final void updateUpButton() {
		if (DirectoryStack.getInstance().peek()
				.equals(this.rootDir)) {
			backButton.setImageDrawable(context
					.getResources().getDrawable(R.drawable.ic_up_icon));
			backButton.setEnabled(false);
		} else {
			if (!backButton.isEnabled()) {
				backButton.setEnabled(true);
			}
			backButton.setImageDrawable(context
					.getResources().getDrawable(R.drawable.ic_up_back));
		}
	}

	/**
	 * With a panel shown and copy mode off, back closes the panel and clears the selection. In
	 * copy mode, or with no panel, it goes up one level. It returns false only when navigateUp has
	 * reached the root.
	 */
	public final boolean handleBack() {
	   if(FileOperationState.getInstance().isVisible()) {
	    if (!FileExplorer.getInstance().isCopyMode()) {
		     FileExplorer.getInstance().getSelectedPositions().clear();
		     FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
		     FileOperationState.getInstance().setVisible(false);
		     this.updateOperationPanel();
	    } else {
	    		if(!this.navigateUp()) {
	    				return false;
	    		}
	    }
    } else {
    	   if(!this.navigateUp()) {
    		   return false;
    	   }
    }

    return true;
	}

	/**
	 * Clears the shared selections, lists and tabs. After this, scrollHistory and storageMap are
	 * null, so navigateUp and tab clicks would fail until the view is rebuilt.
	 */
	public final void clearState() {
		FileExplorer.getInstance().setCopyMode(false);
		FileExplorer.getInstance().getSelectedFiles().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
		storageMap = null;
		scrollHistory = null;
		// Tab views are removed here because refreshStorageTabs only appends them.
		storageTabs.removeAllViews();
		FileExplorer.getInstance().getFileItems().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passing on handleBack's result leaves the key unhandled at the root.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
