/*
 * Lets the user choose which sound MDD libraries are active, reorder them by dragging and change
 * the folder they are scanned from. updateList copies the shared EBDic.sound_mdd_data_list into
 * the parallel lists names, selections and indexs, and hands them to a DragNDropAdapter. The
 * options menu and drag listeners then work on those lists. On Back the activity compares them
 * with the shared list and writes them out only if a name or flag differs. After a new folder is
 * picked, the list is parsed again and the rows are rebuilt.
 */
package com.drareza.ebdic;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundMddLibraryActivity extends ListActivity
{
	private static final String TAG = "SoundMddLibraryActivity";
	/**
	 * Passed to setResult when the activity closes through Back, so the caller can tell this
	 * screen has finished.
	 */
	public static final int SOUND_MDD_RESULT_CODE = 10;
	
	//Menu ID
	private static final int MENU_SELECT_ALL = Menu.FIRST;
	private static final int MENU_UNSELECT_ALL = Menu.FIRST+1;
	private static final int MENU_REVERSE_SELECT = Menu.FIRST+2;
	private static final int MENU_SELECT_PATH = Menu.FIRST+3;
	
	/**
	 * selections, names and indexs are parallel: entry i of each describes the same row, and
	 * updateList refills all three together.
	 */
	public ArrayList<Boolean> selections = new ArrayList<Boolean>();
	public ArrayList<String> names = new ArrayList<String>();
	public ArrayList<Integer> indexs = new ArrayList<Integer>();

	/**
	 * One flag per row. onStartDrag clears the flag of the row being dragged, and a drop or a
	 * stopped drag resets every flag to true.
	 */
	boolean [] items_visiblity = null;
	private Menu m_menu;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dragndroplistview);

        // Orientation setting 0 follows the sensor, 1 the user's preference, 2 forces portrait and
        // 3 landscape; any other value leaves the platform default.
        if(EBDicSettings.orientation == 0)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if(EBDicSettings.orientation == 1)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else if(EBDicSettings.orientation == 2)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(EBDicSettings.orientation == 3)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        setTitle(getString(R.string.setting_audio_library));
        
        // The adapter must exist before the list view's listeners are attached, so they can find
        // it through getListAdapter.
        updateList();

        ListView lv = getListView();

        DicsListItemLongClickListener itemLongClickListener = new DicsListItemLongClickListener();
		lv.setOnItemLongClickListener(itemLongClickListener);
		
        // Drop, remove and drag callbacks are only wired when the layout supplies a
        // DragNDropListView; a plain ListView just shows the rows.
        if (lv instanceof DragNDropListView)
        {
            ((DragNDropListView) lv).setDropListener(mDropListener);
            ((DragNDropListView) lv).setRemoveListener(mRemoveListener);
            ((DragNDropListView) lv).setDragListener(mDragListener);
        } 
        
	}
	/**
	 * Each shared entry is a String array where [0] is the flag and [1] the library name. For
	 * example, {"0","a.mdd"} gives name "a.mdd", selection false and index 0. Any flag other than
	 * "0" counts as selected. A null or empty shared list clears the adapter, and items_visiblity
	 * is then left as it was.
	 */
	void updateList()
	{
		String name = "";
		String selection = "0";
		indexs.clear();
		selections.clear();
		names.clear();
		if(EBDic.sound_mdd_data_list != null)
		{
			if(EBDic.sound_mdd_data_list.size() > 0)
			{
				// A fresh array sized to the list on every rebuild, so it always has one slot per
				// row.
				items_visiblity = new boolean[EBDic.sound_mdd_data_list.size()];
				for (int i=0; i<EBDic.sound_mdd_data_list.size(); i++)
				{
					items_visiblity[i] = true;
					name = EBDic.sound_mdd_data_list.get(i)[1];
					selection = EBDic.sound_mdd_data_list.get(i)[0];	
					names.add(name);
					if(selection.equals("0"))
					{
						selections.add(false);
					}
					else
					{
						selections.add(true);
					}
					indexs.add(i);
				}
				
				// The adapter receives these same list and array objects, which the listeners and
				// onKeyDown keep reading through the fields.
				setListAdapter
	            (
					    new DragNDropAdapter(this, 
								selections, 
								indexs,
								new int[]{R.layout.dragitem}, 
								new int[] {R.id.TextView01, R.id.ImageView01, R.id.CheckBox01},
								names,
								items_visiblity)
	            ); 	
			}
			else
			{
				setListAdapter(null);
			}
		}
		else
		{
			setListAdapter(null);
		}
	}	
	private DropListener mDropListener = 
	new DropListener() 
	{
        // All rows are made visible again before the adapter moves row from to position to.
        // invalidateViews then redraws every visible row from the updated data.
        public void onDrop(int from, int to) 
        {
        	EBLog.d("drag","mDropListener");
        	// initialize visiblity
        	for(int i = 0 ; i < items_visiblity.length; i++)
        	{
        		items_visiblity[i] = true;
        	}
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter)
            {
                ((DragNDropAdapter)adapter).onDrop(from, to);
                getListView().invalidateViews();
            }
        }
	};
	
	private RemoveListener mRemoveListener =
	new RemoveListener()
	{
        public void onRemove(int which)
        {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter)
            {
                ((DragNDropAdapter)adapter).onRemove(which);
                getListView().invalidateViews();
            }
        }
	};
	
	private class DicsListItemClickListener implements
	ListView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			if (EBDic.selections != null)
			{
				if (EBDic.selections.size() > 0)
				{
					ArrayList<Boolean> selections = EBDic.selections;
					if (selections.get(position))
					{
						selections.set(position, false);
					} else
					{
						selections.set(position, true);
					}
					((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Returning true consumes the long press, so it has no further effect on the list.
	 */
	private class DicsListItemLongClickListener implements
	ListView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id)
		{
			return true;
		}
	}
	private DragListener mDragListener =
	new DragListener()
	{
	    // Highlight colour put on the row while it is dragged.
	    int backgroundColor = 0xe0103010;
	    int defaultBackgroundColor;
	        
        public void onDrag(int x, int y, ListView listView, int position) {
        }

        // Hides the picked row and its image and marks its slot invisible, so only the floating
        // drag image shows. The row's earlier drawing-cache colour is kept in
        // defaultBackgroundColor.
        public void onStartDrag(View item, int position) 
        {
            item.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = item.getDrawingCacheBackgroundColor();
            item.setBackgroundColor(backgroundColor);
            
            ImageView iv = (ImageView)item.findViewById(R.id.ImageView01);
            if (iv != null) 
                iv.setVisibility(View.INVISIBLE);
            
            items_visiblity[position] = false;
        }
        
        // Marks every row visible again and redraws, without reordering anything; moving data is
        // left to onDrop.
        public void onStopDrag( View item, int position)
        {
        	// initialize visiblity
        	for(int i = 0 ; i < items_visiblity.length; i++)
        	{
        		items_visiblity[i] = true;
        	}
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter)
            {
                getListView().invalidateViews();
            }
            
           
        }
	};
	/**
	 * On Back, the shared list is compared entry by entry with names and selections at the same
	 * index. For example, if the shared entry {"0","a.mdd"} now has selection true, it counts as a
	 * change. Only then is a new list built with flags "1"/"0", stored in
	 * EBDic.sound_mdd_data_list and saved with writeSoundMddData. The loop bound is the shared
	 * list's size, so names and selections must be at least that long. Returning false after
	 * finish means the key is not passed on to the default Back handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// An empty selections list means no rows were shown, so there is nothing to compare or
			// save.
			if (selections.size() > 0)
			{
				boolean bChange = false;
				// check change
				for (int i = 0; i < EBDic.sound_mdd_data_list.size(); i++)
				{
					String name = EBDic.sound_mdd_data_list.get(i)[1];
					String selection = EBDic.sound_mdd_data_list.get(i)[0];	
					Boolean bSelection = true;
					if(selection.equals("0"))
					{
						bSelection = false;
					}
					String _name = names.get(i);
					Boolean _selection = selections.get(i);
					if(!name.equals(_name) || bSelection != _selection)
					{
						bChange = true;
						break;
					}
				} 

				if (bChange)
				{
					List<String[]> _sound_mdd_data_list = new ArrayList<String[]>();
					for (int i = 0; i < EBDic.sound_mdd_data_list.size(); i++)
					{
						String _name = names.get(i);
						Boolean _selection = selections.get(i);
						String s_selection = "0";
						if(_selection)
						{
							s_selection = "1";
						}
						String[] entry = {s_selection, _name};
						_sound_mdd_data_list.add(entry);
					}
					EBDic.sound_mdd_data_list = _sound_mdd_data_list;
					EBDic.writeSoundMddData(this);
				}
			}
			Intent intent = new Intent();
			this.setResult(SOUND_MDD_RESULT_CODE, intent);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
    @Override
	public void onResume() {
		super.onResume();
		EBLog.v(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		EBLog.v(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		EBLog.v(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		EBLog.v(TAG, "onDestroy");
		super.onDestroy();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is kept so onPrepareOptionsMenu can look its items up.
        m_menu = menu;
        menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, R.string.menu_dic_list_select_all);
        menu.add(Menu.NONE, MENU_UNSELECT_ALL, Menu.NONE, R.string.menu_dic_list_unselect_all);
        menu.add(Menu.NONE, MENU_REVERSE_SELECT, Menu.NONE, R.string.menu_reverse_select);
        menu.add(Menu.NONE, MENU_SELECT_PATH, Menu.NONE, R.string.menu_audio_library_path);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select all, unselect all and reverse are shown and enabled only when there are
        // libraries. The path item always stays visible.
        if(EBDic.sound_mdd_data_list != null && EBDic.sound_mdd_data_list.size() > 0)
    	{
        	if(m_menu.findItem(MENU_SELECT_ALL) != null)
        	{
        		m_menu.findItem(MENU_SELECT_ALL).setVisible(true).setEnabled(true);
        	}
        	if(m_menu.findItem(MENU_UNSELECT_ALL) != null)
        	{
        		m_menu.findItem(MENU_UNSELECT_ALL).setVisible(true).setEnabled(true);
        	}
        	if(m_menu.findItem(MENU_REVERSE_SELECT) != null)
        	{
        		m_menu.findItem(MENU_REVERSE_SELECT).setVisible(true).setEnabled(true);
        	}
    	}
        else
    	{
        	if(m_menu.findItem(MENU_SELECT_ALL) != null)
        	{
        		m_menu.findItem(MENU_SELECT_ALL).setVisible(false).setEnabled(false);
        	}
        	if(m_menu.findItem(MENU_UNSELECT_ALL) != null)
        	{
        		m_menu.findItem(MENU_UNSELECT_ALL).setVisible(false).setEnabled(false);
        	}
        	if(m_menu.findItem(MENU_REVERSE_SELECT) != null)
        	{
        		m_menu.findItem(MENU_REVERSE_SELECT).setVisible(false).setEnabled(false);
        	}
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	       case MENU_SELECT_ALL:
        	{
        		if (selections != null)
		        {
		            if(selections.size() > 0)
		            {
		                for (int i = 0;i<selections.size();i++)
		                {
		                    selections.set(i, true);
		                }
		                ((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
		            }
		        }
        		break;
        	}
	       case MENU_UNSELECT_ALL:
        	{
        		if (selections != null)
		        {
		            if(selections.size() > 0)
		            {
		                for (int i = 0;i<selections.size();i++)
		                {
		                    selections.set(i, false);
		                }
		                ((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
		            }
		                
		        }
        		break;
        	}
	       case MENU_REVERSE_SELECT:
        	{
        		if (selections != null)
		        {
		            if(selections.size() > 0)
		            {
		            	// Inverts every row in place. For example, [true, false] becomes [false,
		            	// true].
		            	ArrayList<Boolean> _selections = selections;
		                for (int i = 0;i<_selections.size();i++)
		                {
		                	if(_selections.get(i))
		                	{
		                		_selections.set(i, false);
		                	}
		                	else
		                	{
		                		_selections.set(i, true);
		                	}
		                }
		                ((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
		            }
		                
		        }
        		break;
        	}
           case MENU_SELECT_PATH:
        	{
        		// Opens the folder picker with the current audio library path as its starting
        		// point. Request code 1 is matched in onActivityResult.
        		Intent intent_select_path = new Intent(this,PathSelectOtherActivity.class);
				Bundle bundle_select_path = new Bundle();
				bundle_select_path.putString("DEFAULT_PATH", EBDic.getEBDicAudioLibraryPath(this));
				bundle_select_path.putString("CLASS_NAME", "SoundMddLibraryActivity");
				bundle_select_path.putInt("SELECT_TYPE", 0);		
				bundle_select_path.putInt("EXTRA_VALUE", 0);	
				intent_select_path.putExtras(bundle_select_path);
				startActivityForResult(intent_select_path, 1);
        		break;
        	}
        }
        return super.onOptionsItemSelected(item);
    }
    @Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
    	// Only request 1 with result code 1 from the picker is handled.
    	if((requestCode == 1) && (resultCode == 1)) 
    	{ 
    		if(data != null)
    		{
				Bundle bu = data.getExtras();
				if(bu != null)
				{
					String value = bu.getString("filePath");
					String orig_value = EBDic.getEBDicAudioLibraryPath(this);
					// A missing "filePath" extra gives null, and null never equals the current
					// path, so it is stored as a change too.
					if(!orig_value.equals(value))
					{
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
						pref.edit().putString("audio_library_path", value).commit();	
						// The saved list file is deleted before parseSoundMDDFiles runs, and
						// updateList then rebuilds the rows from the newly parsed shared list.
						final File file_audioMdd = new File(EBDic.getDataEBDicDir(this)+"/data", "mdd_audio_list.dat");
						if (file_audioMdd.exists()) 
						{
							file_audioMdd.delete();
					    }
						EBDic.parseSoundMDDFiles(this);
						updateList();
					}
				}
    		}
		}
    }	    
}
