/*
 * Lists the buckets of the current S3 client and lets the user open, create, delete or re-sort
 * them. On create, init rebuilds the server data from the launching intent's GENERIC_DATA_TAG,
 * then GetBucketsTask fetches the list in the background and onDisplayBuckets sorts it and hands
 * rows to setList. Create and delete go through dialog activities whose results arrive in
 * onActivityResultEx, which starts CreateBucketsTask or DeleteBucketsTask; each of those lists the
 * buckets again after the change, so the view is redrawn from fresh data. Taps and long taps store
 * the row in mSelectedItem, which the action menu and the delete confirmation later read.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.services.s3.model.Bucket;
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
import com.pelmedex.tools.S3BucketsComparator;
import com.pelmedex.tools.SortCriteriaEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BucketsForm extends BaseForm implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener
{
	/**
	 * Static, so the chosen sort order is shared by every instance of this form and outlives any
	 * one of them; it is replaced only when the sort picker returns RESULT_OK.
	 */
	static SortCriteriaEnum mSortType=SortCriteriaEnum.SORT_BY_NAME;
	/**
	 * Row last tapped or long-tapped; setList resets it to null whenever it installs a new
	 * adapter, so after any reload an action needing a selection requires a fresh tap.
	 */
	protected ListItem mSelectedItem;
	/**
	 * Server data parsed in init and serialized again when starting the folder picker or resuming
	 * queued operations.
	 */
	protected S3ServerData mSwiftSrvData;

	
	/**
	 * Per-bucket actions, shown on a long tap and appended to the quick-action menu only while a
	 * row is selected.
	 */
	ActionListItem mContainerActions[] = new ActionListItem[] {
			new ActionListItem(R.string.create_bucket, R.drawable.ic_action_new),
			new ActionListItem(R.string.delete, R.drawable.ic_action_remove),
			new ActionListItem(R.string.View, R.drawable.ic_action_view_as_grid) };
	
	
	/**
	 * Starts the background listing; its result reaches onDisplayBuckets through
	 * GetBucketsTask.onTaskOK.
	 */
	protected void doInitialLoad()
	{
		GetBucketsTask task=new GetBucketsTask();
		task.execute(new String[0]);
	}
	
	
	/**
	 * Must run before doInitialLoad and before any action that serializes mSwiftSrvData.
	 */
	protected void init() throws IOException
	{
		String dataString=this.getIntent().getStringExtra("GENERIC_DATA_TAG");
		this.mSwiftSrvData=S3ServerData.getFromDataString(dataString);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    addInContainer(getContentID());
	    // The logo button is optional in the layout; when present it closes this form.
	    if(findViewById(R.id.btnLogo)!=null)
	    	findViewById(R.id.btnLogo).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v) 
				{
					BucketsForm.this.finish();
				}
			});
	    
	    this.showMenuButton();
	    // init and the first load share one catch, so an unreadable data string skips the listing
	    // and shows the error instead.
	    try
	    {
	    	init();
	    	doInitialLoad();
	    }
	    catch(Exception ex)
	    {
	    	showErrorEx(ex);
	    }
	}
	
	
	/**
	 * A new adapter makes any earlier selection meaningless, hence mSelectedItem is cleared first;
	 * failures are reported with the read-error message.
	 */
	void setList(ArrayList<ListItem> data)
	{
		try
		{
			mSelectedItem=null;
			ListView lView=(ListView)findViewById(R.id.listView);
			lView.setAdapter(new BaseListAdapter(this, data));
			lView.setOnItemClickListener(this);   
			lView.setOnItemLongClickListener(this);   
			setPageTitle(getString(R.string.Buckets));
		}
		catch(Exception ex)
		{
			showError(R.string.ReadLocalDirErr, ex);
		}
	}
	
	
	/**
	 * Sorts the passed list in place by mSortType, then builds one row per bucket with the name on
	 * the first line and date plus owner on the second. Each row keeps its Bucket in mObject so
	 * clicks and re-sorting can recover it.
	 */
	public void onDisplayBuckets(List<Bucket> bucketsList)
	{
		Collections.sort(bucketsList, new S3BucketsComparator(mSortType));
		ArrayList<ListItem> data=new ArrayList<ListItem>();
		for(int i=0;i<bucketsList.size();i++)
		{
			Bucket bucket=bucketsList.get(i);
			String line1=bucket.getName();
			ListItem item=new ListItem(line1,R.drawable.ic_list_folder_ex );
			item.mSecondTxt=getSecondLineText(bucket);
			item.mObject=bucket;
			data.add(item);
		}		
		setList(data);
	}
	
	
    /**
     * Re-sorts without a network call by collecting the Bucket objects back out of the current
     * adapter rows and passing them through onDisplayBuckets again.
     */
    void reloadSortedList()
    {
    	try
    	{
			ListView lView=(ListView)findViewById(R.id.listView);
			BaseListAdapter adapter=(BaseListAdapter)lView.getAdapter();
			int count=adapter.getCount();
	    	List<Bucket> listToSort=new ArrayList<Bucket>();
			for(int i=0;i<count;i++)
			{
				ListItem litem=(ListItem)adapter.getItem(i);
				Bucket bucket=(Bucket)litem.mObject;
				listToSort.add(bucket);
			}
			onDisplayBuckets(listToSort);
    	}
    	catch(Exception ex)
    	{
    		showError(R.string.ReadLocalDirErr, ex);
    	}    	
    }
    
	/**
	 * With no ACTION_TAG (default -1), the bucket is opened for browsing. Otherwise the folder
	 * picker is started with the bucket name as both TAG2 and TAG3, and TAG4 is passed through.
	 * Its result (REQ_SELECT_REMOTE_FOLDER) ends this form.
	 */
	protected void onItemClcik(Bucket buck)
	{
		try
		{
			// -1 means the form was opened for plain browsing.
			int actionID=this.getIntent().getIntExtra(BaseForm.ACTION_TAG, -1);
			if(actionID==-1)
			{
				RemoteFilesBorwser.showContainer(this,mSwiftSrvData, buck);
			}
			else
			{
				Intent intent=new Intent(this, SelectRemoteFolderForm.class);
				intent.putExtra(BaseForm.ACTION_TAG, actionID);
				String dataString=mSwiftSrvData.toDataString();
				intent.putExtra("GENERIC_DATA_TAG",dataString);
				intent.putExtra("GENERIC_DATA_TAG2", buck.getName());
				// The bucket root serves as the starting remote path.
				String remotePath=buck.getName();
				intent.putExtra("GENERIC_DATA_TAG3", remotePath);
				intent.putExtra("GENERIC_DATA_TAG4",getIntent().getStringExtra("GENERIC_DATA_TAG4"));
				startActivityForResult(intent, REQ_SELECT_REMOTE_FOLDER);
			}
		}
		catch(Exception ex)
		{
			showErrorEx(ex);
		}
	}	
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	// Non-Bucket rows are still recorded as the selection but are not opened.
    	ListItem listItem = (ListItem)parent.getItemAtPosition(position);
    	mSelectedItem=(ListItem)listItem;
    	if(!(listItem.mObject instanceof Bucket))
    		return;
    	Bucket buck=(Bucket)listItem.mObject;
    	onItemClcik(buck);
    }   	    
    
    /**
     * Returns null when nothing is selected or the selected row holds no Bucket.
     */
    Bucket getSelectedResource()
    {
    	if(mSelectedItem==null)
    		return null;
    	if(!(mSelectedItem.mObject instanceof Bucket))
    		return null;
    	Bucket res=(Bucket)mSelectedItem.mObject;
    	return res;
    }
    
    public void onItemLongClick(View  view) 
    {
    	showActionDialog(view,mContainerActions);
    }   	    
    
    
    
    
   	/**
   	 * Always returns true so the long press is consumed; the action dialog opens only for Bucket
   	 * rows.
   	 */
   	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	ListItem listItem = (ListItem)parent.getItemAtPosition(position);
    	view.setSelected(true);
    	mSelectedItem=(ListItem)listItem;
    	if(!(listItem.mObject instanceof Bucket))
    		return true;
    	onItemLongClick(view);
		return true;
    }

   	
	/**
	 * Dispatches on the action's string resource id; View reuses the selection stored by the last
	 * tap.
	 */
	@Override
	protected void onActionSelected(ActionListItem item) 
	{
		try
		{
			switch(item.getName())
			{
			case R.string.ResumeOperations:
				resumeDB();
				break;
			case R.string.SortBy:
				showForm(SortOptionsForm.class, REQ_SELECT_SORT_TYPE);
				break;
		
			case R.string.View:
				onItemClcik(getSelectedResource());
				break;
			case R.string.create_bucket:
				doCreateBucket();
				break;
			case R.string.delete:
				doDelete();
				break;
			default:
				break;
			} 
		}
		catch(Exception ex)
		{
			showErrorEx(ex);
		}
	}
		
      
	/**
	 * Any result other than RESULT_OK is ignored. The folder picker's result is passed straight
	 * back to this form's own caller.
	 */
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode, Intent data)
	{
		if(resultCode!=RESULT_OK)
			return;
		switch(requestCode)
		{
		case REQ_SELECT_SORT_TYPE:
			mSortType=SortOptionsForm.getSelectedSort(data);
			reloadSortedList();
		break;
		case REQ_SELECT_REMOTE_FOLDER:
			doFinish(resultCode, data);
		break;
		case REQ_CONFRM_DEL_DLG:
			try
			{
				// Deletes the bucket selected when the confirmation was requested; the dialog's
				// returned extras are not read here.
				Bucket res=getSelectedResource();
				DeleteBucketsTask delTask=new DeleteBucketsTask(res.getName());
				delTask.execute(new String[0]);
			}
			catch(Exception ex)
			{
				
		    	showError(R.string.FailedToDelete, ex);
			}
		break;
		case REQ_CUST_NEW_DIR_DLG:
			try
			{
				// The name dialog returns the typed text in GENERIC_DATA_TAG.
				String newFolderName=data.getStringExtra("GENERIC_DATA_TAG");
				CreateBucketsTask createTask=new CreateBucketsTask(newFolderName);
				createTask.execute(new String[0]);
			}
			catch(Exception ex)
			{
		    	showError(R.string.FailedToCreate, ex);
			}
			break;
		}
	}
 
	
	/**
	 * Sort and create are always offered; resume is added only when the database reports pending
	 * operations, and the bucket actions only while a row is selected.
	 */
	@Override
	protected void showQuickAction(View view)
	{     
		ActionListItem actions[]=new ActionListItem[]
		  {
			new ActionListItem(R.string.SortBy, R.drawable.ic_action_sort_by_size),
		  	new ActionListItem(R.string.create_bucket, R.drawable.ic_action_new)
		  };
	 	   
		ArrayList<ActionListItem> actionsList=new ArrayList<ActionListItem>(Arrays.asList(actions));
		
		if(SwiftDBHelper.getOperationsCount(this)>0)
	 	   actionsList.add(new ActionListItem(R.string.ResumeOperations, R.drawable.ic_action_refresh));

		
		if(mSelectedItem!=null)
		{
		   actionsList.addAll(Arrays.asList(mContainerActions));
		}
		
		showActionDialog(view,actionsList);		
	}

		
	/**
	 * Any exception, such as from a null creation date or owner, yields null instead of text.
	 */
	String getSecondLineText(Bucket bucket)
	{
		try
		{
			StringBuilder sB=new StringBuilder(bucket.getCreationDate().toString());
			sB.append(" / ");
			sB.append(bucket.getOwner().getDisplayName());
			return sB.toString();
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	
	
	/**
	 * Shows the task's exception if it has one; a result without an exception causes no action
	 * here.
	 */
	public void onTaskFinished(String Tag,TaskResult<?> result)
	{
		try
		{
			Exception ex=result.getException();
			if(ex!=null)
				showErrorEx(ex);
		}
		catch(Exception ex2)
		{
			showErrorEx(ex2);
		}		
	}	

	protected int getContentID() 
	{
		return R.layout.base_list_view;
	}
	
	
	/**
	 * Creates the bucket and then lists all buckets in the same background call, so the display
	 * includes the new one; errors are carried in the TaskResult instead of being thrown.
	 */
	class CreateBucketsTask extends BaseS3Task<List<Bucket>>
	{
		String mNewBucketName;
		
		public CreateBucketsTask(String newBucketName)
		{
			super(BucketsForm.this);
			mNewBucketName=newBucketName;
		}
		
		@Override
		protected TaskResult<List<Bucket>> doInBackground(String... params) 
		{
			
			try
			{
				BaseForm.mCurClient.createBucket(mNewBucketName);
				List<Bucket> bucketsList=BaseForm.mCurClient.listBuckets();
				return new TaskResult<List<Bucket>>(bucketsList);
			}
			catch(Exception ex)
			{
				return new TaskResult<List<Bucket>>(ex);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<List<Bucket>> result) 
		{
			onDisplayBuckets(result.getResult());			
		}
		
	}	
	
	
	/**
	 * Same flow as CreateBucketsTask, but mNewBucketName names the bucket to remove.
	 */
	class DeleteBucketsTask extends BaseS3Task<List<Bucket>>
	{
		String mNewBucketName;
		
		public DeleteBucketsTask(String newBucketName)
		{
			super(BucketsForm.this);
			mNewBucketName=newBucketName;
		}
		
		@Override
		protected TaskResult<List<Bucket>> doInBackground(String... params) 
		{
			
			try
			{
				BaseForm.mCurClient.deleteBucket(mNewBucketName);
				List<Bucket> bucketsList=BaseForm.mCurClient.listBuckets();
				return new TaskResult<List<Bucket>>(bucketsList);
			}
			catch(Exception ex)
			{
				return new TaskResult<List<Bucket>>(ex);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<List<Bucket>> result) 
		{
			onDisplayBuckets(result.getResult());			
		}
		
	}	
	
	
	
	/**
	 * Plain listing, used for the first load.
	 */
	class GetBucketsTask extends BaseS3Task<List<Bucket>>
	{
		public GetBucketsTask()
		{
			super(BucketsForm.this);
		}
		
		@Override
		protected TaskResult<List<Bucket>> doInBackground(String... params) 
		{
			
			try
			{
				List<Bucket> bucketsList=BaseForm.mCurClient.listBuckets();
				return new TaskResult<List<Bucket>>(bucketsList);
			}
			catch(Exception ex)
			{
				return new TaskResult<List<Bucket>>(ex);
			}
		}

		@Override
		protected void onTaskOK(TaskResult<List<Bucket>> result) 
		{
			onDisplayBuckets(result.getResult());			
		}
		
	}	
	
	
	/**
	 * The second extra is the message the name dialog shows when OK is pressed with an empty name;
	 * the result arrives as REQ_CUST_NEW_DIR_DLG.
	 */
	void doCreateBucket()
	{
		Intent intent=new Intent(this, GetNameDialogActivity.class);
		intent.putExtra("GENERIC_DATA_TAG",getString(R.string.NewFolderName));
		intent.putExtra("GENERIC_DATA_TAG2",getString(R.string.ProvideNewFolderName));
		startActivityForResult(intent, REQ_CUST_NEW_DIR_DLG);
	}
		
	
	/**
	 * The bucket name is only appended to the prompt. On confirm, the REQ_CONFRM_DEL_DLG handler uses the
	 * current selection.
	 */
	void doDelete()
	{
		Intent intent=new Intent(this, ConfirmDlgActivity.class);
		intent.putExtra("GENERIC_DATA_TAG",getString(R.string.ConfirmDelete)+getSelectedResource().getName());
		startActivityForResult(intent, REQ_CONFRM_DEL_DLG);
	}


	/**
	 * Serializes the server data into a database task and starts NetTaskService with it to run the
	 * queued operations.
	 */
	void resumeDB()
	{
		try
		{
			S3DBBaseTask remoteTask=new S3DBBaseTask(this.mSwiftSrvData.toDataString());  
			Intent intent=new Intent(this, NetTaskService.class);
			remoteTask.setToInitent(intent);
			startService(intent);
			Toast.makeText(this, "Starting batch processing", Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex)
		{
			showErrorEx(ex);
		}
	}

	
}
