/*
 * An Android activity that browses one S3 bucket as a tree of folders, one page of listing at a
 * time, and runs transfers and edits on the chosen entry. mFolders is a stack of ObjectListing
 * pages: ListBucketTask pushes each fetched page through addAndDisplayFolder, displayFolder draws
 * the top page, and the back key or the prev button pops it. A click or long click stores the row
 * in mSelectedItem, which the action handlers read through getSelectedObjcetName. Most actions
 * open a child form whose result comes back in onActivityResultEx and starts a BaseS3Task subclass
 * or a NetTaskService job. Folder copy, move and delete are recorded as queued operations through
 * SwiftDBHelper and then processed by an S3DBBaseTask in the service.
 */
package com.norlanix.swift.forms;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.norlanix.swift.tasks.BaseS3Task;
import com.norlanix.swift.tasks.TaskResult;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.adapters.BaseListAdapter;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.nettasks.NetTaskService;
import com.pelmedex.nettasks.S3DBBaseTask;
import com.pelmedex.nettasks.S3DownloadTask;
import com.pelmedex.nettasks.S3UploadTask;
import com.pelmedex.sync.SyncFileDB;
import com.pelmedex.tools.FilesListUtils;
import com.pelmedex.tools.S3ObjectComparator;
import com.pelmedex.tools.S3Utils;
import com.pelmedex.tools.SortCriteriaEnum;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Remote files browser
 * 
 */
