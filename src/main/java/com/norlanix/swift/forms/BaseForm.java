/*
 * Base activity for the app's forms. It starts child forms for a result, with strings passed under
 * the generic tags, sends their results back by request code, and shows errors in an error dialog.
 * It also asks for the PIN again when a form resumes from outside the app. Action choices arrive
 * from ActionDialog or from a QuickAction popup, and both end in onActionSelected for subclasses
 * to override.
 */
package com.norlanix.swift.forms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.s3.R;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.tools.SMELogger;
import com.pelmedex.tools.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BaseForm extends Activity implements  View.OnClickListener, QuickAction.OnActionItemClickListener{
	 /**
	  * When false, logErr and showError skip logging, but showErrorEx still logs its exception.
	  */
	 public static boolean mDoLog=true;
     public final static int REQ_ANY_FORM=100;

	 public final static int REQ_ACTION_FORM=  102;

	 /**
	  * Form-specific codes are offsets from this base, for example REQ_CUST_PASS_DLG = 1000+12 =
	  * 1012. They stay clear of 100–102 and of REQ_FORM_PIN at 5000.
	  */
	 public final static int REQ_FORM_SPEC=1000;
	 public final static int REQ_SELECT_FILE= REQ_FORM_SPEC+1;	
	 public final static int REQ_SELECT_FOLDER= REQ_FORM_SPEC+2;
     public final static int REQ_SELECT_REMOTE_FOLDER=REQ_FORM_SPEC+3;
     public final static int REQ_SELECT_SORT_TYPE=REQ_FORM_SPEC+4;
     public final static int REQ_CONFRM_SYNC_DLG=REQ_FORM_SPEC+7; 
     public final static int REQ_ERR_FORM=101;
     public final static int REQ_CONFRM_DEL_DLG=REQ_FORM_SPEC+8;
     public final static int REQ_CUST_NEW_DIR_DLG=REQ_FORM_SPEC+9;
     public final static int REQ_CUST_RENAME_DLG=REQ_FORM_SPEC+10;
     public final static int REQ_CUST_GETKEY_DLG=REQ_FORM_SPEC+11;
     public final static int REQ_CUST_PASS_DLG=REQ_FORM_SPEC+12;
     public final static int REQ_SHOW_FILES = REQ_FORM_SPEC+13;
     
     
     protected static AmazonS3Client mCurClient;
     
     /**
      * This is static, so it records the last form paused or stopped across all forms.
      */
     static BaseForm mLastStopped;
 	@Override
 	public void onStop(){
 	   super.onStop();
 	   mLastStopped=this;
 	}

    @Override
 	public void onPause(){
 	   super.onPause();
 	  mLastStopped=this;
 	}
    
     @Override
 	public void onResume(){
 	   super.onResume();
 	   // When a child form finishes, the child was the last one paused, so the parent skips the
 	   // check. The PIN is asked only when this form itself was last hidden (the app went to the
 	   // background) or when nothing has been hidden yet.
 	   if( this==mLastStopped || mLastStopped==null ){
 		   onPinNeeded();
 	   }
 	}
     
 	/**
 	 * With no stored PIN this does nothing. Otherwise the PIN dialog opens, and onActivityResult
 	 * calls this again for any result other than RESULT_OK, so the dialog returns until it
 	 * succeeds.
 	 */
 	protected void onPinNeeded(){
 		SettingsStore settings=new SettingsStore( this );
 		String pin=settings.getPin();
 		if(pin==null)
 		    return;
 		
 		showForm( PinDialogForm.class, REQ_FORM_PIN, "" );		 	       
 	}

 		
 	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		try{
 		  // requestFeature must come before setContentView, and any failure is ignored so the form
 		  // still builds.
 		  this.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
 		}catch(Exception ex){}
 		// A subclass that overrides getLayoutXML gets its layout set here. The default -1 leaves
 		// the content to the subclass, for example through addInContainer.
 		final int xml=getLayoutXML();
 		if( xml != -1 ){
            setContentView( xml );
 		}
 	}
 	
  	public int getLayoutXML(){
  	   return -1;	
  	}

 	@Override
 	protected void onDestroy(){
 	   super.onDestroy();
 	}


     @Override
 	public void onClick(View v){
 	}
 	
   /**
    * Sets the shared container, which holds page_title, and inflates the given layout into
    * content_pane. The return is content_pane, because inflate with a parent returns that parent.
    */
   protected View addInContainer( int xml ){
	setContentView( R.layout.base_form_container );
	return getLayoutInflater().inflate( xml , (ViewGroup)findViewById( R.id.content_pane ));	    	   
   }

   /**
    * Finishing right after the start makes the new form replace this one instead of returning to
    * it.
    */
   protected void switchForm( Class form ){
 		startActivityForResult( new Intent( this, form ) , REQ_ANY_FORM );
 		doFinish(RESULT_OK, null);
   }
   
   

   protected void showForm( Class form, int code, String param, String param2, String param3 ){
		Intent i=new Intent( this, form );
		if(param!=null)
		  i.putExtra( GENERIC_DATA_TAG, param );
        if(param2!=null)
           i.putExtra( GENERIC_DATA_TAG2, param2 );
        if(param3!=null)
           i.putExtra( GENERIC_DATA_TAG3, param3 );
   		startActivityForResult( i, code );
   }
   
   protected void showForm( Class form, int code, String param ){
		Intent i=new Intent( this, form );
		if(param!=null)
		  i.putExtra( GENERIC_DATA_TAG, param );
   		startActivityForResult( i, code );
   }

   protected void showForm( Class form ){
 		startActivityForResult( new Intent( this, form ) , REQ_ANY_FORM );
   }
   
   protected void showForm( Class form, int code ){
  		startActivityForResult( new Intent( this, form ) , code );
   }
   
   public final static String GENERIC_DATA_TAG="GENERIC_DATA_TAG";
   public final static String GENERIC_DATA_TAG2="GENERIC_DATA_TAG2";
   public final static String GENERIC_DATA_TAG3="GENERIC_DATA_TAG3";
   public final static String GENERIC_DATA_TAG4="GENERIC_DATA_TAG4";
   public final static String GENERIC_DATA_TAG5="GENERIC_DATA_TAG5";
   public static String ACTION_TAG="ACTION_TAG";
 
   public void doFinish( int result, Intent data ){
	   setResult(result, data);
	   finish();
   }
   
   public static final String SELECTED_FILE_TAG="SELECTED_FILE_TAG";
   public static final String SELECTED_FOLDER_TAG="SELECTED_FOLDER_TAG";
   public final static int REQ_FORM_PIN=5000;
 
   protected void onActivityResultEx( int requestCode, int resultCode, Intent data ){	   
	   
   }
   
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		// Action, error and PIN results are handled here, and every other code, including
 		// REQ_ANY_FORM, goes to onActivityResultEx.
 		switch(requestCode){
 		    case REQ_ACTION_FORM:{
 		    	if( resultCode == RESULT_OK )
 		    	     onActionSelected( data );
 		    }break;
 		    
 		    case REQ_ERR_FORM:{
 		    	onErroShown();
 		    }break;

 		    case REQ_FORM_PIN:{
 		    	if(resultCode!=RESULT_OK){
 	 				onPinNeeded();
 		    	}
 		    }break;
 		    
 		    default:{
 		    	onActivityResultEx( requestCode, resultCode, data );
 		    }
 		}
 	}

 	
 	public void onErroShown(){
 		
 	}
 	
 	protected String getErrorText( Exception ex ){
		// A null exception gives the generic error text; otherwise the result is the class name
		// and the message on two lines.
		String msg = ex==null?getString( R.string.error ):ex.getClass().getName()+"\n"+ex.getMessage();
		return msg;
 	}
 	
	public void logErr(Exception exception){
		if( !mDoLog )
		   return;
		SMELogger.logErr( this, exception );
	}
	
 	/**
 	 * A null exception is logged but shows no dialog. A null message falls back to getErrorText in
 	 * showError, which also logs again when mDoLog is set.
 	 */
 	public void showErrorEx( Exception ex ){
 	    SMELogger.logErr( this, ex );

 	    if( ex!=null ){
	        showError( (ex instanceof NullPointerException) ? getString( R.string.Null ): ex.getMessage(), ex );
 	    }
    }
 	
 	public void showError( int msg, Exception ex ){
 		showError( getString(msg), ex );
 	} 	

 	public void showError( String msg, Exception ex ){
 	    if( mDoLog ){
	 		if( msg!=null )
	 		   SMELogger.logString( this, msg );

	 		SMELogger.logErr( this, ex); 
 	    }

 		showError( msg==null?getErrorText( ex ):msg );
 	}
 	

 	/**
 	 * Uses REQ_ERR_FORM so that onErroShown runs when the dialog closes.
 	 */
 	public void showError( String msg ){
 		Intent intent=new Intent( this ,ErrorDialog.class );
 		intent.putExtra( GENERIC_DATA_TAG, msg );
 		startActivityForResult( intent, REQ_ERR_FORM );
 	} 	


 	protected void hidePageTitle(){
        try{
        	 findViewById( R.id.page_title ).setVisibility( View.GONE );
        }catch(Exception ex){}
 	}
 	
 	protected void setPageTitle( String title ){
        try{
        	 final TextView tv=(TextView)findViewById( R.id.page_title );
        	 if(tv!=null)
        	   tv.setText( title );
        }catch(Exception ex){}
 	}
 	
 	public void setText( int controlid, String text ){
        ((TextView)findViewById( controlid )).setText(text);
 	}

 	/**
 	 * Returns the text when its length is within [minlen, maxlen], where maxlen ≤ 0 means no upper
 	 * limit. For example, minlen 3 with maxlen 0 accepts "abc" but rejects "ab". Otherwise it
 	 * marks the field with an error naming fldname and returns null. A failed lookup also returns
 	 * null, after showing the error.
 	 */
 	public String getFieldWithErr( int controlid, int minlen, int maxlen, int fldname ){
		try{
	  		final EditText fld=((EditText)findViewById( controlid ));
	  		String txt=fld.getText().toString();
	  		if( txt.length()>=minlen && ( maxlen<=0 || txt.length()<=maxlen ) )
	  		   return txt;
	  		
	  		fld.setError(  getString( R.string.PleaseProvide )+" "+ getString( fldname ) );
	  		return null;
		}catch( Exception ex ){
			showErrorEx(ex);
			return null;
		}

 	}

	/**
	 * A null intent or a string that cannot be parsed ends in the error dialog, and the item
	 * overload is not called.
	 */
	protected void onActionSelected( Intent data ){
		try{
		   String as=data.getStringExtra(GENERIC_DATA_TAG);
		   ActionListItem ai=ActionListItem.fromDataString( as );
		   onActionSelected( ai );
		}catch(Exception ex){
			showErrorEx( ex );
		}    	
	}

    protected void onActionSelected( ActionListItem ai ){
    	
    }
    
 	/**
 	 * An empty list opens nothing. Items go as data strings because the intent carries a string
 	 * array, and ActionDialog parses them back.
 	 */
 	protected void showActionDialog( ArrayList<ActionListItem> actions ){
		if( actions.isEmpty() )
		    return;
		
		String[] as=new String[ actions.size() ];
		for( int i=0;i<as.length;++i){
			as[i]=actions.get( i ).toDataString();
		}
		Intent intent=new Intent( this ,ActionDialog.class );
		intent.putExtra( GENERIC_DATA_TAG, as );
		startActivityForResult( intent, REQ_ACTION_FORM );
 	}


 	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
 		super.onConfigurationChanged(newConfig);
 		
 		
 	}
 	
 	boolean verifyPin( String pin ){
 		if( pin==null )
 			return false;
 		
		SettingsStore settingsStore=new SettingsStore( this );

 		return pin.equals(  settingsStore.getPin() );
 	}
             
 	@Override
 	public void onItemClick( QuickAction actionItem, int pos, int actionId) {
 	}
 	
 	protected void showQuickAction( View mi ){
                 
 	}
 	
 	protected void makeMenuFormActions( ActionListItem actions[], Menu menu  ){
		makeMenuFormActions( new ArrayList<ActionListItem>(Arrays.asList( actions )), menu );
 	}
 	
 	protected void makeMenuFormActions( ArrayList<ActionListItem> actions,
			Menu menu ){
		
		// Clearing group 0 first makes a repeated call replace the items instead of duplicating
		// them. Each name resource serves as both the item id and the title, and the list position
		// sets the order.
		menu.removeGroup( 0 );
		
		for(int i=0;i<actions.size();++i){
			ActionListItem ai=actions.get( i );
			menu.add(0,ai.getName(), i, getString( ai.getName() ));
		}
	}
 	
 	protected ActionItem makeItem( int action, int nameId, int imageResId ){
 	   return makeItem(action, getString(nameId), imageResId);	
 	}

 	/**
 	 * An imageResId of -1 means no icon; any other value is loaded as a drawable.
 	 */
 	protected ActionItem makeItem( int action, String name, int imageResId ){ 		
		
 	    ActionItem item=null;
        
        if( imageResId!=-1)
           item=new ActionItem( action, name, getResources().getDrawable( imageResId ) );
        else
    	   item=new ActionItem( action, name, null);
        return item;
 	}
 	
 	
 	public void startHTTPServer( String root, long sid ) throws Exception{
 		
 	}

 	public void stopHTTPServer(){
 		
 	}
 	
 	/**
 	 * The menu icon is optional; when the layout has one, it is made visible and its taps go to
 	 * showQuickAction, which is empty here.
 	 */
 	void showMenuButton(){
  	  try{
		
		final View iv=findViewById(R.id.menuIcon);
		if(iv!=null){
		    iv.setVisibility(View.VISIBLE);
		    
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View ic) {
					    showQuickAction(ic);
				}				
			});
		}
		
	  }catch(Exception ex){
		  SMELogger.logErr(this, ex);
	  }
 		
 	}
 	

 	protected void addMenuItems( ActionListItem[] list, QuickAction qa ){
        for(ActionListItem ali : list)
 	     qa.addActionItem(makeItem(ali.getAction(),ali.getName(), ali.getImage()));
 	}
 	
 	protected void showActionDialog( final View mi, ArrayList<ActionListItem> actions ){
 	  ActionListItem[] list=new ActionListItem[actions.size()];
 	  actions.toArray( list );
 	  showActionDialog(mi,list);
 	}
 	
 	
 	/**
 	 * The popup reports only the action id, so onActionSelected gets a new item built from that id
 	 * and -1, without the original name or image.
 	 */
 	protected void showActionDialog( final View mi, ActionListItem[] list ){
 	  QuickAction qa = new QuickAction(this);
 	  addMenuItems(list, qa);
	  qa.setOnActionItemClickListener( new QuickAction.OnActionItemClickListener(){
	  
		@Override
		public void onItemClick(QuickAction actionItem, int pos, int actionId) {
			  onActionSelected(new ActionListItem(actionId,-1));
		}});

 	  qa.show(mi);
 	}
 	
}
