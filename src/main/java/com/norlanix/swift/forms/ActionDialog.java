/*
 * Lists actions for the user to pick one, and returns the choice to the calling form. The caller
 * passes each action as a data string in a string array under GENERIC_DATA_TAG. Each string is
 * parsed into an item for the adapter. A tap re-encodes the chosen item and finishes with
 * RESULT_OK.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlanix.s3.R;
import com.pelmedex.adapters.ActionListAdapter;
import com.pelmedex.adapters.ActionListItem;

public class ActionDialog extends BaseForm implements AdapterView.OnItemClickListener{

   @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		addInContainer( R.layout.action_list_view );

	    setPageTitle( getString( R.string.SelectAction ) );

	    try{
	    // A missing array leaves actions null, so reading its length throws and the error dialog
	    // is shown instead of the list.
	    final String actions[]=getIntent().getStringArrayExtra( GENERIC_DATA_TAG );
	    ActionListItem list []=new ActionListItem[ actions.length ];
	    for( int i=0;i<list.length;++i )
	    	list[i]=ActionListItem.fromDataString( actions[i] );
	    final ListView lv=(ListView)findViewById( R.id.listView );
	    lv.setAdapter( new ActionListAdapter( this, list ) );
	    lv.setOnItemClickListener( this );
	    }catch(Exception ex){
	    	showErrorEx( ex );
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int idx, long items) {
		    ActionListItem ai=(ActionListItem)adapter.getItemAtPosition(idx);
		    Intent d=new Intent();
		    d.putExtra( GENERIC_DATA_TAG, ai.toDataString() );
		    doFinish( RESULT_OK, d );
	}
}
