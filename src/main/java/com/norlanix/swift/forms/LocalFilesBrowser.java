/*
 * An Android screen that browses local storage and runs file actions on the row the user picked.
 * Opening a folder starts a new instance of this activity for that folder, and each child reports
 * back under REQ_SHOW_FILES. Every action first records the tapped row in mSelected, then opens a
 * dialog or picker for a result. onActivityResultEx then applies the outcome to that same
 * mSelected and relists mCurDir. The sort order is static, so every instance shares it.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.adapters.BaseListAdapter;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.nettasks.NetTaskFactory;
import com.pelmedex.nettasks.NetTaskService;
import com.pelmedex.nettasks.S3UploadTask;
import com.pelmedex.sync.S3SyncTask;
import com.pelmedex.sync.SyncFileDB;
import com.pelmedex.tools.FileComparator;
import com.pelmedex.tools.FilesListUtils;
import com.pelmedex.tools.SMEFileFilter;
import com.pelmedex.tools.SortCriteriaEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LocalFilesBrowser extends BaseForm implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Intent extra holding the absolute path of the folder a new instance should list;
	 * doInitialNavigation falls back to the storage roots when it is absent or unusable.
	 */
	public static final String START_DIR_TAG = "START_DIR_TAG";
	public static final String BEING_SHOWED = "BEING_SHOWED";

	/**
	 * Base actions for a real selected file or folder; getActions copies this array and appends
	 * type-specific entries, so the array itself is never changed.
	 */
	ActionListItem[] mActions = new ActionListItem[] {

			new ActionListItem(R.string.upload, R.drawable.ic_action_upload),
			new ActionListItem(R.string.rename, R.drawable.ic_action_edit),
			new ActionListItem(R.string.delete, R.drawable.ic_action_remove),
			new ActionListItem(R.string.copy, R.drawable.ic_action_copy),
			new ActionListItem(R.string.move, R.drawable.ic_action_cut),
			new ActionListItem(R.string.SortBy,
					R.drawable.ic_action_sort_by_size),
			new ActionListItem(R.string.create_folder, R.drawable.ic_action_new) };

	/**
	 * Static, so a sort choice made in any instance applies to every later listing in the process;
	 * the default is by name.
	 */
	static SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;

	/**
	 * Builds the action list from mSelected. With no selection or the up-folder row, only create
	 * folder and sort are offered. Otherwise the seven base actions get extras: a file adds share
	 * and view (9 actions), a folder with sync data adds SyncNow and RemoveSyncData (9), and any
	 * other folder adds AddFolder (8). SyncFileDB.hasSync is queried on every call, so the list
	 * reflects sync data removed a moment ago.
	 */
	ArrayList<ActionListItem> getActions() {
		ArrayList<ActionListItem> actions = new ArrayList<ActionListItem>(
				Arrays.asList(mActions));

		if (mSelected == null || mSelected.getName().equals(
				FilesListUtils.UPPER_FOLDER_NAME)) {
			actions = new ArrayList<ActionListItem>();
			actions.add(new ActionListItem(R.string.create_folder,
					R.drawable.ic_action_new));
			actions.add(new ActionListItem(R.string.SortBy,
					R.drawable.ic_action_sort_by_size));
			return actions;
		}

		if (!mSelected.isDirectory()) {
			actions.add(new ActionListItem(R.string.share,
					R.drawable.ic_action_share));
			actions.add(new ActionListItem(R.string.View,
					R.drawable.ic_action_view_as_grid));
		} else {
			if (SyncFileDB.hasSync(mSelected)) {
				actions.add(new ActionListItem(R.string.SyncNow,
						R.drawable.ic_action_refresh));
				actions.add(new ActionListItem(R.string.RemoveSyncData,
						R.drawable.ic_action_remove));
			} else {
				actions.add(new ActionListItem(R.string.AddFolder,
						R.drawable.ic_action_new));
			}
		}
		return actions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id comes from getListView, which names the shared list layout.
		addInContainer(getListView());
		if (findViewById(R.id.btnLogo) != null) {
			findViewById(R.id.btnLogo).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LocalFilesBrowser.this.finish();
						}
					});
		}
		showMenuButton();
		try {
			// Serialized server data arrives from the caller; when absent, mSrvData stays null and
			// remote actions fail inside their own try blocks.
			String serverData = getIntent().getStringExtra("GENERIC_DATA_TAG");
			if (serverData != null) {
				mSrvData = S3ServerData.getFromDataString(serverData);
			}
			doInitialNavigation();
		} catch (Exception ex) {
			// If navigation throws, the error is shown and the title is left unset.
			showErrorEx(ex);
			return;
		}
		setPageTitle(getPageTitle());
	}

	/**
	 * Each folder opens a new instance of this activity with a copy of this instance's intent, so
	 * extras such as the server data reach the child while this instance keeps its own. BEING_SHOWED
	 * marks the child so that a second tap on its header finishes it instead of opening the parent.
	 */
	void showDir(File dir) {
		Intent data = new Intent(getIntent());
		data.putExtra(START_DIR_TAG, dir.getAbsolutePath());
		data.putExtra(BEING_SHOWED, true);
		// The child's result returns under REQ_SHOW_FILES. A cancel makes this instance relist,
		// and any other result is passed up, so a chain of nested browsers unwinds together.
		startActivityForResult(data, REQ_SHOW_FILES);
	}

	/**
	 * Lists the folder through SMEFileFilter and sorts it by mSortType. File.listFiles returns
	 * null for a non-directory or an I/O error, and Arrays.sort then throws, which lands in the
	 * catch as ReadLocalDirErr. mCurDir is assigned before that point.
	 */
	protected void getDir(File dirPath) {
		try {
			mCurDir = dirPath;
			File[] files = dirPath.listFiles(new SMEFileFilter());
			Arrays.sort(files, new FileComparator(mSortType));
			BaseListAdapter itemList = new BaseListAdapter(this,
					getItems(files, mCurDir));
			ListView lv = (ListView) this.findViewById(R.id.listView);
			lv.setAdapter(itemList);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			// The old row may no longer exist, so the selection is cleared. The next tap then
			// counts as a first tap, and getActions falls back to the short list.
			mSelected = null;
			setPageTitle(getPageTitle());
		} catch (Exception ex) {
			showError(R.string.ReadLocalDirErr, ex);
		}

	}

	/**
	 * dir is null when listing storage roots, which lets FilesListUtils build the list without a
	 * current-folder row.
	 */
	ArrayList<ListItem> getItems(File[] files, File dir) {
		return FilesListUtils.getFileItems(this, dir, files);
	}

	protected String getPageTitle() {
		if (mCurDir != null) {
			return mCurDir.getName();
		}
		return getString(R.string.FilesOnDevice);
	}

	/**
	 * Relists the current folder. At the roots screen, mCurDir is null, so the start-dir extra is
	 * evaluated again instead.
	 */
	void refresh() {
		if (mCurDir != null) {
			getDir(mCurDir);
		} else {
			doInitialNavigation();
		}
	}

	public void onFolderClick(int pos) {
		// Unreadable folders are refused before a child activity is started.
		if (mSelected.canRead()) {
			showDir(mSelected);
		} else {
			showError(getString(R.string.CannotRead));
		}

	}

	public void onFolderLongClick(View view) {
		showActionDialog(getActions());
	}

	public void onFileClick(int pos) {
		try {
			FilesListUtils.showInDefApp(this, mSelected);
		} catch (Exception ex) {
			showError(R.string.ErrorStartingDefaultApp, ex);
		}
	}

	public void onFileLongClick(View view) {
		showActionDialog(getActions());
	}

	/**
	 * Folder being listed, or null on the storage roots screen.
	 */
	protected File mCurDir;
	/**
	 * Row last tapped or long-pressed; every dialog result handler acts on it.
	 */
	protected File mSelected;
	protected S3ServerData mSrvData;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		File prevSelection = mSelected;
		v.setSelected(true);
		ListItem token = (ListItem) v.getTag();
		// Rows without a tag are ignored and leave the previous selection in place.
		if (token == null) {
			return;
		}
		mSelected = (File) token.mObject;
		if ((prevSelection != null) && (prevSelection.equals(mSelected))) {
			// The header row is recognized by reference identity with mCurDir, not by path. A
			// second tap on it closes a child browser with a cancel, so the parent relists. In the
			// top instance, it opens the parent folder as a new child.
			if (mSelected == mCurDir) {
				boolean bShowed = getIntent().getBooleanExtra(BEING_SHOWED,
						false);
				if (bShowed) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					showDir(mSelected.getParentFile());
				}

				return;
			}
			if (mSelected.isDirectory()) {
				onFolderClick(position);
			} else {
				onFileClick(position);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		v.setSelected(true);
		ListItem token = (ListItem) v.getTag();
		mSelected = (File) token.mObject;
		if (mSelected == mCurDir) {
			// disable the header
			return true;
		}
		if (mSelected.isDirectory()) {
			onFolderLongClick(v);
		} else {
			onFileLongClick(v);
		}
		return true;
	}

	@Override
	protected void onActionSelected(ActionListItem action) {
		try {
			// Dispatch uses the string resource id of the chosen action. Dialog-based cases finish
			// later in onActivityResultEx. Upload, SyncNow and AddFolder share the remote picker,
			// which echoes the action id back.
			switch (action.getName()) {
			case R.string.create_folder:
				doCreateFolder();
				return;
			case R.string.delete:
				doDelete();
				return;
			case R.string.rename:
				doRename();
				return;
			case R.string.copy:
				selectLocalFolder(R.string.copy);
				return;
			case R.string.move:
				selectLocalFolder(R.string.move);
				return;
			case R.string.share:
				doShare();
				return;
			case R.string.RemoveSyncData:
				confirmSyncClean();
				return;
			case R.string.SortBy:
				showForm(SortOptionsForm.class, REQ_SELECT_SORT_TYPE);
				return;
			case R.string.View:
				try {
					FilesListUtils.showInDefApp(this, mSelected);
				} catch (Exception ex) {
					showError(R.string.ErrorStartingDefaultApp, ex);
				}
				return;
			case R.string.upload:
				selectRemoteFolder(action.getName());
				return;
			case R.string.SyncNow:
			case R.string.AddFolder:
				selectRemoteFolder(action.getName());
				return;
			}
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	void selectRemoteFolder(int actionName) {
		try {
			// The action id and serialized server data go to the bucket picker. When mSrvData is
			// null, the call throws here and ReadLocalDirErr is shown.
			Intent toStart = new Intent(this, BucketsForm.class);
			toStart.putExtra(ACTION_TAG, actionName);
			toStart.putExtra("GENERIC_DATA_TAG", mSrvData.toDataString());
			startActivityForResult(toStart, REQ_SELECT_REMOTE_FOLDER);
		} catch (Exception ex) {
			showError(R.string.ReadLocalDirErr, ex);
		}
	}

	@Override
	protected void onActivityResultEx(int requestCode, int resultCode,
			Intent data) {
		// Cancelled dialogs and pickers do nothing, except a child browser, after which the listing
		// is refreshed. The handlers below act on mSelected, which must still be the row the dialog
		// was opened for.
		if (resultCode != RESULT_OK && requestCode != REQ_SHOW_FILES) {
			return;
		}
		switch (requestCode) {
		case REQ_SELECT_FOLDER:
			// The folder picker echoes the action id, so copy and move share one request code.
			int actionName = data.getIntExtra(RemoteFilesBorwser.ACTION_TAG, -1);
			String srcPath = data.getStringExtra("SELECTED_FOLDER_TAG");
			onLocalFolderSelected(actionName, srcPath);
			break;
		case REQ_SELECT_REMOTE_FOLDER:
			int action = data.getIntExtra(ACTION_TAG, -1);
			// The picker returns the bucket in TAG3 and no folder at the bucket root.
			String remotePath = data.getStringExtra("SELECTED_FOLDER_TAG");
			if (remotePath == null)
				remotePath = "";
			String bucketName = data.getStringExtra("GENERIC_DATA_TAG3");

			// The local path is always the selected row, which is the folder for sync actions and
			// the item for upload.
			onRemoteFolderSelected(action, bucketName, remotePath,
					mSelected.getAbsolutePath());
			break;
		case REQ_SELECT_SORT_TYPE:
			// Sort by selected
			mSortType = SortOptionsForm.getSelectedSort(data);
			refresh();
			break;
		case REQ_CONFRM_SYNC_DLG:
			// cleanup Sync files selected
			try {
				// The listing is not rebuilt here; the next getActions call sees the removed sync
				// data through hasSync.
				SyncFileDB.deleteSyncFiles(mSelected);
			} catch (Exception ex) {
				showErrorEx(ex);
			}
			break;
		case REQ_CONFRM_DEL_DLG:
			// Delete selected
			try {
				FilesListUtils.deleteFile(mSelected);
				getDir(mCurDir);
			} catch (Exception ex) {
				showError(R.string.FailedToDelete, ex);
			}
			break;
		case REQ_CUST_NEW_DIR_DLG:
			// Create folder selected
			try {
				String newName = data.getStringExtra("GENERIC_DATA_TAG");
				// With mCurDir null, new File(null, name) resolves the name relative to the
				// process directory, which is why the condition below also refuses a null mCurDir.
				File newFolder = new File(mCurDir, newName);
				// mkdirs also creates intermediate folders, so a name containing separators yields
				// nested folders. The storage roots screen has no folder to create one in.
				if (mCurDir == null || !newFolder.mkdirs())
					showError(getString(R.string.FailedToCreate));
				else
					onLocalFolderCreated(newFolder);
			} catch (Exception ex) {
				showError(R.string.FailedToCreate, ex);
			}
			break;
		case REQ_CUST_RENAME_DLG:
			// Renaming
			try {
				String newName = data.getStringExtra("GENERIC_DATA_TAG");
				// The new name stays in the same parent folder, so rename never moves an item
				// between folders.
				File newFile = new File(mSelected.getParent(), newName);
				// An existing file of that name would be replaced, so that is refused too.
				if (newFile.exists() || !mSelected.renameTo(newFile))
					showError(getString(R.string.FailedToDoRename));
				// The folder is relisted even when the rename failed, which also clears mSelected.
				getDir(mCurDir);
			} catch (Exception ex) {
				showError(R.string.FailedToDoRename, ex);
			}
			break;
		case REQ_SHOW_FILES:
			// RESULT_CANCELED covers both the back key and a header tap in the child; both may
			// leave changed files behind, so the list is rebuilt.
			if (resultCode == RESULT_CANCELED) {
				refresh();
			} else {
				setResult(resultCode, data);
				finish();
			}
			break;
		}
	}

	/**
	 * The item is copied into dstDir under its own name. Move is copy then delete. If the copy
	 * throws, the delete is skipped and the source stays.
	 */
	void onLocalFolderSelected(int action, String dstDir) {
		switch (action) {
		case R.string.copy:
			try {
				FilesListUtils.copyFile(mSelected, new File(dstDir, mSelected.getName()));
			} catch (Exception ex) {
				showError(R.string.ReadLocalDirErr, ex);
			}
			break;
		case R.string.move:
			try {
				FilesListUtils.copyFile(mSelected, new File(dstDir, mSelected.getName()));
				FilesListUtils.deleteFile(mSelected);
				// Only move relists, because it removes the source from this folder.
				getDir(mCurDir);
			} catch (Exception ex) {
				showError(R.string.ReadLocalDirErr, ex);
			}

			break;
		}
	}

	/**
	 * The action id travels to SelectFolderForm and comes back so onLocalFolderSelected can tell
	 * copy from move.
	 */
	void selectLocalFolder(int action) {
		Intent toStart = new Intent(this, SelectFolderForm.class);
		toStart.putExtra(ACTION_TAG, action);
		startActivityForResult(toStart, REQ_SELECT_FOLDER);
	}

	void doShare() {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);

			// The file is passed as a file Uri, and the MIME type is derived from the file name
			// alone.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mSelected));
			shareIntent.setType(FilesListUtils.getFileMime(mSelected.getName()));

			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share)));
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	/**
	 * Relists so the new folder shows up; the created folder itself is not selected or opened.
	 */
	protected void onLocalFolderCreated(File newFolder) {
		getDir(mCurDir);
	}

	@Override
	protected void showQuickAction(View anchor) {
		// The menu button shows the same action list as a long press, anchored to the given view.
		showActionDialog(anchor, getActions());
	}

	/**
	 * Upload and sync start work here. The transfer runs in NetTaskService, and this method only
	 * queues it.
	 */
	void onRemoteFolderSelected(int action, String bucketName,
			String remotePath, String localPath) {
		// AddFolder queues ADDLOCALC2SYNC_TASK and SyncNow queues SYNC_TASK. Both carry the
		// serialized server data and the chosen bucket and remote path. setToInitent packs the
		// task into the service intent.
		if (action == R.string.AddFolder || action == R.string.SyncNow) {
			try {
				S3SyncTask ts = new S3SyncTask(mSrvData.toDataString(), bucketName, remotePath,
						localPath, action == R.string.AddFolder ? NetTaskFactory.ADDLOCALC2SYNC_TASK
								: NetTaskFactory.SYNC_TASK);
				Intent toStartService = new Intent(this, NetTaskService.class);
				ts.setToInitent(toStartService);
				startService(toStartService);
				Toast.makeText(this, "Starting sync for " + localPath,
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				showError(R.string.FailedToStartTask, ex);
			}
		}
		// Upload sends mSelected, the file or folder under the cursor, to the chosen bucket path.
		if (action == R.string.upload) {
			try {
				S3UploadTask ts = new S3UploadTask(mSrvData.toDataString(),
						bucketName, remotePath, mSelected.getAbsolutePath());
				Intent toStartService = new Intent(this, NetTaskService.class);
				ts.setToInitent(toStartService);
				startService(toStartService);
				Toast.makeText(this,
						"Starting upload for " + mSelected.getAbsolutePath(),
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				try {
					showError(R.string.FailedToStartTask, ex);
				} catch (Exception ex2) {
					showError(R.string.ReadLocalDirErr, ex2);
				}
			}
		} 
	}

	void confirmSyncClean() {
		Intent toStart = new Intent(this, ConfirmDlgActivity.class);
		// The prompt is the confirm text plus the folder name and " ?". Only RESULT_OK reaches the
		// cleanup branch.
		toStart.putExtra("GENERIC_DATA_TAG", getString(R.string.ConfirmSyncCLenaUp)
				+ mSelected.getName() + " ?");
		startActivityForResult(toStart, REQ_CONFRM_SYNC_DLG);
	}

	void doRename() {
		Intent toStart = new Intent(this, GetNameDialogActivity.class);
		toStart.putExtra("GENERIC_DATA_TAG", getString(R.string.ProvideNewName)
				+ mSelected.getName());
		// Both extras carry the same prompt text. The dialog returns the typed name in
		// GENERIC_DATA_TAG.
		toStart.putExtra("GENERIC_DATA_TAG2", getString(R.string.ProvideNewName)
				+ mSelected.getName());
		startActivityForResult(toStart, REQ_CUST_RENAME_DLG);
	}

	void doDelete() {
		Intent toStart = new Intent(this, ConfirmDlgActivity.class);
		// The delete runs only after the confirm dialog returns RESULT_OK under
		// REQ_CONFRM_DEL_DLG.
		toStart.putExtra("GENERIC_DATA_TAG", getString(R.string.ConfirmDelete)
				+ mSelected.getName() + " ?");
		startActivityForResult(toStart, REQ_CONFRM_DEL_DLG);
	}

	void doCreateFolder() {
		Intent toStart = new Intent(this, GetNameDialogActivity.class);
		// The title and the prompt differ here, and the typed folder name returns in
		// GENERIC_DATA_TAG.
		toStart.putExtra("GENERIC_DATA_TAG", getString(R.string.NewFolderName));
		toStart.putExtra("GENERIC_DATA_TAG2",
				getString(R.string.ProvideNewFolderName));
		startActivityForResult(toStart, REQ_CUST_NEW_DIR_DLG);
	}

	public File[] getRoots() {
		final ArrayList<File> cand = new ArrayList<File>();
		// From Lollipop on, each storage volume's app-specific files dir is raised to a broader
		// starting folder. Before that, only Environment.getRootDirectory() is listed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			File[] paths = getExternalFilesDirs(null);
			if (paths != null) {
				for (int i = 0; i < paths.length; i++) {
					File path = paths[i];
					// getExternalFilesDirs returns null entries for volumes that are not
					// available, so those are skipped.
					if (path == null)
						continue;
					// take the topmost writable ancestor
					for (File next = path.getParentFile(); next != null; next = next.getParentFile()) {
						if (next.canWrite()) {
							path = next;
						}
					}
					cand.add(path);
				}
			}
		} else {
			cand.add(Environment.getRootDirectory());
		}
		return cand.toArray(new File[cand.size()]);
	}

	/**
	 * The start dir is used only if it is a readable directory. Otherwise the storage roots are
	 * listed with mCurDir left null, so the title falls back to FilesOnDevice and refresh lists
	 * them again.
	 */
	void doInitialNavigation() {
		String startDir = getIntent().getStringExtra(START_DIR_TAG);
		if (startDir != null && new File(startDir).isDirectory() && new File(startDir).canRead()) {
			getDir(new File(startDir));
		}
		else{
			File[] mediaDirs = getRoots();
			// Roots are sorted by the shared sort type and listed with a null dir, so there is no
			// current-folder row.
			Arrays.sort(mediaDirs, new FileComparator(mSortType));
			BaseListAdapter itemList = new BaseListAdapter(this,
					getItems(mediaDirs, null));

			ListView lv = (ListView) this.findViewById(R.id.listView);
			lv.setAdapter(itemList);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			mSelected = null;
			setPageTitle(getPageTitle());
		}
	}


	/**
	 * Layout resource for the list container added in onCreate.
	 */
	int getListView(){
	return R.layout.base_list_view;
	}

}
