/*
 * Hosts the file picker fragment or the directory picker fragment, chosen by the "mode" intent
 * extra, and passes the chosen fragment's result on to the caller. The result is set to
 * RESULT_CANCELED first, so finishing without a choice reports a cancel. The fragments replace it
 * with RESULT_OK and their own extras. showErrorDialog is a static helper that shows a
 * non-cancelable message with an OK button.
 */
package com.apps.uroshika.simplemidiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

public class FileSelectionActivity extends Activity{
	
      private int mSelectionMode;
      public static final int FILE_SELECT_MODE = 0;
      public static final int DIR_SELECT_MODE = 1;

      protected void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);
    	  setContentView(R.layout.file_selection_activity);
    	
    	  setResult(RESULT_CANCELED);
    	  
    	  mSelectionMode = FILE_SELECT_MODE;
    	  Bundle extras = getIntent().getExtras();
    	  if(extras != null){
    		  // A missing "mode" key reads as 0, which is FILE_SELECT_MODE. Any other value adds
    		  // no fragment.
    		  mSelectionMode = extras.getInt("mode");
    	  }

    	  FragmentManager fm = getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          
          if (mSelectionMode == FILE_SELECT_MODE){
              ft.add(R.id.fragment_container, FileSelectionFragment.createInstance());
          }else if (mSelectionMode == DIR_SELECT_MODE){
          	  ft.add(R.id.fragment_container, DirectorySelectionFragment.createInstance());    		  
          }     
          ft.commit();
      }

      public static void showErrorDialog(String message, Activity activity) {
    	  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	  builder.setMessage(message);
    	  builder.setCancelable(false);
    	  // The OK handler is empty because pressing an AlertDialog button closes the dialog.
    	  builder.setPositiveButton("OK",
    	    new DialogInterface.OnClickListener() {
    	     public void onClick(DialogInterface dialog, int id) {
    	     }
    	    });

    	  AlertDialog alert = builder.create();
    	  alert.show();
      }
}
