/*
 * Lists files for the user to pick, either one directory at a time or as a search of the whole
 * storage tree for the given extensions. Each request reads the file system on a new worker
 * thread: updateListView raises m_searchCount, shows a progress dialog and starts a thread that
 * runs fill and posts the list to m_handler. The handler installs the list in a new adapter only
 * if its number is still the latest. Tapping a directory repeats this for that directory, and
 * tapping a file returns it and the current mode with RESULT_OK. The options menu switches between
 * the two modes.
 */
package com.apps.uroshika.simplemidiplayer;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class FileSelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
		
		private Button m_cancelButton;        
		private ListView m_listview;
		private FileInfoArrayAdapter m_fileinfoarrayadapter;
		/**
		 * Extensions without the dot, split from the "ext" extra. When null, every entry passes
		 * the filter.
		 */
		private String[] m_astrExt;
		private ProgressDialog m_progressDlg;
		/**
		 * FILE_BROWSING or FILE_SEARCH. fill reads it on the worker thread, and it is returned
		 * along with a chosen file.
		 */
		private int m_fileSearchMode;
		private String m_strInitialDir;
		private View m_rootView;
		private File m_fileDirectory;
		private List<FileInfo> m_listFileInfo;
		/**
		 * Number of the latest search started. The handler discards results that carry an older
		 * number.
		 */
		private int m_searchCount;
		
		private Handler m_handler;
	    public static final int FILE_BROWSING = 3;
	    public static final int FILE_SEARCH   = 4;
		private static final int MSG_SEARCH_FINISHED = 1;
		private static final int MENUID_FILE_BROWSING = Menu.FIRST;
		private static final int MENUID_FILE_SEARCH   = Menu.FIRST+1;
		private static final int BUTTONTAG_CANCEL = 0;   
		public  static final String DEFAULT_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
		/**
		 * Directory whose children the filter limits to this app's own folder.
		 */
		private static final String ANDROID_DATA_DIR =  DEFAULT_ROOT_DIR + "/Android/data";
        
        public static Fragment createInstance()
        {
    		return new FileSelectionFragment();
        }

        @Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    							 Bundle savedInstanceState) {
        	
    		setHasOptionsMenu(true);
    		
    		m_rootView = inflater.inflate(R.layout.file_selection_fragment, container,false);

    		m_listview = (ListView)m_rootView.findViewById(R.id.list_view);
    		m_listview.setOnItemClickListener(this);
    		
    		m_cancelButton = (Button)m_rootView.findViewById(R.id.file_cancel_button);
    		m_cancelButton.setTag(BUTTONTAG_CANCEL);
    		m_cancelButton.setOnClickListener(this);

    		// Create Handler
    		m_handler = new Handler(){
    			@Override
    			public void handleMessage(Message msg){
    				switch (msg.what){
    				case MSG_SEARCH_FINISHED:
    					// A result that comes after the fragment left, or from an earlier search
    					// than the last one started, is dropped.
    					if (!isAdded() || msg.arg1 != m_searchCount)
    						break;
    					m_progressDlg.dismiss();

    		    		// The worker sends its own list with the message.
    		    		m_listFileInfo = (List<FileInfo>)msg.obj;
    		    		m_fileinfoarrayadapter = new FileInfoArrayAdapter(getActivity(), m_listFileInfo);
    		    		m_listview.setAdapter(m_fileinfoarrayadapter);
    		    		m_fileinfoarrayadapter.notifyDataSetChanged();    		    		
    					break;
    				default:
    					break;		    				
    				}
    			}
    		};

    		// Create progress Dialog
    		m_progressDlg = new ProgressDialog(getActivity());
    		m_progressDlg.setMessage("Now Searching ...");
    		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_progressDlg.setIndeterminate(true);
    		
    		m_strInitialDir = null;
    		String strExt = null;
    		Bundle extras = getActivity().getIntent().getExtras();
    		if (extras != null){
    			m_strInitialDir = extras.getString("initialdir");
    			strExt = extras.getString("ext");
    		}

    		// An initial directory that is missing or is not a directory falls back to the storage
    		// root.
    		if (m_strInitialDir == null || ! (new File(m_strInitialDir).isDirectory()))
    			m_strInitialDir = DEFAULT_ROOT_DIR;
    		
    		if (strExt != null){
    			// Two passes: the first counts the tokens to size the array, and the second fills
    			// it. Example: "mid; midi" splits on semicolons and spaces into {"mid", "midi"}. A
    			// string of only separators leaves m_astrExt null, so nothing is filtered.
    			StringTokenizer tokenizer = new StringTokenizer(strExt,"; ");           			
    			int iCountToken = 0;
    			while(tokenizer.hasMoreTokens()){
    				tokenizer.nextToken();
    				iCountToken++;
    			}
    			if (iCountToken != 0){
    				m_astrExt = new String[iCountToken];
    				tokenizer = new StringTokenizer(strExt,"; ");
    				for (iCountToken = 0; tokenizer.hasMoreTokens(); iCountToken++){
    					m_astrExt[iCountToken] = tokenizer.nextToken();
    				}
    			}
    		}
 
    		// set default file browsing mode for initial case
    		m_fileSearchMode = FILE_BROWSING;
    		// Browsing starts in the initial directory. Search mode starts at DEFAULT_ROOT_DIR
    		// instead, as set in onOptionsItemSelected.
    		File fileDirectory = new File(m_strInitialDir);
    		updateListView(fileDirectory);
    		
    		return m_rootView;
        }

        @Override
        public void onDestroyView(){
        	super.onDestroyView();

        	Log.d("FileSelectionFragment", "onDestroy()");
        	
        }
        
        private void updateListView(File fileDirectory){        	
        	
        	m_fileDirectory = fileDirectory;
        	// Cleared before the worker starts. It is set again when MSG_SEARCH_FINISHED arrives.
        	m_listFileInfo = null;
        	// The number goes into a final local, so the worker reports the search it was started
        	// for even after a newer one begins.
        	final int searchNo = ++m_searchCount;
    		if (m_fileSearchMode == FILE_BROWSING){
    			getActivity().setTitle(m_fileDirectory.getAbsolutePath());
    		}else{
    			getActivity().setTitle("All Midi files");       			
    		}

    		// The dialog stays up until the handler dismisses it. Each call starts a new thread,
    		// whose message carries its number and its list.
    		m_progressDlg.show();

    		Thread th = new Thread(new Runnable(){
    			@Override
    			public void run(){
    				// The list travels in obj and the search number in arg1, so the UI thread gets
    				// both in a single message.
    				Message msg = Message.obtain();
    				msg.obj = fill(m_fileDirectory);
    				msg.what = MSG_SEARCH_FINISHED;
    				msg.arg1 = searchNo;
    				m_handler.sendMessage(msg);
    			}
    		});
    		th.start();
        }
        
        private List<FileInfo> fill(File fileDirectory){
    		FileFilter fileFilter = getFileFilter();
    		// An unreadable path makes listFiles return null. The result is then an empty list,
    		// plus the parent row when browsing.
    		File[] aFile = fileDirectory.listFiles(fileFilter);
    		List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
    		if (aFile != null){
    			for (File fileTemp : aFile){
    				// Browsing lists only this level's directories and matching files. Search
    				// recurses into each directory and adds only files, giving a flat list of
    				// every match below the start.
    				if (m_fileSearchMode == FILE_BROWSING){
    					listFileInfo.add(new FileInfo(fileTemp.getName(),fileTemp));
    				}else{
    					if (fileTemp.isDirectory()){
    						List<FileInfo> childListFileInfo = fill(fileTemp);
    						listFileInfo.addAll(childListFileInfo);
    					}else{
    						listFileInfo.add(new FileInfo(fileTemp.getName(),fileTemp));
    					}
    				}
    			}                			
    			// Each level is sorted, and in search mode the merged list is sorted again, so the
    			// final order follows FileInfo's ordering across directories.
    			Collections.sort(listFileInfo);
    		}

    		// The ".." row is added only when browsing, and after sorting, so it stays first. The
    		// root gets none.
    		if (m_fileSearchMode == FILE_BROWSING){
    			if (fileDirectory.getParent() != null){
    				listFileInfo.add(0,new FileInfo("..", new File(fileDirectory.getParent())));
    			}
    		}
    		
    		return listFileInfo;
    	}
        
        private FileFilter getFileFilter()
        {
    		FileFilter fileFilter = new FileFilter(){
				@Override
				public boolean accept(File file) {
					// With no extension list, every file and directory passes.
					if (m_astrExt != null){
						if (!file.isDirectory()){
							for (String strTemp : m_astrExt){
								// The match ignores case and needs the dot. Example: with "mid",
								// Song.MID passes but Songmid does not.
								if(file.getName().toLowerCase().endsWith("." + strTemp))
									return true;
							}
							return false;
						}
						else{
							// Under Android/data, only this app's own directory is listed. This
							// applies only when extensions were given. The root view keeps its
							// context after the fragment leaves, while a search may still run.
							String parentPath = file.getParent();
							// Exact path strings are compared, both built from the storage root.
							if (parentPath.equals(ANDROID_DATA_DIR)){
								String strAppDir = ANDROID_DATA_DIR + "/" + m_rootView.getContext().getPackageName();
								if (!file.getPath().equals(strAppDir))
									return false;
							}
						}
					}
					return true;
				}       			
    		};
    		
    		return fileFilter;  
        }
        
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			FileInfo fileinfo = m_fileinfoarrayadapter.getItem(position);
			// A tapped directory, including "..", reloads the list in the current mode. In search
			// mode the rows are files only.
			if (fileinfo.getFile().isDirectory()){
				updateListView(fileinfo.getFile());
			}else{
				Intent intent = new Intent();
				intent.putExtra("file", fileinfo.getFile());
				// The caller gets the File and learns whether it came from browsing or from
				// search.
				intent.putExtra("mode", m_fileSearchMode);
				getActivity().setResult(Activity.RESULT_OK, intent);
		        getActivity().finish();
				
			}
		}

		@Override
		public void onClick(View view) {
            // The tag set in onCreateView. Only the cancel button is wired to this listener.
            int iTag = (Integer)view.getTag();
            
			switch (iTag) {
			case BUTTONTAG_CANCEL:
                getActivity().finish();
				break;

			default:
				break;
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            super.onCreateOptionsMenu(menu, menuInflater);
    		menu.add(Menu.NONE, MENUID_FILE_BROWSING,Menu.NONE, "Browse...");
    		// The search item goes in group 1 with order 1, which places it after the browse item.
    		menu.add(1, MENUID_FILE_SEARCH, 1, "Search...");            
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()){
            case MENUID_FILE_BROWSING:
            	// Browse goes back to the initial directory, not to the last directory visited.
            	m_fileSearchMode = FILE_BROWSING;
            	updateListView(new File(m_strInitialDir));
            	break;
            case MENUID_FILE_SEARCH:
            	m_fileSearchMode = FILE_SEARCH;
            	updateListView(new File(DEFAULT_ROOT_DIR));
            	break;
            default:
            	// Unknown items return false, so other handlers can process them.
            	return false;
            }
            
            return true;
		}
}
