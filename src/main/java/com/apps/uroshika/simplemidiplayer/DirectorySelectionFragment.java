/*
 * Lets the user walk the directory tree and type a file name, then returns a .mid path to the
 * hosting activity. onCreateView builds the views and lists the external storage root. Each tap on
 * a directory row makes that directory m_selectedDir and refills the list through fill, which also
 * sets the activity title to its path. OK joins m_selectedDir, the typed name and ".mid" into a
 * File, sends it back as the "output_file" extra with RESULT_OK, and finishes. Cancel only
 * finishes, so whatever result the activity set earlier stays.
 */
package com.apps.uroshika.simplemidiplayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectorySelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

		private View m_rootView;
		private ListView m_listView;
        private EditText m_editText;
        private Button m_btnCancel;
        private Button m_btnOK;
        private FileInfoArrayAdapter m_fileinfoarrayadapter;
        /**
         * Directory that OK saves into. It starts at the storage root and changes only when a
         * directory row is tapped.
         */
        private File m_selectedDir;
        /**
         * The tags let one onClick tell the two buttons apart. onClick reads them back as Integer.
         */
        private static final int BUTTONTAG_CANCEL = 0;
        private static final int BUTTONTAG_OK = 1;
        private static final String DEFAULT_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
       
        public static Fragment createInstance()
        {
    		return new DirectorySelectionFragment();
        }

        @Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    							 Bundle savedInstanceState) {
        	  
        	m_rootView = inflater.inflate(R.layout.dir_selection_fragment, container,false);

    		m_editText = (EditText)m_rootView.findViewById(R.id.file_name_edit);			
    		m_listView = (ListView)m_rootView.findViewById(R.id.dir_list_view);
    		m_listView.setOnItemClickListener(this);
    		
    		m_btnCancel = (Button)m_rootView.findViewById(R.id.dir_cancel_button);
    		m_btnCancel.setTag(BUTTONTAG_CANCEL);
    		m_btnCancel.setOnClickListener(this);
    		
    		m_btnOK = (Button)m_rootView.findViewById(R.id.dir_ok_button);
    		m_btnOK.setTag(BUTTONTAG_OK);
    		m_btnOK.setOnClickListener(this);

    		// The starting folder is set before the first fill, so OK has a directory even if the
    		// user never navigates.
    		m_selectedDir = new File(DEFAULT_ROOT_DIR);
    		fill(m_selectedDir);
    		
    		return m_rootView;
        }
        
        private void fill(File fileDirectory)
        {
        	// Set Activity Title
        	getActivity().setTitle(fileDirectory.getAbsolutePath());
        	
        	FileFilter fileFilter = getFileFilter();
    		// The filter keeps only directories, so files never appear here. listFiles yields null
    		// for an unreadable path; the list then holds at most the parent row.
    		File[] aFile = fileDirectory.listFiles(fileFilter);
    		List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
    		if (aFile != null){
    			for (File fileTemp : aFile){
    					listFileInfo.add(new FileInfo(fileTemp.getName(),fileTemp));
    			}                			
    			// Sorting uses FileInfo's own ordering and runs before the parent row is inserted,
    			// so ".." stays first.
    			Collections.sort(listFileInfo);
    		}
    		
    		// The root has no parent, so it gets no ".." row. Example: at /storage/emulated/0 the
    		// row points to /storage/emulated.
    		if (fileDirectory.getParent() != null){
    			listFileInfo.add(0,new FileInfo("..", new File(fileDirectory.getParent())));
    		}
    		
    		// A new adapter is built for each directory instead of updating the old one.
    		m_fileinfoarrayadapter = new FileInfoArrayAdapter(getActivity(), listFileInfo);
    		m_listView.setAdapter(m_fileinfoarrayadapter);			
        }
        
        private FileFilter getFileFilter()
        {
    		FileFilter fileFilter = new FileFilter(){
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;

					return false;
				}            			
    		};
    		
    		return fileFilter;  
        }        
        
		@Override
		public void onClick(View v) {
            int iTag = (Integer)v.getTag();
            Intent intent;
            String strDirPath, strFileName, strFilePath;
            File outputFile;
             
			switch (iTag) {
			case BUTTONTAG_CANCEL:
                getActivity().finish();
				break;

			case BUTTONTAG_OK:
		        strDirPath = m_selectedDir.getPath();
		        strFileName = m_editText.getText().toString();
		        // Example: directory /sdcard/Music and the name song give /sdcard/Music/song.mid.
		        strFilePath = strDirPath + "/" + strFileName + ".mid";
		        outputFile = new File(strFilePath);	
		        intent = new Intent();
		        // File is Serializable, so it can travel as an intent extra. The caller reads it
		        // under "output_file".
		        intent.putExtra("output_file", outputFile);
		        getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
				break;
			default:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			FileInfo fileinfo = m_fileinfoarrayadapter.getItem(position);

			// isDirectory is false for a directory deleted after listing, so such a row is
			// ignored.
			if (fileinfo.getFile().isDirectory()){
				m_selectedDir = fileinfo.getFile();
				fill(m_selectedDir);
			}
		}	
}