public class RemoteFilesBorwser extends BaseForm implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Connection data decoded from the intent in init. It is encoded again with toDataString
	 * whenever a child form or a service task needs it.
	 */
	protected S3ServerData mSwiftSrvData;
	/**
	 * Bucket being browsed. Listings, deletes, renames and the source side of copies all use it.
	 */
	protected String mBucketName;

	/**
	 * Static, so the chosen sort is shared by every instance of this form in the process and still
	 * holds for a browser opened later.
	 */
	static SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;

	protected NotificationManager mNotificationManager = null;

	/**
	 * Stack of listing pages whose top entry is the page on screen. loadNext also pushes, so
	 * popping can return to the previous page of the same folder as well as to a parent folder.
	 */
	protected List<ObjectListing> mFolders = new ArrayList<ObjectListing>();
	/**
	 * Row last clicked or long clicked. Its mObject is a prefix String for a folder or an
	 * S3ObjectSummary for a file, and setList clears it whenever the list is rebuilt.
	 */
	protected ListItem mSelectedItem;

	static final int GET_DISPLAY_LIST = 0;

	/**
	 * Action menu for ordinary files. Each entry's string id is the case that onActionSelected
	 * switches on.
	 */
	ActionListItem[] mFileActions = {
			new ActionListItem(R.string.download, R.drawable.ic_action_download), 
			new ActionListItem(R.string.rename, R.drawable.ic_action_edit), 
			new ActionListItem(R.string.delete, R.drawable.ic_action_remove),
			new ActionListItem(R.string.upload_file, R.drawable.ic_action_upload),
			new ActionListItem(R.string.copy, R.drawable.ic_action_copy),
			new ActionListItem(R.string.move, R.drawable.ic_action_cut),
			new ActionListItem(R.string.share, R.drawable.ic_action_share),
			new ActionListItem(R.string.View, R.drawable.ic_action_view_as_grid),
			new ActionListItem(R.string.SortBy, R.drawable.ic_action_sort_by_size),
			new ActionListItem(R.string.create_folder, R.drawable.ic_action_new)
			};
	
	/**
	 * Same menu as for ordinary files, but with Play in place of View. It is chosen for names that
	 * isAudio or isVideo accept.
	 */
	ActionListItem[] mMediaFileActions = {
			new ActionListItem(R.string.download, R.drawable.ic_action_download), 
			new ActionListItem(R.string.rename, R.drawable.ic_action_edit), 
			new ActionListItem(R.string.delete, R.drawable.ic_action_remove),
			new ActionListItem(R.string.upload_file, R.drawable.ic_action_upload),
			new ActionListItem(R.string.copy, R.drawable.ic_action_copy),
			new ActionListItem(R.string.move, R.drawable.ic_action_cut),
			new ActionListItem(R.string.share, R.drawable.ic_action_share),
			new ActionListItem(R.string.Play, R.drawable.ic_action_play),
			new ActionListItem(R.string.SortBy, R.drawable.ic_action_sort_by_size),
			new ActionListItem(R.string.create_folder, R.drawable.ic_action_new)
			};
	
	/**
	 * Action menu for a folder row. It has no rename, share or view entries.
	 */
	ActionListItem[] mFolderActions = {
			new ActionListItem(R.string.download, R.drawable.ic_action_download), 
			new ActionListItem(R.string.delete, R.drawable.ic_action_remove),
			new ActionListItem(R.string.move, R.drawable.ic_action_cut),
			new ActionListItem(R.string.copy, R.drawable.ic_action_copy),
			new ActionListItem(R.string.upload_folder, R.drawable.ic_action_upload),
			new ActionListItem(R.string.upload_file, R.drawable.ic_action_upload),
			new ActionListItem(R.string.create_folder, R.drawable.ic_action_new),
			new ActionListItem(R.string.SortBy, R.drawable.ic_action_sort_by_size)
			};

	/**
	 * Passes the encoded server data and the bucket name as the two generic extras that init reads
	 * back.
	 */
	public static void showContainer(BaseForm caller, S3ServerData sdata,
			Bucket container) throws IOException {
		caller.showForm(RemoteFilesBorwser.class, REQ_ANY_FORM, sdata.toDataString(),
				container.getName(), null);
	}

	/**
	 * Lists the bucket root with no prefix and no marker, and the result becomes the first entry
	 * on the stack.
	 */
	protected void doInitialLoad() {
		new ListBucketTask(null).getListByPrefix(null, null).execute();
	}
	
	/**
	 * Must run before doInitialLoad, because the listing task reads mBucketName and the connection
	 * data set here.
	 */
	protected void init() throws IOException {
		mSwiftSrvData = S3ServerData.getFromDataString(getIntent()
				.getStringExtra("GENERIC_DATA_TAG"));
		mBucketName = getIntent().getStringExtra("GENERIC_DATA_TAG2");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getContentID supplies the list layout, which subclasses may replace.
		addInContainer(getContentID());

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNext();
			}
		});
		findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With one page or none left, the form finishes with RESULT_OK. Otherwise the top
				// page is dropped and the one beneath it is redrawn from memory, without a new
				// request.
				if (mFolders.isEmpty() || mFolders.size() == 1)
					RemoteFilesBorwser.this.doFinish(RESULT_OK,
							null);
				else {
					mFolders.remove(mFolders.size() - 1);
					displayFolder();
				}
			}
		});
		// The logo button is optional in the layout, so it is wired only when present.
		if (findViewById(R.id.btnLogo) != null)
			findViewById(R.id.btnLogo).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							RemoteFilesBorwser.this.finish();
						}
					});
		showMenuButton();

		// Both steps share one handler, so if decoding the intent data fails, an error is shown
		// and no listing is requested.
		try {
			init();
			doInitialLoad();
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	/**
	 * Rebuilds the list view from items and clears the selection, because the old row no longer
	 * belongs to the new adapter.
	 */
	void setList(ArrayList<ListItem> items) {
		try {
			mSelectedItem = null;
			ListView listView = (ListView) findViewById(R.id.listView);
			listView.setAdapter(new BaseListAdapter(this, items));
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			String curFolderName = getCurFolderName();
			if (curFolderName == null)
				curFolderName = "";

			// For example, bucket "photos" with prefix "trips/" gives the title "{photos}
			// /trips/", and the root gives "{photos} /".
			setPageTitle("{" + mBucketName + "} /" + curFolderName);
			for (int i = 0; i < items.size(); i++) {
				items.get(i).mSecondTxt = getSecondLineText(items.get(i));
			}
			if (items.isEmpty())
				Toast.makeText(this, "Empty", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			showError(R.string.ReadLocalDirErr, e);
		}
	}

	public void onError(int requestCode, String errorMessage, Exception e,
			Object context) {
		showErrorEx(e);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
		// The row's object decides the outcome: a prefix opens that folder, and a file opens its
		// action menu.
		ListItem item = (ListItem) listView.getItemAtPosition(pos);
		view.setSelected(true);
		mSelectedItem = item;

		if (item.mObject instanceof String)
			onFolderClicked((String) item.mObject);
		else if (item.mObject instanceof S3ObjectSummary)
			onFileClicked(view, (S3ObjectSummary) item.mObject);
	}
	
	/**
	 * viewAfter is true only on the View and Play path, and the target file is named after the
	 * key's short name inside selectedFolder.
	 */
	void startDownload(final String objctName, final File selectedFolder, final boolean viewAfter) {
		try {
			final String localFileName = S3Utils.getObjectShortName(objctName);
			// A key ending in "/" is a folder. Its contents are fetched into the matching local
			// directory, an existing one only after the user confirms.
			if(objctName.endsWith("/")){
				final File folderToCreate= new File(selectedFolder, localFileName);
				if(folderToCreate.exists()) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							RemoteFilesBorwser.this);
					ad.setTitle(getString(R.string.app_name));
					ad.setMessage(localFileName
							+ "  exists. Are you sure you want to overwrite?");
					ad.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
									// The folder key is passed with the folder itself as the local
									// target, and viewAfter is dropped for folders.
									startFileDownload(objctName, folderToCreate, false);
									d.dismiss();
								}
							});
					ad.setNegativeButton("Cancle",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int id) {
									d.dismiss();
								}
							});
					ad.create().show();
				}else{
					if(!folderToCreate.mkdirs())
						showError(getString(R.string.FailedToCreate));
					else
						startFileDownload(objctName, folderToCreate, false);
				}
				return;
			}
			// When the file is to be viewed and no installed app handles it, the user may download
			// it only.
			if (viewAfter && !FilesListUtils.hasAppFor(RemoteFilesBorwser.this, localFileName)) {
				AlertDialog.Builder ad = new AlertDialog.Builder(
						RemoteFilesBorwser.this);
				ad.setTitle(getString(R.string.app_name));
				ad.setMessage("There is no app to open " + localFileName);
				ad.setPositiveButton("Download Only",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {
								// Calling startDownload again with viewAfter false means the
								// overwrite check below still runs for this download.
								startDownload(objctName, selectedFolder, false);
							}
						});
				ad.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {
								d.dismiss();
							}
						});
				ad.create().show();

				return;
			}
			final File localFile = new File(selectedFolder, localFileName);
			if(localFile.exists()){
				AlertDialog.Builder ad = new AlertDialog.Builder(RemoteFilesBorwser.this);
				ad.setTitle(getString(R.string.app_name));
				ad.setMessage(localFile.getName() + "  exists. Are you sure you want to overwrite?");
				ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d , int id) {
						startFileDownload(objctName, localFile, viewAfter);
						d.dismiss();
					}
				});
				ad.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d , int id) {
						d.dismiss();
					}
				});
				ad.create().show();
			}
			else
				startFileDownload(objctName, localFile, viewAfter);

		} catch (Exception e) {
			showError(R.string.FailedToStartTask, e);
		}
	}

	/**
	 * Rows holding neither a prefix nor a file summary return false, so the long click is not
	 * consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int pos,
			long id) {
		ListItem item = (ListItem) listView.getItemAtPosition(pos);
		view.setSelected(true);
		mSelectedItem = item;

		if (item.mObject instanceof String)
			onFolderLongClicked(view, (String) item.mObject);
		else if (item.mObject instanceof S3ObjectSummary)
			onFileLongClicked(view, (S3ObjectSummary) item.mObject);
		else
			return false;
		return true;
	}
	
	/**
	 * The starting directory is the server's default folder if set, otherwise the public Downloads
	 * directory. The action id goes out in ACTION_TAG and comes back so onLocalFolderSelected
	 * knows what was asked.
	 */
	void selectLocalFolder(int action) {
		File currentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Intent i = new Intent(this, SelectFolderForm.class);
		i.putExtra(ACTION_TAG, action);
		try {
			i.putExtra("GENERIC_DATA_TAG", mSwiftSrvData.toDataString());
		} catch (Exception e) {
			logErr(e);
		}
		String sdir = mSwiftSrvData.getDefFolder();
		if (sdir != null)
			i.putExtra("START_DIR_TAG", sdir);
		else if (currentFolder != null)
			i.putExtra("START_DIR_TAG", currentFolder.getAbsolutePath());

		startActivityForResult(i, REQ_SELECT_FOLDER);
	}	

	@Override
	protected void onActionSelected(ActionListItem item) {
		try {
			// Read once before the switch, and used only by the share case.
			final String name = getSelectedObjcetName();
			switch (item.getName()) {
			case R.string.AddFolder:
				selectLocalFolder(item.getName());
				break;
				
			case R.string.download:
				selectLocalFolder(item.getName());
				break;
				
			case R.string.Play:
			case R.string.View:
				// Audio and video are streamed through a presigned link. Any other file is
				// downloaded into the server's default folder and then opened.
				if(!doStream((S3ObjectSummary)mSelectedItem.mObject))
					startDownload(getSelectedObjcetName() , new File(mSwiftSrvData.getDefFolder()), true);
				break;
				
			case R.string.rename:
				doRename();
				break;
				
			case R.string.delete:
				doDelete();
				break;
				
			case R.string.upload_file:
				selectLocalFile(item.getName());
				break;
				
			case R.string.copy:
			case R.string.move:
				selectRemoteFolder(item.getName());
				break;
				
			case R.string.share:
				displayGetURLDlg(name);
				break;
				
			case R.string.SortBy:
				showForm(SortOptionsForm.class, REQ_SELECT_SORT_TYPE);
				break;
				
			case R.string.create_folder:
				doCreateFolder();
				break;
				
			case R.string.upload_folder:
				selectLocalFolder(item.getName());
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	@Override
	protected void onActivityResultEx(int requestCode, int resultCode,
			Intent data) {
		// Every child form reports through this method, so a non-OK result from any of them is
		// ignored.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Relies on mSelectedItem still holding the row chosen before the dialog opened, since the
		// new name applies to that key.
		case REQ_CUST_RENAME_DLG:
			try {
				String newName = data.getStringExtra("GENERIC_DATA_TAG");
				new RenameFileTask(mBucketName, getSelectedObjcetName(), newName).execute();
			} catch (Exception e) {
				showError(R.string.FailedToDoRename, e);
			}
			break;
			
		case REQ_CUST_NEW_DIR_DLG:
			try {
				String dirname = data.getStringExtra("GENERIC_DATA_TAG");
				new CreateFolderTask(dirname).execute();
			} catch (Exception e) {
				showError(R.string.FailedToCreate, e);
			}
			break;
			
		case REQ_CONFRM_DEL_DLG:
			// Files are deleted at once by a task, while folders are queued for the batch service.
			try {
				if (!isFolderSelected())
					new DeleteFileTask(getSelectedObjcetName()).execute();
				else
					deleteSelectedFolder(getString(R.string.delete));
			} catch (Exception e) {
				showError(R.string.FailedToDelete, e);
			}
			break;
			
		case REQ_SELECT_FILE:
			if (data == null)
				break;
			onLocalFileSelected(data.getIntExtra(ACTION_TAG, -1),
					data.getStringExtra("SELECTED_FILE_TAG"));
			break;
			
		case REQ_SELECT_FOLDER:
			if (data == null)
				break;
			onLocalFolderSelected(data.getIntExtra(ACTION_TAG, -1),
					data.getStringExtra("SELECTED_FOLDER_TAG"));
			break;
			
		case REQ_SELECT_REMOTE_FOLDER:
			if (data == null)
				break;
			int action = data.getIntExtra(ACTION_TAG, -1);
			String folder = data.getStringExtra("SELECTED_FOLDER_TAG");
			// The picker returns no folder at the bucket root.
			if (folder == null)
				folder = "";
			String bucket = data.getStringExtra("GENERIC_DATA_TAG3");
			onRemoteFolderSelected(action, bucket, folder);
			break;
			
		case REQ_SELECT_SORT_TYPE:
			// Only the rows already shown are reordered, and no new listing is requested.
			mSortType = SortOptionsForm.getSelectedSort(data);
			resetList();
			break;
		}
	}

	/**
	 * Packs the download into an intent for NetTaskService, so the transfer runs in the service
	 * and not in this form. The size comes from the current selection and is -1 when a folder is
	 * selected.
	 */
	void startFileDownload(String objectName, File localFile,
			boolean viewAfter) {
		try {
			String data = mSwiftSrvData.toDataString();
			S3DownloadTask downTask = new S3DownloadTask(data, mBucketName,
					objectName, localFile.getAbsolutePath(),
					getSelectedObjectSize(objectName), viewAfter);
			Intent intent = new Intent(this, NetTaskService.class);
			downTask.setToInitent(intent);
			startService(intent);

		} catch (Exception e) {
			showError(R.string.FailedToStartTask, e);
		}
	}
	
	void onRemoteFolderSelected(int action, String bucket , String selectedFolderName) {
		switch (action) {
		case R.string.copy:
			doRemoteCopy(bucket, selectedFolderName);
			break;
			
		case R.string.move:
			doRemoteMove(bucket ,selectedFolderName);
			break;
			
		default:
			break;
		}
	}
	
	void onLocalFolderSelected(int action, String localFolderName) {
		switch (action) {
		case R.string.AddFolder:
			if (SyncFileDB.hasSync(new File(localFolderName))) {
				showError("Folder is already under sync");
				return;
			}
			
			break;
			
		case R.string.download:
			// The selected key, file or folder, is fetched into the local folder the picker
			// returned.
			startDownload(getSelectedObjcetName() , new File(localFolderName), false);
			break;
			
		case R.string.upload_folder:
			// A null folder means the bucket root, which is passed as "", as for file uploads.
			String s3Folder = getCurFolderName();
			if (s3Folder == null)
				s3Folder = "";
			try {
				S3UploadTask upLoadTask = new S3UploadTask(
						mSwiftSrvData.toDataString(), mBucketName, s3Folder,
						localFolderName);
				Intent intent = new Intent(this, NetTaskService.class);
				upLoadTask.setToInitent(intent);
				startService(intent);
				Toast.makeText(this,
						"Starting upload for " + localFolderName,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				showErrorEx(e);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * BucketsForm gets the current bucket and the action's label. It returns the chosen bucket in
	 * GENERIC_DATA_TAG3 and the folder in SELECTED_FOLDER_TAG.
	 */
	void selectRemoteFolder(int action) {
		try {
			Intent i = new Intent(this, BucketsForm.class);
			i.putExtra(ACTION_TAG, action);
			i.putExtra("GENERIC_DATA_TAG", mSwiftSrvData.toDataString());
			i.putExtra("GENERIC_DATA_TAG2", mBucketName);
			i.putExtra("GENERIC_DATA_TAG4", getString(action));
			this.startActivityForResult(i, REQ_SELECT_REMOTE_FOLDER);
		} catch (Exception e) {
			showErrorEx(e);
		}
	}
	
	/**
	 * Copies one object into targetName, which acts as the destination folder prefix, and the
	 * object keeps its short name there.
	 */
	void doRemoteFileCopy(String destinationBucket, String targetName) {
		try {
			new CopyFileTask(mBucketName, destinationBucket, getSelectedObjcetName(), targetName, false).execute();
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	/**
	 * Chooses between the queued folder copy and the direct file copy, based on what is selected.
	 */
	void doRemoteCopy(String destinationBucket, String targetName) {
		try {
			if(!isFolderSelected())
				doRemoteFileCopy(destinationBucket , targetName);
			else
				doRemoteCopyFolder(destinationBucket , targetName);
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	/**
	 * A folder move is queued as copy entries followed by a delete entry, while a file move is
	 * copied and then deleted at once.
	 */
	void doRemoteMove(String destinationBucket, String targetName) {
		try {
			if(isFolderSelected())
				doRemoteMoveFolder(destinationBucket , targetName);
			else
				doRemoteFileMove(destinationBucket , targetName);
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	/**
	 * The last argument false marks a copy, so CopyFolderTask records no delete entry.
	 */
	void doRemoteCopyFolder(String destinationBucket , String targetName) {
		try {
			new CopyFolderTask(getSelectedObjcetName() , destinationBucket , targetName, false).execute();
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	/**
	 * The last argument true makes CopyFolderTask also queue deletion of the source folder after
	 * its copy entries.
	 */
	void doRemoteMoveFolder(String destinationBucket , String targetName) {
		try {
			new CopyFolderTask(getSelectedObjcetName() , destinationBucket , targetName, true).execute();
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	/**
	 * Copies the selected file and deletes the source only after the copy call succeeds.
	 */
	void doRemoteFileMove(String destinationBucket , String targetName) {
		try {
			new CopyFileTask(mBucketName, destinationBucket , getSelectedObjcetName() , targetName, true).execute();
		} catch (Exception e) {
			showError(R.string.FailedToMove, e);
		}
	}
	
	@Override
	protected void showQuickAction(View view) {
		// Actions that need no selection, offered when nothing is selected.
		ActionListItem[] objectActions = {
				new ActionListItem(R.string.SortBy,
						R.drawable.ic_action_sort_by_size),
				new ActionListItem(R.string.upload_file,
						R.drawable.ic_action_upload),
				new ActionListItem(R.string.upload_folder,
						R.drawable.ic_action_upload),
				new ActionListItem(R.string.create_folder,
						R.drawable.ic_action_new) };
		
		if (mSelectedItem == null) {
			showActionDialog(view, objectActions);
			return;
		}
		
		if (mSelectedItem.mObject instanceof String) 
			showActionDialog(view, mFolderActions);
		else if (mSelectedItem.mObject instanceof S3ObjectSummary) {
			final String name = S3Utils
					.getObjectShortName(((S3ObjectSummary) mSelectedItem.mObject)
							.getKey());
			// Media files get the menu with Play, and other files get the one with View.
			if(isAudio(name) || isVideo(name))
				showActionDialog(view, mMediaFileActions);
			else
				showActionDialog(view, mFileActions);
		}
	}
	
	/**
	 * Matches the name's suffix without regard to case, so "Song.Mp3" is audio. The check is on
	 * the suffix alone, so a dot before it is not required.
	 */
	boolean isAudio(String name) {
		try {
			if(name.toUpperCase().endsWith("MP3"))
				return true;
		} catch (Exception e) {
			
		}
		return false;
	}

	/**
	 * Treats names ending in MP4 or AVI, in any case, as video.
	 */
	boolean isVideo(String name) {
		try {
			if(name.toUpperCase().endsWith("MP4"))
				return true;
			if(name.toUpperCase().endsWith("AVI"))
				return true;
		} catch (Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Works like selectLocalFolder but opens the file picker, and the result arrives as
	 * REQ_SELECT_FILE.
	 */
	void selectLocalFile(int action) {
		File currentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Intent i = new Intent(this, SelecFileForm.class);
		i.putExtra(ACTION_TAG, action);
		try {
			i.putExtra("GENERIC_DATA_TAG", mSwiftSrvData.toDataString());
		} catch (Exception e) {
			logErr(e);
		}
		String sdir = mSwiftSrvData.getDefFolder();
		if (sdir != null)
			i.putExtra("START_DIR_TAG", sdir);
		else if (currentFolder != null)
			i.putExtra("START_DIR_TAG", currentFolder.getAbsolutePath());

		startActivityForResult(i, REQ_SELECT_FILE);
	}
	
	void onLocalFileSelected(int action , String localFileName)
	{
		// Only the upload action is handled, and the file goes into the folder currently shown.
		if (action == R.string.upload_file) {
			try {
				String s3dir = getCurFolderName();
				if (s3dir == null) {
					s3dir = "";
				}
				S3UploadTask upLoadTask = new S3UploadTask(
						mSwiftSrvData.toDataString(), mBucketName, s3dir,
						localFileName);
				Intent intent = new Intent(this, NetTaskService.class);
				upLoadTask.setToInitent(intent);
				startService(intent);
				Toast.makeText(this,
						"Starting upload for " + localFileName,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				showError(R.string.FailedToStartTask, e);
			}
		}
	}
	
	/**
	 * Pushes a fetched page and draws it, so every successful listing becomes the new top of the
	 * stack.
	 */
	public void addAndDisplayFolder(ObjectListing list) {
		mFolders.add(list);
		displayFolder();
	}

	/**
	 * Builds rows from the top page: folders first from the common prefixes, then files in listing
	 * order.
	 */
	public void displayFolder() {
		ObjectListing current = getCurrent();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		List<String> folders = current.getCommonPrefixes();
		for (int i = 0; i < folders.size(); i++) {
			final ListItem item = new ListItem(
					S3Utils.getObjectShortName(folders.get(i)),
					R.drawable.ic_list_folder_ex);
			item.mObject = folders.get(i);
			items.add(item);
		}
		List<S3ObjectSummary> objects = current.getObjectSummaries();
		for (int i = 0; i < objects.size(); i++) {
			// Skips the folder's own placeholder object, whose key equals the prefix, so "docs/"
			// is not listed inside itself.
			if (!objects.get(i).getKey().equals(current.getPrefix())) {
				String shortName = S3Utils.getObjectShortName(objects.get(i)
						.getKey());
				ListItem item = new ListItem(shortName, R.drawable.file);
				item.mObject = objects.get(i);
				items.add(item);
			}
		}
		// Next is shown only when the listing reports a next marker, meaning more keys remain
		// after this page.
		if (current.getNextMarker() != null)
			findViewById(R.id.next).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.next).setVisibility(View.GONE);
		// Prev is shown only for a page fetched with a marker, so it is hidden on the first page
		// of a folder.
		if (current.getMarker() != null)
			findViewById(R.id.prev).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.prev).setVisibility(View.GONE);
		setList(items);
	}

	/**
	 * Called when user select remote folder
	 * 
	 * @param folderName
	 */
	void onFolderClicked(String folderName) {
		// Lists the folder from its first page, since the task's marker is null, and the result is
		// pushed on the stack.
		new ListBucketTask(null).getListByFolderName(folderName).execute();
	}

	/**
	 * Called in response to user select remote object
	 * 
	 * @param object
	 */
	void onFileClicked(View view, S3ObjectSummary object) {
		final String name = S3Utils.getObjectShortName(object.getKey());
		if(isAudio(name) || isVideo(name))
			showActionDialog(view, mMediaFileActions);
		else
			showActionDialog(view, mFileActions);
	}

	void onFolderLongClicked(View view, String folderName) {
		showActionDialog(view, mFolderActions);
	}

	void onFileLongClicked(View view, S3ObjectSummary object) {
		final String name = S3Utils.getObjectShortName(object.getKey());
		if(isAudio(name) || isVideo(name))
			showActionDialog(view, mMediaFileActions);
		else
			showActionDialog(view, mFileActions);
	}

	/**
	 * Matches the prev button, but leaving the form reports RESULT_CANCELED instead of RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		if (mFolders.isEmpty() || mFolders.size() == 1)
			RemoteFilesBorwser.this.doFinish(RESULT_CANCELED, null);
		else {
			mFolders.remove(mFolders.size() - 1);
			displayFolder();
		}
		return;
	}

	/**
	 * Returns null before the first listing arrives.
	 */
	ObjectListing getCurrent() {
		if (mFolders.isEmpty())
			return null;
		return mFolders.get(mFolders.size() - 1);
	}

	/**
	 * Both an empty and a missing prefix return null, which means the bucket root. Callers map
	 * null to "" for the title and uploads.
	 */
	String getCurFolderName() {
		ObjectListing current = getCurrent();
		String curPrefix = null;
		if (current == null)
			curPrefix = null;
		else
			curPrefix = current.getPrefix();
		if (curPrefix == null || curPrefix.length() == 0)
			curPrefix = null;
		return curPrefix;
	}

	/**
	 * Ignores its argument and reads the size of the current selection.
	 */
	long getSelectedObjectSize(String objectName) {
		if (mSelectedItem.mObject instanceof S3ObjectSummary)
			return ((S3ObjectSummary) mSelectedItem.mObject).getSize();
		return -1;
	}

	/**
	 * A folder row gives its full prefix and a file row gives its full key, not the short display
	 * name.
	 */
	String getSelectedObjcetName() {
		if (mSelectedItem == null)
			return null;
		if (mSelectedItem.mObject instanceof String)
			return mSelectedItem.mObject.toString();
		if (mSelectedItem.mObject instanceof S3ObjectSummary)
			return ((S3ObjectSummary) mSelectedItem.mObject).getKey();

		return null;
	}

	boolean isFolderSelected() {
		if (mSelectedItem == null)
			return false;
		if (mSelectedItem.mObject instanceof String)
			return true;
		return false;
	}

	/**
	 * Folder deletion is queued as a DEL_OPERATION and processed by the batch service. If
	 * recording the operation fails, no service is started.
	 */
	void deleteSelectedFolder(String title) {
		// The entry holds the server id, bucket and folder prefix, and title labels the batch
		// operation.
		if (!SwiftDBHelper.addOperation(this, SwiftDBHelper.DEL_OPERATION,
				mSwiftSrvData.getID(), mBucketName,
				getSelectedObjcetName() , null, null,
				title)) {
			showError("Failed to start the operation");
			return;
		}
		try {
			S3DBBaseTask alltask = new S3DBBaseTask(mSwiftSrvData.toDataString());
			Intent intent = new Intent(this, NetTaskService.class);
			alltask.setToInitent(intent);
			startService(intent);
			Toast.makeText(RemoteFilesBorwser.this, "Starting batch processing",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			showErrorEx(e);
		}
	}
	
	
	/**
	 * Checks the suffix of the full key. It returns true once a link task has started, and false
	 * tells the caller to fall back to downloading.
	 */
	boolean doStream(S3ObjectSummary object) {
		try {
			boolean res = false;
			if(isAudio(object.getKey())) {
				new GeneratePalyerLinkTask(mBucketName, object.getKey(), S3Utils.getObjectShortName(object.getKey()), false).execute();
				res = true;
			}
			else if(isVideo(object.getKey())) {
				new GeneratePalyerLinkTask(mBucketName, object.getKey(), S3Utils.getObjectShortName(object.getKey()), true).execute();
				res = true;
			}
			else 
				res = false;
			return res;
		} catch (Exception e) {
			showErrorEx(e);
		}
		return false;
	}
	
	/**
	 * Sorts only the rows already in the adapter, and setList then recomputes each second line for
	 * the new sort type.
	 */
	void resetList() {
		try {
			ListView lv = (ListView) findViewById(R.id.listView);
			BaseListAdapter la = (BaseListAdapter) lv.getAdapter();
			ArrayList<ListItem> items = new ArrayList<ListItem>();
			for (int i = 0; i < la.getCount(); i++)
				items.add((ListItem) la.getItem(i));
	
			Collections.sort(items, new S3ObjectComparator(mSortType));
			setList(items);
		} catch (Exception e) {
			showError(R.string.ReadLocalDirErr, e);
		}
	}
	
	/**
	 * Shows the date when sorting by date and the size otherwise, with folders blank in the
	 * default case. Any exception from the helpers gives an empty line.
	 */
	String getSecondLineText(ListItem i) {
		try {
			switch (mSortType) {
			case SORT_BY_DATE:
				return new Date(S3ObjectComparator.getObjectDate(i)).toString();
			case SORT_BY_SIZE:
				return FilesListUtils.humanReadableByteCount(S3ObjectComparator
						.getObjectSize(i));
			default:
				if (S3ObjectComparator.isFolder(i))
					return "";
				return FilesListUtils.humanReadableByteCount(S3ObjectComparator
						.getObjectSize(i));
			}
		} catch (Exception e) {
			return "";
		}
	}

	public void onTaskFinished(String taskname, TaskResult<?> result) {
		
	}
	
	/**
	 * Pops the top listing before requesting again, so the listing that comes back replaces it on
	 * mFolders instead of being stacked on top. The request uses the popped entry's prefix and its
	 * own marker, so the same page comes back.
	 */
	void reloadCurrent() {
		String marker = null;
		ObjectListing current = getCurrent();
		String prefix = null;
		if (current != null) {
			prefix = current.getPrefix();
			marker = current.getMarker();
		}

		// With an empty stack, nothing is popped and the request lists the bucket root.
		if (mFolders.size() > 0)
			mFolders.remove(mFolders.size() - 1);
		new ListBucketTask(marker).getListByPrefix(prefix, marker).execute();
	}

	/**
	 * Asks for an expiry in days, hours and minutes and turns it into milliseconds for
	 * GenerateLinkTask.
	 */
	public void displayGetURLDlg(final String name) {
		LayoutInflater li = getLayoutInflater();
		final View dialogView = li.inflate(R.layout.get_url_dlg, null);
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		final EditText daysFld = (EditText) dialogView
				.findViewById(R.id.share_exp_days_fld);
		final EditText hoursFld = (EditText) dialogView
				.findViewById(R.id.share_exp_hours_fld);
		final EditText minsFld = (EditText) dialogView
				.findViewById(R.id.share_exp_min_fld);

		AlertDialog dialog = d
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String d = daysFld.getText().toString();
						String h = hoursFld.getText().toString();
						String m = minsFld.getText().toString();
						// Empty fields count as zero, and if all are empty the total stays 0, so
						// GenerateLinkTask sets no expiration on the request.
						if (d.length() == 0)
							d = "0";
						if (h.length() == 0)
							h = "0";
						if (m.length() == 0)
							m = "0";
						long exp = 0;
						try {
							// Each value is multiplied by a long constant, so the product is
							// computed in long. For example, 1 day, 2 hours and 0 minutes gives
							// 86400000 + 7200000 = 93600000 ms.
							exp += Integer.parseInt(d) * 86400000L;
							exp += Integer.parseInt(h) * 3600000L;
							exp += Integer.parseInt(m)
									* 60000L;
						} catch (NumberFormatException e) {
							// Non-numeric input shows the error and no link is requested.
							showErrorEx(e);
							return;
						}

						new GenerateLinkTask(mBucketName, name, exp).execute();
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						}).create();

		dialog.setTitle("Get File URL");
		dialog.setView(dialogView);
		dialog.show();
	}
	
	void doRename() {
		Intent i = new Intent(this, GetNameDialogActivity.class);
		// The same prompt, followed by the current key, is sent in both extras.
		i.putExtra("GENERIC_DATA_TAG", getString(R.string.ProvideNewName)
				+ getSelectedObjcetName());
		i.putExtra("GENERIC_DATA_TAG2", getString(R.string.ProvideNewName)
				+ getSelectedObjcetName());
		startActivityForResult(i, REQ_CUST_RENAME_DLG);
	}
	
	void doDelete() {
		Intent i = new Intent(this, ConfirmDlgActivity.class);
		// The confirmation text ends with the full key being deleted.
		i.putExtra("GENERIC_DATA_TAG", getString(R.string.ConfirmDelete)
				+ getSelectedObjcetName());
		startActivityForResult(i, REQ_CONFRM_DEL_DLG);
	}
	
	void doCreateFolder() {
		Intent i = new Intent(this, GetNameDialogActivity.class);
		i.putExtra("GENERIC_DATA_TAG", getString(R.string.NewFolderName));
		i.putExtra("GENERIC_DATA_TAG2",
				getString(R.string.ProvideNewFolderName));
		startActivityForResult(i, REQ_CUST_NEW_DIR_DLG);
	}

	void askForKey() {
		Intent i = new Intent(this, GetNameDialogActivity.class);
		i.putExtra("GENERIC_DATA_TAG", getString(R.string.ask_for_key));
		startActivityForResult(i, REQ_CUST_GETKEY_DLG);
	}
	
	/**
	 * Requests the page after the top one, using the same prefix with its next marker. The new
	 * page is pushed, so prev or back returns to this page.
	 */
	void loadNext() {
		String marker = null;
		ObjectListing current = getCurrent();
		String prefix = null;
		if (current != null) {
			prefix = current.getPrefix();
			marker = current.getNextMarker();
		}		
		new ListBucketTask(marker).getListByPrefix(prefix, marker).execute();
	}
	
	protected int getContentID() {
		return R.layout.base_list_view;
	}
	
	/**
	 * Deletes a single key, then reloads the page shown so the row disappears.
	 */
	class DeleteFileTask extends BaseS3Task<String> {
		String mObjectName;

		public DeleteFileTask(String objectName) {
			super(RemoteFilesBorwser.this);
			mObjectName = objectName;
		}

		@Override
		protected TaskResult<String> doInBackground(String... params) {
			try {
				mCurClient.deleteObject(mBucketName, mObjectName);
			} catch (Exception e) {
				return new TaskResult<String>(e);
			}
			return new TaskResult<String>("");
		}

		@Override
		protected void onTaskOK(TaskResult<String> result) {
			reloadCurrent();
		}
	}

	class RenameFileTask extends BaseS3Task<String> {
		String mBucket;
		String mSrc;
		String mNewName;

		public RenameFileTask(String bucket, String src, String newName) {
			super(RemoteFilesBorwser.this);
			mBucket = bucket;
			mSrc = src;
			mNewName = newName;
		}

		@Override
		protected TaskResult<String> doInBackground(String... params) {
			try {
				// The new key keeps the source's parent. For example, source "docs/a.txt" renamed
				// to "b.txt" gives "docs/b.txt", and "a.txt" at the bucket root gives "b.txt".
				String parent = S3Utils.getObjectParent(mSrc);
				String name = parent.length() == 0 ? mNewName : parent + "/" + mNewName;
				mCurClient.copyObject(mBucket, mSrc, mBucket, name);
			} catch (Exception e) {
				return new TaskResult<String>(e);
			}
			// Reached only after the copy succeeded, so the source is never removed before the new
			// key exists.
			mCurClient.deleteObject(mBucket, mSrc);
			return new TaskResult<String>("");
		}

		@Override
		protected void onTaskOK(TaskResult<String> result) {
			reloadCurrent();
		}
	}

	/**
	 * Creates a folder under the current prefix. For example, name "new" with prefix "docs/" gives
	 * "docs/new/", and at the root with a null prefix it gives "new/".
	 */
	class CreateFolderTask extends BaseS3Task<PutObjectResult> {
		String mFolderName;

		public CreateFolderTask(String fname) {
			super(RemoteFilesBorwser.this);
			mFolderName = fname;
		}

		@Override
		protected TaskResult<PutObjectResult> doInBackground(String... params) {
			try {
				String prefix = null;
				ObjectListing current = getCurrent();
				if (current != null)
					prefix = current.getPrefix();
				mFolderName = mFolderName + "/";
				if (prefix != null)
					mFolderName = prefix + mFolderName;
				PutObjectResult res = null;
				try {

					res = S3Utils.createFolder(mCurClient, mBucketName,
							mFolderName, false);
				} catch (Exception e) {
					// A NullPointerException from createFolder is treated as success with an empty
					// result, and any other exception becomes an error result.
					if (e instanceof NullPointerException)
						res = new PutObjectResult();
					else
						throw e;
				}
				return new TaskResult<PutObjectResult>(res);
			} catch (Exception e) {
				return new TaskResult<PutObjectResult>(e);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<PutObjectResult> result) {
			reloadCurrent();
		}
	}

	/**
	 * Fetches one page of a folder listing on a background thread and pushes it on the stack when
	 * it succeeds.
	 */
	class ListBucketTask extends BaseS3Task<ObjectListing> {
		String mPrefix;
		String mMarker;

		public ListBucketTask(String marker) {
			super(RemoteFilesBorwser.this);
			mMarker = marker;
		}

		/**
		 * Changes only the prefix, so the marker given to the constructor is used.
		 */
		public ListBucketTask getListByFolderName(String folderName) {
			mPrefix = folderName;
			return this;
		}

		/**
		 * Replaces both the prefix and the constructor's marker.
		 */
		public ListBucketTask getListByPrefix(String prefix, String marker) {
			mPrefix = prefix;
			mMarker = marker;
			return this;
		}

		@Override
		protected TaskResult<ObjectListing> doInBackground(String... params) {
			try {
				ListObjectsRequest req = S3Utils.getListRequest(mBucketName,
						mPrefix);
				// A page holds at most 300 keys. With "/" as delimiter, subfolders come back as
				// common prefixes instead of their contents.
				req.setMaxKeys(300);
				req.setDelimiter("/");
				req.setMarker(mMarker);
				ObjectListing list = mCurClient.listObjects(req);
				return new TaskResult<ObjectListing>(list);
			} catch (Exception e) {
				return new TaskResult<ObjectListing>(e);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<ObjectListing> result) {
			addAndDisplayFolder(result.getResult());
		}
	}
	
	/**
	 * Instead of copying, it lists the source folder and records one queued operation per folder
	 * and object, which the batch service started in onTaskOK then processes.
	 */
	class CopyFolderTask extends BaseS3Task<ObjectListing> {
		String mPrefix;
		String mDestBucket;
		String mDestPath;
		boolean mIsMove;
	
		public CopyFolderTask(String prefix, String destBucket, String dstPath, boolean isMove) {
			super(RemoteFilesBorwser.this);
			mPrefix = prefix;
			mDestBucket = destBucket;
			mDestPath = dstPath;
			mIsMove = isMove;
		}

		@Override
		protected TaskResult<ObjectListing> doInBackground(String... params) {
			SQLiteDatabase db = null;
			try {
				ListObjectsRequest req = S3Utils.getListRequest(mBucketName,
						mPrefix);
				ObjectListing list = mCurClient.listObjects(req);
				
				// One shared label groups every entry recorded for this copy or move.
				final String opName = makeOperationCommonName();
				SwiftDBHelper dbHelper = new SwiftDBHelper(mForm);
				db = dbHelper.getWritableDatabase();
			
				
				addMkDirs(list , mDestBucket , mDestPath , db , opName);
				// The move's DEL_OPERATION entry is recorded only after every copy entry from addMkDirs
				// has been added.
				if(mIsMove)
					SwiftDBHelper.addOperation(mForm, SwiftDBHelper.DEL_OPERATION,
							mSwiftSrvData.getID(), mBucketName,
							getSelectedObjcetName(), null, null,
							getString(R.string.move));
				// The database is closed on both the success and the failure path.
				db.close();
					
				return new TaskResult<ObjectListing>(list);
			} catch (Exception e) {
				if (db != null)
					db.close();
				return new TaskResult<ObjectListing>(e);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<ObjectListing> result) {
			try {
				// Runs only after all entries are recorded, so the service starts with the whole
				// batch present.
				S3DBBaseTask alltask = new S3DBBaseTask(mSwiftSrvData.toDataString());
				Intent intent = new Intent(mForm, NetTaskService.class);
				alltask.setToInitent(intent);
				startService(intent);
				Toast.makeText(mForm, "Starting batch processing",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				mForm.showErrorEx(e);
			}
		}
		
		/**
		 * For example, a move of "photos/" from bucket "b" to "backup" in bucket "c" gives "Moving
		 * b/photos/ to c/backup".
		 */
		String makeOperationCommonName() {
			StringBuilder sb = new StringBuilder();
			if(!mIsMove)
				sb.append("Coping ");
			else
				sb.append("Moving ");
			sb.append(mBucketName).append("/").append(getSelectedObjcetName()).append(" to ").append(mDestBucket).append("/").append(mDestPath);
			return sb.toString();
		}

		/**
		 * Walks one folder listing and records queued operations instead of copying directly.
		 * MKDIR_OPERATION is recorded for each folder and COPY_OPERATION for each object. The
		 * method then recurses into every common prefix the listing reports. The destination path
		 * grows one level per call.
		 * For example, target "backup" and prefix "a/photos/" give dpath "backup/photos/", and the
		 * bucket root "" gives "photos/".
		 */
		void addMkDirs(ObjectListing ol, String targetBucket, String targetParent,
				SQLiteDatabase db, String opName) {
			List<String> prefixes = ol.getCommonPrefixes();
			String prefix = S3Utils.getObjectShortName(ol.getPrefix());
			
			// A slash is added to a non-empty target only. For example, "backup" becomes
			// "backup/", while "" stays empty so the root gets no leading slash.
			if (targetParent.length() > 0 && !targetParent.endsWith("/"))
				targetParent += "/";
			if (!prefix.endsWith("/"))
				prefix += "/";
			final String dpath = targetParent + prefix;
			// This folder entry is added before its children, so a parent's entry is always
			// recorded ahead of the entries beneath it.
			// The folder to make is recorded under its target, so it is not taken for the
			// source folder that a move queues for deletion.
			SwiftDBHelper.addOperation(db, SwiftDBHelper.MKDIR_OPERATION,
					mSwiftSrvData.getID(), targetBucket, dpath,
					targetBucket, dpath, opName);
			for (int i = 0; i < prefixes.size(); i++) {
				String nextPrefix = prefixes.get(i);
				ObjectListing next = mCurClient.listObjects(S3Utils
						.getListRequest(mBucketName , nextPrefix));
				addMkDirs(next,  targetBucket, dpath, db, opName);
			}
			List<S3ObjectSummary> sums = ol.getObjectSummaries();
			for (int i = 0; i < sums.size(); i++) {
				if (!sums.get(i).getKey().equals(ol.getPrefix()))
					SwiftDBHelper.addOperation(db,
							SwiftDBHelper.COPY_OPERATION,
							mSwiftSrvData.getID(), mBucketName,
							sums.get(i).getKey(),
							targetBucket,
							dpath
									+ S3Utils.getObjectShortName(sums.get(i)
											.getKey()), opName);
			}
			// A listing holds one page at most, so the rest of a bigger folder is walked the same
			// way; its folder entry is already recorded and is not added twice.
			if (ol.isTruncated())
				addMkDirs(mCurClient.listNextBatchOfObjects(ol), targetBucket, targetParent, db, opName);
		}
	}
	
	/**
	 * Copies one object to the destination folder plus its short name. For example, key "a/x.txt"
	 * to folder "backup/" gives "backup/x.txt", and to "" gives "x.txt".
	 */
	class CopyFileTask extends BaseS3Task<String> {
		String mDestBucket;
		String mDestFolder;
		String mSrcBucket;
		String mObjectName;
		boolean mIsMove;
	
		public CopyFileTask(String src_bucket , String destBucket, String objectName, String destFolder, boolean isMove) {
			super(RemoteFilesBorwser.this);
			mIsMove = isMove;
			mSrcBucket = src_bucket;
			mDestBucket = destBucket;
			mDestFolder = destFolder;
			mObjectName = objectName;
		}

		@Override
		protected TaskResult<String> doInBackground(String... params) {
			try {
				String srcName = S3Utils.getObjectShortName(mObjectName);
				mCurClient.copyObject(mSrcBucket, mObjectName , mDestBucket , mDestFolder + srcName);
			} catch (Exception e) {
				return new TaskResult<String>(e);
			}
			if(mIsMove)
				mCurClient.deleteObject(mSrcBucket, mObjectName);
			return new TaskResult<String>("");
		}

		@Override
		protected void onTaskOK(TaskResult<String> result) {
			// Only a move changes the folder shown, so a copy leaves the list as it is.
			if(mIsMove)
				reloadCurrent();
		}
	}

	/**
	 * Has its own mBucketName field, which hides the form's field inside this class and its
	 * subclass.
	 */
	class GenerateLinkTask extends BaseS3Task<String> {
		String mFileName;
		String mBucketName;
		long mExpInMS;
	
		public GenerateLinkTask(String bucket , String fileNmae, long expiration) {
			super(RemoteFilesBorwser.this);
			mBucketName = bucket;
			mFileName = fileNmae;
			mExpInMS = expiration;
		}

		@Override
		protected TaskResult<String> doInBackground(String... params) {
			try {
				GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(
						mBucketName, mFileName);
				// A zero or negative expiry leaves the expiration unset on the request.
				if (mExpInMS > 0)
					req.setExpiration(new Date(System.currentTimeMillis()
							+ mExpInMS));
				URL ru = mCurClient.generatePresignedUrl(req);
				return new TaskResult<String>(ru.toString());
			} catch (Exception e) {
				return new TaskResult<String>(e);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<String> result) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The subject is "bucket/key", and the presigned URL is the message text.
				intent.putExtra(Intent.EXTRA_SUBJECT, mBucketName + "/" + mFileName);
				intent.putExtra(Intent.EXTRA_TEXT, result.getResult());
				startActivity(Intent.createChooser(intent,
						getString(R.string.share)));
			} catch (Exception e) {
				mForm.showErrorEx(e);
			}
		}
	}

	/**
	 * Creates a link valid for 600000 ms, which is ten minutes. It then opens the audio or video
	 * player with the URL and the display name, in place of the share chooser.
	 */
	class GeneratePalyerLinkTask extends GenerateLinkTask {
		String mName;
		boolean mIsVideo;
		
		public GeneratePalyerLinkTask(String bucket, String fileNmae, String displayName, boolean isVideo) {
			super(bucket, fileNmae, 600000L);
			mName = displayName;
			mIsVideo = isVideo;
		}

		@Override
		protected void onTaskOK(TaskResult<String> result) {
			try {
				Intent intent = null;
				if (!mIsVideo)
					intent = new Intent(RemoteFilesBorwser.this, MP3PlayerForm.class);
				else
					intent = new Intent(RemoteFilesBorwser.this, VideoPlayerForm.class);
				intent.putExtra("GENERIC_DATA_TAG", result.getResult());
				intent.putExtra("GENERIC_DATA_TAG2", mName);
				startActivityForResult(intent, REQ_ANY_FORM);
			} catch (Exception e) {
				mForm.showErrorEx(e);
			}
		}
	}
}
