/*
 * Shows the dictionaries held in the shared EBDic lists as a drag-and-drop list. Each row can be
 * checked, reordered, or long-pressed for an info dialog, and the user can save, switch and delete
 * named dictionary orders. EBDic.selections, EBDic.dicsIndexes and EBDic.dics are static state
 * shared with the rest of the app; changes made here are pushed to the IWebHttpServer service as
 * start-service commands, and broadcasts from it close this screen. Per-dictionary settings are
 * edited through links in the info text, each opening a choice dialog that writes into
 * EBDic.dicInfos and redraws the text. A menu also imports gaiji map and alternate database files
 * on a background task and resets them from bundled assets on a worker thread, both while holding
 * IWebHttpServer.lock.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.drareza.webserver.IWebHttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DicNamesListActivity extends ListActivity {
	private static final String TAG = "DicNamesListActivity";
	/**
	 * Menu item ids are consecutive from Menu.FIRST; onOptionsItemSelected switches on these
	 * values, so each must stay distinct.
	 */
	private static final int MENU_SELECT_ALL = Menu.FIRST;
	private static final int MENU_UNSELECT_ALL = Menu.FIRST + 1;
	private static final int MENU_REVERSE_SELECT = Menu.FIRST + 2;
	private static final int MENU_ADD_ORDER = Menu.FIRST + 3;
	private static final int MENU_SELECT_ORDER = Menu.FIRST + 4;
	private static final int MENU_GAIJI_MAP = Menu.FIRST + 5;
	private BroadcastReceiver bcastReceiver;
    /**
     * One flag per row, shared by reference with the DragNDropAdapter built in onCreate or after
     * an order switch. The drag listener clears the dragged row's flag, and both drop and
     * stop-drag set every flag back to true. Its length must match EBDic.selections whenever it is
     * rebuilt.
     */
    boolean[] items_visiblity= null;
    /**
     * Static callback that receives "dic_refresh_path" after a downloaded dictionary is deleted;
     * it is assigned through setOnSettingsChangedListener and must be set before that deletion
     * runs.
     */
    public static EBDicSettings.OnSettingsChangedListener mListener;
    
    /**
     * On drop, all rows are made visible again before the adapter moves the item from one position
     * to the other, so the row hidden at drag start shows in its new place; invalidateViews makes
     * the visible rows rebind.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
        	EBLog.d("drag", "mDropListener");
        	
    		for (int i = 0; i < DicNamesListActivity.this.items_visiblity.length; i++) {
    			DicNamesListActivity.this.items_visiblity[i] = true;
            }
        	
            ListAdapter adapter = getListAdapter();
            if(adapter instanceof DragNDropAdapter){
                ((DragNDropAdapter)adapter).onDrop(from, to);
                getListView().invalidateViews();
            }
        }
    };
    
    /**
     * Delegates removal of a row to the adapter and redraws; nothing happens when the current
     * adapter is not a DragNDropAdapter, as when onCreate set it to null.
     */
    private RemoveListener mRemoveListener =
        new RemoveListener() {
        public void onRemove(int which) {
            ListAdapter adapter = getListAdapter();
            if(adapter instanceof DragNDropAdapter){
                ((DragNDropAdapter)adapter).onRemove(which);
                getListView().invalidateViews();
            }
        }
    };

	/**
	 * Bit flags for the search-method mask, which is a hexadecimal string in the first field of a
	 * dictionary's info; getStringDictionaryInfo tests each bit separately, so a dictionary can
	 * list several methods.
	 */
	final int EB_WORD_SEARCH_METHOD = 0x0001;
	final int EB_ENDWORD_SEARCH_METHOD = 0x0002;
	final int EB_EXACTWORD_SEARCH_METHOD = 0x0004;
	final int EB_CROSS_SEARCH_METHOD = 0x0008;
	final int EB_MULTI_SEARCH = 0x00010;
	final int EB_MENU_SEARCH = 0x00020;
	final int EB_IMAGE_MENU_SEARCH = 0x00040;
	final int EB_COPYRIGHT_SEARCH = 0x00080;

	final int EB_DISC_EB = 0;
	final int EB_DISC_EPWING = 1;

	final int EB_CHARCODE_ISO8859_1 = 1;
	final int EB_CHARCODE_JISX0208 = 2;
	final int EB_CHARCODE_JISX0208_GB2312 = 3;

	int delete_type = 0;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.dragndroplistview);
		// Cleared on entry so that onResume finishes this screen only for a change the web server
		// reports after it was opened.
		IWebHttpServer.ui_search_dics_change = false;
		// Maps the setting to a requested orientation: 0 follows the sensor, 1 the user's
		// preference, 2 portrait, 3 landscape; any other value leaves the default orientation.
		if (EBDicSettings.orientation==0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			if ( EBDicSettings.orientation==1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			} else if ( EBDicSettings.orientation==2) { 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if ( EBDicSettings.orientation==3) { 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
    	}		
		
    	// The title names the active order when one is set; otherwise it depends on whether full
    	// search is in use.
    	if (EBDic.dic_order_name!=null) {
        	setTitle(getString(R.string.dictnamesList_title) + " - " + EBDic.dic_order_name);
    	} else if ( EBDic.use_full_search ) {
    		setTitle(getString(R.string.search_dics_setting));
    	} else {
    		setTitle(getString(R.string.dictionaries));
    	}
    	// The adapter is only built when there is at least one dictionary. It receives the live
    	// shared lists, so toggles and moves made through it change EBDic state directly, and
    	// items_visiblity starts with every row shown.
    	if (EBDic.selections != null && EBDic.selections.size()>0) {
    		items_visiblity = new boolean[EBDic.selections.size()];
    		for (int i = 0; i < EBDic.selections.size(); i++) {
    			items_visiblity[i] = true;
            }    		
        	setListAdapter(new DragNDropAdapter(this, EBDic.selections, EBDic.dicsIndexes, 
    				new int[] {R.layout.dragitem},
    				new int[] {R.id.TextView01, R.id.ImageView01, R.id.CheckBox01}, EBDic.dics, items_visiblity));
    	} else {
        	// With an empty or missing selection list the list is left without an adapter.
        	setListAdapter(null);
    	}
		ListView listView = getListView();
		// Long-pressing a row opens that dictionary's info dialog; the drag listeners are attached
		// only when the layout supplies a DragNDropListView.
		DicsListItemLongClickListener itemLongClickListener = new DicsListItemLongClickListener();
		listView.setOnItemLongClickListener(itemLongClickListener);
    	if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
    		((DragNDropListView) listView).setDragListener(mDragListener);
    		((DragNDropListView) listView).setDragItemLongClickListener(mDragItemLongClickListener);
    	}
    }

    /**
     * Offers the move-to-top or move-to-bottom dialog for the long-pressed row.
     */
    private DragNDropListView.DragItemLongClickListener mDragItemLongClickListener = new DragNDropListView.DragItemLongClickListener() {
		@Override
		public boolean onLongClick(int pos) {
			showMoveItemDialog(pos);
			return true;
		}
    };
    
    /**
     * Hides the row being dragged, including its icon, and marks its slot invisible so the adapter
     * does not draw it while the floating copy moves; onStopDrag restores every slot and redraws.
     */
    private DragListener mDragListener = new DragListener() 
    {
       int backgroundColor = 0xe0103010;
       int defaultBackgroundColor;
       @Override
		public void onStartDrag(View itemView, int pos) {
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);

			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null) {
				iv.setVisibility(View.INVISIBLE);
			}

			DicNamesListActivity.this.items_visiblity[pos] = false;
		}

		@Override
		public void onDrag(int x, int y, ListView listView, int pos) {

		}

		@Override
		public void onStopDrag(View itemView, int pos) {
			for (int i = 0; i < DicNamesListActivity.this.items_visiblity.length; i++) {
				DicNamesListActivity.this.items_visiblity[i] = true;
			}


			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				getListView().invalidateViews();
			}
		}
    };
    
    /**
     * Builds the HTML body of the info dialog from the '|'-separated info fields. infos[0] is the
     * hexadecimal search-method mask, infos[1] the directory and infos[2] the name; the file name
     * comes from infos[3] for type 1 and 2 dictionaries or from infos[5] for EPWING. Setting
     * entries are anchors whose href is "setting:value"; callers swap them for MyURLSpan so a tap
     * opens showDictionarySettingDialog. book_index selects the format fields, while
     * per-dictionary settings are read through dicsIndexes at position.
     */
    String getStringDictionaryInfo(int position, int book_index, String[] infos, boolean downloadDict ) {
		String space = "&nbsp;&nbsp;";
		String item = "&#11093;";
		String msg = "";
		String ss = "";
		
		String dic_b_format = "EPWING";
		String s_methods = infos[0];
		String path = infos[1];
		String s = infos[2];
		if ( EBDic.dicInfos[book_index].type == 1 ) {
			dic_b_format = "STARDICT";
			ss = infos[3];
		} else if ( EBDic.dicInfos[book_index].type == 2 ) {
			dic_b_format = "MDICT";
			ss = infos[3];
		} else {
			// EPWING info: count, version, file name
			Integer.parseInt(infos[3]);
			Integer.parseInt(infos[4]);
			ss = infos[5];
		}
		msg += item + getString(R.string.dic_format) + ":<br>";
		msg += space + dic_b_format + "<br><br>";
		
		if (downloadDict) {
			msg += item + getString(R.string.info_dic_download) + "<br><br>";
		}
		
		if (EBDic.dicInfos[book_index].type == 0 ) {
			msg += item + "ID" + ":<br>";
			msg += space + EBDic.getDicDirectoryName(book_index) + "<br><br>";
		}
		
		msg += item + getString(R.string.a_dic_path) + ":<br>";
		// A slash is only inserted when the directory lacks one, so "/sd/dic" with file "HONMON"
		// gives "/sd/dic/HONMON".
		if ( path.endsWith("/") ) {
			msg += space + path + ss + "<br><br>";
		} else {
			msg += space + path + "/" + ss + "<br><br>";
		}


		msg += item + getString(R.string.corpus_selection_heading) + ":<br>";
		// The mask is parsed as base 16, so "0b" becomes 11 = 0x1|0x2|0x8 and lists begin, end and
		// cross search but not exact search. A string that is not hexadecimal throws
		// NumberFormatException.
		int methods = Integer.parseInt(s_methods, 16);
		if ( (methods&EB_WORD_SEARCH_METHOD) > 0 ) {
			msg += space + getString(R.string.corpus_begin) + "<br>";
		}

		if ( (methods&EB_ENDWORD_SEARCH_METHOD) > 0 ) {
			msg += space + getString(R.string.corpus_end) + "<br>";
		}

		if ( (methods&EB_EXACTWORD_SEARCH_METHOD) > 0 ) {
			msg += space + getString(R.string.corpus_exact) + "<br>";
		}

		if ( (methods&EB_CROSS_SEARCH_METHOD) > 0 ) {
			msg += space + getString(R.string.corpus_cross) + "<br>";
		}

		if ( (methods&EB_MULTI_SEARCH) > 0 ) {
			msg += space + getString(R.string.corpus_multi_search) + "<br>";
		}

		if ( (methods&EB_MENU_SEARCH) > 0 ) {
			msg += space + getString(R.string.corpus_menu) + "<br>";
		}

		if ( (methods&EB_IMAGE_MENU_SEARCH) > 0 ) {
			msg += space + getString(R.string.dialog_image_menu_title) + "<br>";
		}

		if ( (methods&EB_COPYRIGHT_SEARCH) > 0 ) {
			msg += space + getString(R.string.dialog_copyright_title) + "<br>";
		}
		msg += "<br>";
		// A size of zero or less falls back to the global text view size, so the link always
		// carries a usable current value.
		int paragraph_size = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].paragrah_size;
		if (paragraph_size<=0) { 
			paragraph_size = EBDicSettings.TextViewSize;
		}
		msg += item +"<a href='paragraph_size:" + paragraph_size + "'>" + getString(R.string.text_view_size) + "</a>:" + space + paragraph_size;
		msg += "<br>";
		msg += "<br>";
		int percent_font_size_value = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].percent_font_size;
		// The stored value is a step count around 100 percent: with a step of 10, a stored 2 shows
		// as 120% and -1 as 90%. The link carries the raw step count, not the percentage.
		int percent_font_size = EBDic.DIC_FONT_SIZE_STEP*percent_font_size_value+100;
		msg += item +"<a href='dictionary_font_size:" + percent_font_size_value + "'>" + getString(R.string.dic_context_font_size) + "</a>:" + space + percent_font_size+"%";
		msg += "<br>";
		
		if (EBDic.dicInfos[book_index].type == 0 ) {
			// epwing_baseline indexes these three labels directly, so only 0, 1 and 2 are valid;
			// the setting dialog for type 1 uses the same labels in the same order.
			String[] options = {getString(R.string.epwing_setting_value), getString(R.string.no), getString(R.string.yes)};
			// The title reuses the global baseline setting's label with the word "EPWING" removed
			// and trimmed, since this entry only appears for EPWING (type 0) dictionaries.
			String baseline_title = getString(R.string.more_settings_use_baseline_grid).replaceAll("EPWING", "").trim();
			int epwing_baseline = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].epwing_baseline;
			msg += "<br>";
			msg += item +"<a href='epwing_baseline:" + epwing_baseline + "'>" + baseline_title + "</a>:" + space + options[epwing_baseline];
			msg += "<br>";
		}
	
		if (EBDic.PROFESSION_VERSION) {
			msg += "<br>";
			int chinese_convert = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].chinese_convert;
			// chinese_convert indexes these two labels, so only 0 and 1 are valid; the setting
			// dialog for type 3 offers the same pair.
			String[] ch_options = {getString(R.string.epwing_setting_value), getString(R.string.no)};
			String chinese_convert_title = getString(R.string.more_settings_chinese_convert);
			msg += item +"<a href='chinese_convert:" + chinese_convert + "'>" + chinese_convert_title + "</a>:" + space + ch_options[chinese_convert];
			msg += "<br>";
			}
		
		return msg;
    }
    
	/**
	 * Back returns to the EBDic activity with an action extra naming a dictionary change, reusing
	 * the instance already on the stack, and closes this screen; other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, EBDic.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("action", "com.drareza.ebdic.dictinoaryChange");
            startActivity(intent);			

			finish();
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EBLog.v(TAG, "onResume");
		// The receiver is registered here and removed in onPause, so broadcasts close the screen
		// only while it is in the foreground.
		registerServerReceiver();
		
		// If the web server changed the search dictionaries while this screen was in the
		// background, the list shown is stale, so the screen closes and the flag is reset.
		if ( IWebHttpServer.ui_search_dics_change ) {
    		finish();
    		IWebHttpServer.ui_search_dics_change = false;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		EBLog.v(TAG, "onPause");
		// Nulled after unregistering so a later pause cannot unregister the same receiver twice.
		if ( bcastReceiver != null ) {
			unregisterReceiver(bcastReceiver);
			bcastReceiver = null;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		EBLog.v(TAG, "onStop");
	}
	
	public void onDestroy() {
		EBLog.v(TAG, "onDestroy");		
		super.onDestroy();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are only offered when there are dictionaries. Order management needs the
		// profession version or full search, and the gaiji map entry also needs at least one
		// EPWING dictionary among them.
		if (EBDic.selections != null && EBDic.selections.size()>0)		
		{
			menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, R.string.menu_dic_list_select_all);
			menu.add(Menu.NONE, MENU_UNSELECT_ALL, Menu.NONE, R.string.menu_dic_list_unselect_all);
			menu.add(Menu.NONE, MENU_REVERSE_SELECT, Menu.NONE, R.string.menu_reverse_select);
			if (EBDic.PROFESSION_VERSION || EBDic.use_full_search) {
				menu.add(Menu.NONE, MENU_ADD_ORDER, Menu.NONE, R.string.menu_dic_list_add_order);
				menu.add(Menu.NONE, MENU_SELECT_ORDER, Menu.NONE, R.string.menu_dic_list_select_order);
			}
			if ((EBDic.PROFESSION_VERSION || EBDic.use_map_file) && EBDic.haveEpwingInDics) {
				menu.add(Menu.NONE, MENU_GAIJI_MAP, Menu.NONE, R.string.gaiji_map_alternate);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {    		
    		// The three selection actions rewrite the shared EBDic.selections in place and then
    		// ask the adapter to rebind; they cast the list's adapter to DragNDropAdapter, which
    		// onCreate installs whenever selections is non-empty.
    		case MENU_SELECT_ALL:
    			if (EBDic.selections != null && EBDic.selections.size()>0) {
		    		ArrayList<Boolean> selections = EBDic.selections;
		    		for(int i = 0; i < selections.size(); i++) {
	            		selections.set(i,true);
		            }
		    		((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
    			}
    			break;
    		case MENU_UNSELECT_ALL:
    			if (EBDic.selections != null && EBDic.selections.size()>0) {
		    		ArrayList<Boolean> selections = EBDic.selections;
		    		for(int i = 0; i < selections.size(); i++) {
	            		selections.set(i,false);
		            }
		    		((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
    			}
    			break;
    		case MENU_REVERSE_SELECT:
    			if (EBDic.selections != null && EBDic.selections.size()>0) {
		    		ArrayList<Boolean> selections = EBDic.selections;
		    		// Inverts every entry, so [true, false, true] becomes [false, true, false].
		    		for(int i = 0; i < selections.size(); i++) {
		    			if ( selections.get(i) ) {
		    				selections.set(i,false);
		    			} else {
		    				selections.set(i,true);
		    			}
		            }
		    		((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
    			}
   			break;
        case MENU_ADD_ORDER:
        	showCreateDicsOrderDialog();
        	break;
        case MENU_SELECT_ORDER:
        	ShowOrdersSelectionDialog();
        	break;
        case MENU_GAIJI_MAP:
        	showGaijiMapDialog();
        	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The order-name dialog and its text field; dbNameEdit is read by OrderButtonOnClick and is
	 * also used to hide the keyboard.
	 */
	Dialog dbfileDialog;
	EditText dbNameEdit;

	/**
	 * The positive button's click listener is replaced after show(), since AlertDialog only
	 * creates its buttons then. With a plain View.OnClickListener the dialog stays open on OK, so
	 * a rejected name can be corrected, and only OrderButtonOnClick dismisses it.
	 */
	void showCreateDicsOrderDialog(){
		if ( dbfileDialog != null && dbfileDialog.isShowing() ) {
			dbfileDialog.dismiss();
		}
		dbfileDialog =  CreateDicsOrderDialog();
    	dbfileDialog.show();
    	OrderButtonOnClick buttonOnClick = new OrderButtonOnClick();
    	((AlertDialog)dbfileDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(buttonOnClick);
	}
	protected Dialog CreateDicsOrderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) DicNamesListActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.createdbfile, null);
		builder.setView(layout);
		dbNameEdit = (EditText) layout
				.findViewById(R.id.dbfilenameEdit);
		// The soft keyboard is forced open so the name can be typed at once;
		// DialogOrderButtonClickHandler and OrderButtonOnClick hide it again.
		InputMethodManager inputMethodManager =
		        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		builder.setTitle(R.string.dialog_order_name);

		// The builder's positive handler does nothing here; OrderButtonOnClick takes over that
		// button in showCreateDicsOrderDialog.
		builder.setPositiveButton(R.string.ok,
				new DialogButtonClickHandler());

		builder.setNegativeButton(R.string.cancel,
				new DialogOrderButtonClickHandler());

		dbfileDialog = builder.create();

		return dbfileDialog;
	}
	
	/**
	 * Index of the active order in EBDic.mDicOrderList, used as the preselected item and compared
	 * against the tap in DialogOrdersSelectionClickHandler.
	 */
	int current_order_index = 0;
	Dialog mOrdersSelectionDialog = null;
    void ShowOrdersSelectionDialog() {
		String[] order_options = null;
        // The active order's position is found by name; when no order is active or the list is
        // missing, the dialog lists nothing and the index is reset to 0.
        if (EBDic.mDicOrderList != null && EBDic.dic_order_name!=null) {
        	order_options = new String[EBDic.mDicOrderList.size()];
        	for (int i=0; i < EBDic.mDicOrderList.size();i++) {
        		DicOrder order = EBDic.mDicOrderList.get(i);
        		order_options[i] = order.getName();
        		if ( order_options[i].equals(EBDic.dic_order_name) ) {
        			current_order_index = i;
        		}
        	}
        }
		
        if ( order_options==null ) {
        	order_options = new String[0];
    		current_order_index = 0;
        }
        
        
		if ( mOrdersSelectionDialog != null && mOrdersSelectionDialog.isShowing() ) {
			mOrdersSelectionDialog.dismiss();
		}

		mOrdersSelectionDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.menu_dic_list_select_order)
				.setSingleChoiceItems(order_options, current_order_index,
						new DialogOrdersSelectionClickHandler())
				.setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();
		
		((AlertDialog)mOrdersSelectionDialog).getListView()
		.setOnItemLongClickListener(new DialogOrdersSelectionLongClickHandler());
		
		mOrdersSelectionDialog.show();
    }

	/**
	 * Shared cancel handler for several dialogs: it dismisses and clears mDictionarySettingDialog,
	 * while the positive case does nothing.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:		
					break;
				case DialogInterface.BUTTON_NEGATIVE:
		    		dialog.dismiss();
		    		mDictionarySettingDialog = null;
					break;
			}
		}
	}
	
	/**
	 * Tapping the order already in use only dismisses. Otherwise the current list state is first
	 * saved into the outgoing order and reported to the server under that order's name, then the
	 * new order is applied and announced. The adapter is rebuilt with a fresh visibility array
	 * because the applied order may hold a different number of dictionaries.
	 */
	public class DialogOrdersSelectionClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			if ( clicked != current_order_index ) {
				current_order_index = clicked;
				EBDic.dicOrder_update(DicNamesListActivity.this, 
						EBDic.dic_order_name, EBDic.dics, EBDic.selections, EBDic.dicsIndexes, false);
				notifyServer("cmd_capture_dics_selection_change", 0, EBDic.dic_order_name);
				DicOrder order = EBDic.mDicOrderList.get(clicked);
				EBDic.dicOrder_setOrder(DicNamesListActivity.this, order, true);
				
				
				notifyServer("cmd_dics_selection_change", EBDic.current_use_dics_index);
				items_visiblity = new boolean[EBDic.selections.size()];
	    		for (int i = 0; i < EBDic.selections.size(); i++) {
	            		items_visiblity[i] = true;
	            }  
		        setListAdapter(new DragNDropAdapter(DicNamesListActivity.this, EBDic.selections, EBDic.dicsIndexes, 
						new int[] {R.layout.dragitem},
						new int[] {R.id.TextView01, R.id.ImageView01, R.id.CheckBox01}, EBDic.dics, items_visiblity));
				setTitle(getString(R.string.dictnamesList_title) + " - " + EBDic.dic_order_name);
				dialog.dismiss();
			} else {
				dialog.dismiss();
			}
		}
	}
	
	String order_delete_name = null;	
	/**
	 * Stores the long-pressed order's name in order_delete_name, which
	 * ShowConfirmDeleteOrderDialog and its handler read.
	 */
	public class DialogOrdersSelectionLongClickHandler implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			EBLog.v(TAG, "[DialogSearchHistoryLongClickHandler] position = "+ position);
			order_delete_name = EBDic.mDicOrderList.get(position).getName();
			
			ShowConfirmDeleteOrderDialog();
			return true;
		}
	}

	Dialog mConfirmDeleteDialog = null;
	void ShowConfirmDeleteOrderDialog() {
		// For the Japanese locale the quoted name goes before the title text; elsewhere it follows
		// with a question mark, so a title "Delete" and order "Work" read Delete "Work" ?.
		Locale locale = Locale.getDefault();
		String title = (String) getText(R.string.dialog_delete_db_confirm_title);
		if ( locale.equals(Locale.JAPAN) ) {
			title = "\""+order_delete_name+"\" "+ title;
		} else {
			title += " \"" + order_delete_name + "\" " + "?";
		}
		
		if ( mConfirmDeleteDialog != null && mConfirmDeleteDialog.isShowing() ) {
			mConfirmDeleteDialog.dismiss();
		}

		mConfirmDeleteDialog = new AlertDialog.Builder(this)
				.setTitle(title)				
				.setPositiveButton(R.string.yes, new ConfirmDeleteOrderDialogButtonClickHandler())
				.setNegativeButton(R.string.no, new ConfirmDeleteOrderDialogButtonClickHandler())
				.create();
		mConfirmDeleteDialog.show();
	}

	public class ConfirmDeleteOrderDialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:	
					// The active order, and the capture order when the server keeps a separate
					// one, cannot be deleted; a toast explains and the dialogs stay open.
					if (EBDic.dic_order_name!=null && order_delete_name.equals(EBDic.dic_order_name)) {
						Toast.makeText(DicNamesListActivity.this, R.string.toast_current_order_no_deleted, Toast.LENGTH_SHORT).show();
						break;
					} else if ( IWebHttpServer.use_separate_capture_order && 
							IWebHttpServer.dic_order_name_capture != null && 
							order_delete_name.equals(IWebHttpServer.dic_order_name_capture) ) {
						Toast.makeText(DicNamesListActivity.this, R.string.toast_current_capture_order_no_deleted, Toast.LENGTH_SHORT).show();
						break;
					}

					// After deletion both the confirmation and the order list are dismissed, since
					// the list would still show the deleted name.
					EBDic.dicOrder_delete(DicNamesListActivity.this, order_delete_name, true);
					notifyServer("cmd_dics_selection_change", EBDic.current_use_dics_index);
					dialog.dismiss();
					if ( mOrdersSelectionDialog != null) {
						mOrdersSelectionDialog.dismiss();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}

	/**
	 * Sends a command to the IWebHttpServer service as a start-service intent; the int value
	 * travels widened to long under "command_value".
	 */
	void notifyServer(String cmd, int value) {
		Intent intent = new Intent(this, IWebHttpServer.class);
	    intent.setAction("com.drareza.webserver.servicecommand");
	    intent.putExtra("command", cmd);
	    intent.putExtra("command_value",(long)value);
	    startService(intent);
	}

	/**
	 * Same as the two-argument form, with a string added under "command_value_string".
	 */
	void notifyServer(String cmd, int value, String word) {
		Intent intent = new Intent(this, IWebHttpServer.class);
		intent.setAction("com.drareza.webserver.servicecommand");
		intent.putExtra("command", cmd);
		intent.putExtra("command_value",(long)value);
        intent.putExtra("command_value_string", word);
		startService(intent);
	}
	
	/**
	 * Either action closes this screen; the filter also names the "ebdic" category.
	 */
	void registerServerReceiver() {
		IntentFilter filter = new IntentFilter();
			filter.addAction("com.drareza.ebdic.setDics");
			filter.addAction("com.drareza.ebdic.webserverGetDics");
		
		filter.addCategory("ebdic");
		bcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.drareza.ebdic.setDics".equalsIgnoreCase(intent
						.getAction())) {
					finish();
				} else if ("com.drareza.ebdic.webserverGetDics"
						.equalsIgnoreCase(intent.getAction())) {
					finish();
				}
			}
		};
		registerReceiver(bcastReceiver, filter);
	}
    
    /**
     * Shows the info dialog for one list row. The HTML is rendered with the shared image getter,
     * then each URLSpan is swapped for a MyURLSpan bound to this text view, scroll view and row
     * position, so tapping a setting opens an in-app choice dialog. The neutral button depends on
     * the dictionary: delete for a downloaded one, gaiji map import for an EPWING one when the map
     * feature is on, and none otherwise. The positive button is labelled cancel and only
     * dismisses.
     */
    void ShowDictionaryInfo(String title, String msg, String dic_path, boolean downloadDict, int book_index, int position ) {
		View view = null;
        Dialog aboutDialog = null;
		LayoutInflater factory = LayoutInflater.from(this);

		view = factory.inflate(R.layout.dictionary_info, null);

		TextView textview = (TextView) view.findViewById(R.id.info_msg);
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		
		EBDic.imgGetter.setSettings(EBDicSettings.ListfontSize, EBDicSettings.FontImageAlgorithm, EBDic.img_storage, this);
		textview.setText(Html.fromHtml(msg, EBDic.imgGetter, null));
		
		ScrollView scroll = (ScrollView) view.findViewById(R.id.scroll_info_msg);
		
		// replace the plain links with setting links handled in-app
		CharSequence text = textview.getText();
	    // Spans are read from the displayed text and copied into a new builder; each link's start
	    // and end are taken from the original, so the replacement covers the same characters.
	    if (text instanceof Spannable) {
	        int end = text.length();
	        Spannable sp = (Spannable) textview.getText();
	        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			for( URLSpan url : urls ) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), textview, scroll, position);
	            style.removeSpan(url);
	            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        textview.setText(style);
	    } 
	    
	    String dic_name = null;
		// Only EPWING (type 0) dictionaries get a directory name, and that name also gates the
		// gaiji map button below.
		if (EBDic.dicInfos[book_index].type == 0 ) {
			dic_name = EBDic.getDicDirectoryName(book_index);	
		}
        
        if (aboutDialog!=null && aboutDialog.isShowing()) {
        	aboutDialog.dismiss();
        }

        if ( downloadDict ) {
        aboutDialog = new AlertDialog.Builder(this)
        		.setTitle(title)
        		.setView(view)
        		.setPositiveButton(R.string.cancel,
        				new ConfirmAboutDialogButtonClickHandler(dic_path))
        				.setNeutralButton(R.string.delete,
        						new ConfirmAboutDialogButtonClickHandler(dic_path)).create();
        } else {
    		if ( dic_name != null && (EBDic.PROFESSION_VERSION || EBDic.use_map_file) ) {
    	    	 aboutDialog = new AlertDialog.Builder(this)
    	         		.setTitle(title)
    	         		.setView(view)
    	         		.setPositiveButton(R.string.cancel,
    	         				new ConfirmAboutDialogButtonClickHandler(dic_path))
    	         				.setNeutralButton(R.string.gaiji_map,
        	         						new MapAboutDialogButtonClickHandler(dic_name, title)).create();
    	         				
    		} else {
    			aboutDialog = new AlertDialog.Builder(this)
                		.setTitle(title)
                		.setView(view)
                		.setPositiveButton(R.string.cancel,
                				new ConfirmAboutDialogButtonClickHandler(dic_path)).create();
    		}
        }
        
        aboutDialog.show();		
    }

	/**
	 * Holds the dictionary path so the neutral (delete) button can pass it to the delete
	 * confirmation; the other buttons only dismiss.
	 */
	public class ConfirmAboutDialogButtonClickHandler implements DialogInterface.OnClickListener {

		String path = null;
		public ConfirmAboutDialogButtonClickHandler(String dic_path) {
			path = dic_path;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
		            dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					ShowConfirmDeleteDictDialog(path);
		            break;
			}
		}
	}

	/**
	 * The neutral button starts the map file picker for this dictionary, passing its directory
	 * name and, as the full name, the dialog title.
	 */
	public class MapAboutDialogButtonClickHandler implements DialogInterface.OnClickListener {

		String dic_name = null;
		String dic_full_name = null;
		public MapAboutDialogButtonClickHandler(String dic_name, String dic_full_name) {
			this.dic_name = dic_name;
			this.dic_full_name = dic_full_name;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
		            dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					choiceMapFileToImport(dic_name, dic_full_name);
		            break;
			}
		}
	}

	Dialog mConfirmDeleteDictDialog = null;
	void ShowConfirmDeleteDictDialog(String path) {
		if ( mConfirmDeleteDictDialog != null && mConfirmDeleteDictDialog.isShowing() ) {
			mConfirmDeleteDictDialog.dismiss();
		}

		mConfirmDeleteDictDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_delete_word_confirm_title)				
				.setPositiveButton(R.string.yes, new ConfirmDeleteDictDialogButtonClickHandler(path))
				.setNegativeButton(R.string.no, new ConfirmDeleteDictDialogButtonClickHandler(path))
				.create();
		mConfirmDeleteDictDialog.show();
	}
	
	/**
	 * On yes, the active order is saved first, then the dictionary's download folder is deleted,
	 * the screen closes, and mListener is told to refresh the dictionary path.
	 */
	public class ConfirmDeleteDictDialogButtonClickHandler implements DialogInterface.OnClickListener {
		
		String path = null;
		public ConfirmDeleteDictDialogButtonClickHandler(String dic_path) {
			path = dic_path;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:		
				{
					dialog.dismiss();
					if (EBDic.dic_order_name!=null) {
						EBDic.dicOrder_update(DicNamesListActivity.this,
								EBDic.dic_order_name, EBDic.dics, EBDic.selections, EBDic.dicsIndexes, false);	
					}
					String dl_path = EBDic.getDataEBDicDir(DicNamesListActivity.this);
					dl_path += "/Downloads";
					String delete_path = path;
					EBLog.d("ddk", "path="+path);
					// delete the whole download folder of this dictionary
					int index = path.indexOf("/",dl_path.length()+1);
					EBLog.d("ddk", "index="+index);
					if ( index >= 0 ) {
						delete_path = path.substring(0,index);
					}
					EBLog.d("ddk", "delete_path="+delete_path);
					EBDicSettings.deleteDirectory(new File(delete_path));
					finish();
					mListener.onSettingsChanged("dic_refresh_path", EBDicSettings.sdcardEbdicDir);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
					break;
			}
		}
	}
	
	/**
	 * Cancel on the order-name dialog hides the forced keyboard before dismissing; the positive
	 * case does nothing here.
	 */
	public class DialogOrderButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:

					break;
				case DialogInterface.BUTTON_NEGATIVE:
		            if (dbNameEdit != null) {
		                InputMethodManager imm = (InputMethodManager)getSystemService(
		                        Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(dbNameEdit.getWindowToken(), 0);
		            }	
		    		dialog.dismiss();
		    		dbfileDialog = null;
					break;
			}
		}
	}
	
	/**
	 * Rejects an empty name, or one already used by an order, with a toast and keeps the dialog
	 * open. Otherwise it hides the keyboard, saves the active order's current state, and adds the
	 * new order from the current lists. It then makes the new order active, notifies the server
	 * and updates the title before dismissing.
	 */
	private class OrderButtonOnClick implements View.OnClickListener {
		public void onClick(View v) {
            if (dbNameEdit != null) {
            	String name = dbNameEdit.getText().toString();
            	if ( name != null && name.length()>0 ) {
            		if ( EBDic.dicOrder_checkName(name) ) {
            			Toast.makeText(DicNamesListActivity.this, "\""+name+"\" "+getText(R.string.toast_db_alread_existed), Toast.LENGTH_SHORT).show();
            		} else {
            			   InputMethodManager imm = (InputMethodManager)getSystemService(
			                        Context.INPUT_METHOD_SERVICE);
			                imm.hideSoftInputFromWindow(dbNameEdit.getWindowToken(), 0);
			                if (EBDic.dic_order_name!=null) {
								EBDic.dicOrder_update(DicNamesListActivity.this,
										EBDic.dic_order_name, EBDic.dics, EBDic.selections, EBDic.dicsIndexes, false);
							}
							EBDic.dicOrder_add(DicNamesListActivity.this, name, EBDic.dics, EBDic.selections, EBDic.dicsIndexes, true);
							EBDic.dicOrder_setName(name, DicNamesListActivity.this);
							notifyServer("cmd_dics_selection_change", EBDic.current_use_dics_index);
						    setTitle(getString(R.string.dictnamesList_title) + " - " + EBDic.dic_order_name);
							String message = (String)getText(R.string.toast_db_is_created_successfully);
							Toast.makeText(DicNamesListActivity.this, "\""+name+"\" "+message, Toast.LENGTH_SHORT).show();
		                    dbfileDialog.dismiss();
		                    dbfileDialog  = null;
            		}
            	} else {
            		Toast.makeText(DicNamesListActivity.this, R.string.toast_db_name_is_invaild, Toast.LENGTH_SHORT).show();
            	}

            }
 
		}
		
	}
	
	/**
	 * Static setter for the callback used after a dictionary deletion; the listener is kept in a
	 * static field, so it outlives this activity.
	 */
	public static void setOnSettingsChangedListener(EBDicSettings.OnSettingsChangedListener listener)
	{
		mListener = listener;
	}
	
	
	/**
	 * Request codes for the three file pickers; onActivityResult tells the results apart by them.
	 */
	static final int IMPOT_FROM_SD_CARD = 1;
	static final int IMPOT_DIR_FROM_SD_CARD = 2;
	static final int IMPOT_MAP_FROM_SD_CARD = 3;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A single gaiji map file for one dictionary: the result's folder and file name are joined
		// and imported on an ImporMapTask of type 0, labelled with the dictionary names from the
		// result.
		if (requestCode == IMPOT_FROM_SD_CARD) {
			if (resultCode != RESULT_CANCELED)
			{
				String filePath = intent.getExtras().getString("filepath");
				String fileName = intent.getExtras().getString("fileName");
				String dicName = intent.getExtras().getString("dicName");
				String dicFullName = intent.getExtras().getString("dicFullName");
				int export_type = intent.getExtras().getInt("export_type");
				EBLog.d("map", "filePath=" + filePath);
				EBLog.d("map", "fileName=" + fileName);
				EBLog.d("map", "dicName=" + dicName);
				new ImporMapTask(filePath+File.separator+fileName,dicName,dicFullName,null,0).execute();
			}
		} else if (requestCode == IMPOT_DIR_FROM_SD_CARD) {
			// A directory: every ".MAP" file found in it is listed for confirmation, and only on
			// OK does one type 1 task import them all in turn; when none are found a toast says
			// so.
			if (resultCode != RESULT_CANCELED && intent != null) {
				Bundle extras=intent.getExtras();
	            if (extras!=null) {
	            	String value=extras.getString("filePath");
	            	File[] fmaps = EBDic.findFiles(value, new String[] {".MAP"});

	            	if ( fmaps != null && fmaps.length > 0 ) {
	            		final String[] filePaths = new String[fmaps.length];
	            		final String[] fileNames = new String[fmaps.length];
	            		for (int i=0;i<fmaps.length;i++) {
		            		filePaths[i] = fmaps[i].getAbsolutePath();
		            		fileNames[i] = fmaps[i].getName();
	            		}	            		
	            		Runnable exe = new Runnable() {
							@Override
							public void run() {
			            		new ImporMapTask(null,null,null,filePaths,1).execute();
							}
	            		};
	            		
	            		ShowMapFilesListDialog(fileNames, exe);
	            	} else {
	            		Toast.makeText(DicNamesListActivity.this, R.string.gaiji_map_no_file, Toast.LENGTH_SHORT).show();
	            	}
            	}
			}
		} else if (requestCode == IMPOT_MAP_FROM_SD_CARD) {
			// An alternate database file: the file name is also passed as the dictionary name, so
			// a name ending in ".ini" makes the task report as an alternate database import.
			if (resultCode != RESULT_CANCELED)
			{
				String filePath = intent.getExtras().getString("filePath");
				String fileName = intent.getExtras().getString("fileName");
				new ImporMapTask(filePath+File.separator+fileName,fileName,fileName,null,0).execute();
			}
		}
	}
	
	/**
	 * Lists four actions by position: 0 picks a directory of map files, 1 resets the gaiji map, 2
	 * picks an alternate database file, 3 resets the alternate database.
	 * DialogGaijiMapClickHandler depends on this order.
	 */
	void showGaijiMapDialog() {
    	String[] options = {getString(R.string.select_directory_for_gaiji_map_import), getString(R.string.reset_gaiji_map),
    			getString(R.string.select_alternate_db), getString(R.string.reset_alternate_db)};
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.gaiji_map_alternate)
		.setSingleChoiceItems(options, -1, new DialogGaijiMapClickHandler())		
		.setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();
		dialog.show();		
	}
	
	public class DialogGaijiMapClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			if ( clicked == 0 ) {
				dialog.dismiss();
				choiceDirMapFileToImport();
			} else if ( clicked == 1 ) {
				dialog.dismiss();
				// The reset only runs after the user confirms in EBDic's confirmation dialog;
				// false selects the gaiji map.
				EBDic.OnConfirmAjaxExecute runResetDBMap = new EBDic.OnConfirmAjaxExecute() {
					@Override
					public void run(Context context, JSONObject json) {
						showResetDBMapProcess(false);
					}
				};
				
				EBDic.ShowConfirmAjaxDialog(R.string.reset_gaiji_map, R.string.confirm_reset_gaiji_map, 
						runResetDBMap, DicNamesListActivity.this, null);		
			} else if ( clicked == 2 ) {
				dialog.dismiss();
				choiceAlternateFileToImport();
			} else if ( clicked == 3 ) {
				dialog.dismiss();
				
				// Same confirmation flow, with true selecting the alternate database.
				EBDic.OnConfirmAjaxExecute runResetDBMap = new EBDic.OnConfirmAjaxExecute() {
					@Override
					public void run(Context context, JSONObject json) {
						showResetDBMapProcess(true);
					}
				};
				
				EBDic.ShowConfirmAjaxDialog(R.string.reset_alternate_db, R.string.confirm_reset_alternate_db, 
						runResetDBMap, DicNamesListActivity.this, null);		
			}
		}
	}
	
	/**
	 * Opens the path picker for a single map file; the dictionary names go along in the bundle,
	 * and the result comes back under IMPOT_FROM_SD_CARD.
	 */
	public void choiceMapFileToImport(String dicname, String dicfullname) {
		Intent intent = new Intent(this, PathSelectActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("DEFAULT_PATH", EBDicSettings.getSDCardPath());
		bundle.putInt("EXPORT_TYPE", 100);
		bundle.putInt("SELECT_TYPE", 1);
		bundle.putString("EXTRA_VALUE", dicname);
		bundle.putString("EXTRA_VALUE2", dicfullname);
		bundle.putString("CLASS_NAME", "DicNamesListActivity");
		bundle.putInt("SELECT_TYPE", 1);
		intent.putExtras(bundle);
		startActivityForResult(intent, IMPOT_FROM_SD_CARD);
	}
	/**
	 * File picker for the alternate database file, answered under IMPOT_MAP_FROM_SD_CARD.
	 */
	public void choiceAlternateFileToImport() {
		Intent intent = new Intent(this, PathSelectOtherActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("DEFAULT_PATH", Environment.getExternalStorageDirectory().toString());
		bundle.putString("CLASS_NAME", "DicNamesListActivity");
		bundle.putInt("SELECT_TYPE", 1);
		bundle.putInt("EXTRA_VALUE", 5);
		intent.putExtras(bundle);
		startActivityForResult(intent, IMPOT_MAP_FROM_SD_CARD);
	}
	/**
	 * Directory picker, with SELECT_TYPE 0, whose chosen folder is searched for ".MAP" files under
	 * IMPOT_DIR_FROM_SD_CARD.
	 */
	public void choiceDirMapFileToImport() {
		Intent intent = new Intent(this, PathSelectOtherActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("DEFAULT_PATH", Environment.getExternalStorageDirectory().toString());
		bundle.putString("CLASS_NAME", "DicNamesListActivity");
		bundle.putInt("SELECT_TYPE", 0);
		bundle.putInt("EXTRA_VALUE", 3);
		intent.putExtras(bundle);
		startActivityForResult(intent, IMPOT_DIR_FROM_SD_CARD);
	}

	/**
	 * Imports map files through EBDic.buildMap behind a progress dialog. Type 0 imports filePath
	 * alone and keeps buildMap's result; type 1 walks filePaths, deriving each name from the file
	 * name, and reports success if at least one file built. bini is set when dicName ends in
	 * ".ini" regardless of case, and only changes the dialog and toast texts.
	 */
	class ImporMapTask extends AsyncTask<String, String, String> {
		String filePath;
		String dicName;
		String dicFullName;
		String fileName;
		private ProgressDialog pDialog; 
		String[] filePaths;
		boolean bini = false;
		int dic_total_count = 0;
		int dic_current_index = 0;
		int result = 0;
		int total = 0;
		int type = 0;
		/**
		 * Set by either cancel path; the type 1 loop checks it after each file, so cancelling
		 * stops before the next file starts.
		 */
		boolean stop = false;
		public ImporMapTask(String filePath, String dicName,String dicFullName,
				String[] filePaths, int type) {
			this.filePath = filePath;
			this.dicName = dicName;
			this.dicFullName = dicFullName;
			this.filePaths = filePaths;
			this.type = type;
			// The batch size is known only for type 1; single imports leave it 0, and only batches
			// show the position string.
			if (type == 1 && filePaths != null) {
				dic_total_count = filePaths.length;
			}
			dic_current_index = 0;
			result = 0;
			bini = false;
			// dicName needs at least four characters for the suffix check, so "MAIN.INI" qualifies
			// and "ini" does not.
			if ( type == 0 && dicName != null && 
					dicName.length() >= 4 && 
					dicName.substring(dicName.length()-4).equalsIgnoreCase(".ini") ) {
				bini = true;
			}	
		}

		/**
		 * Shows the one-based position within the batch, e.g. " (2/5)" while the second of five
		 * files is built.
		 */
		String getDicProcessString() {
			return " (" + (dic_current_index + 1) + "/" + dic_total_count + ")";
		}
		
		/**
		 * Type 0 shows the dictionary name and path; a batch shows the current file and its
		 * position. The title switches to the alternate database import text when bini is set.
		 */
		void showDownloadProcessDialog() {
			pDialog = new ProgressDialog(DicNamesListActivity.this);

			if (type == 0) {
				pDialog.setMessage(dicFullName + ":\n" + filePath);
			} else {
				pDialog.setMessage(fileName + getDicProcessString());
			}
			if (bini) {
				pDialog.setTitle(R.string.alternate_db_import);
			} else {
				pDialog.setTitle(R.string.gaiji_map_import);
			}
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			// Cancelling either way tells EBDic to stop the running build and sets stop so the
			// loop goes no further.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					pDialog = null;
					EBDic.stopBuildMap();
					stop = true;
				}
			});
			pDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel), new DialogTaskButtonClickHandler());
			pDialog.setProgress(0);
			pDialog.show();
		}

		public class DialogTaskButtonClickHandler implements
				DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int clicked) {
				switch (clicked) {
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					pDialog = null;
					EBDic.stopBuildMap();
					stop = true;
					break;
				}
			}
		}

		/**
		 * Converts a line count into a percentage of total, so 250 of 1000 lines gives 25. It
		 * publishes with an empty message so onProgressUpdate keeps the current text. buildMap
		 * receives this task, which is the path by which progress reaches the dialog.
		 */
		void updateProgress(String dicname, int count) {
			int progress = (int) ((double) count / total * 100);

			publishProgress("", "" + progress);
		}

		/**
		 * Counts lines so progress can be scaled; any read failure yields 0.
		 */
		int getLineCount(File f) {
			int count = 0;
			try {
				InputStream is = new FileInputStream(f);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line = br.readLine();
				while (line != null) {
					count++;
					line = br.readLine();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				EBLog.d(TAG, e.getMessage());
				count = 0;
			}
			return count;
		}

		/**
		 * For a batch, the first file's name is set before the dialog is built, since the dialog
		 * message uses fileName.
		 */
		protected void onPreExecute() {
			if (type == 1) {
				filePath = filePaths[0];
				File f = new File(filePath);
				fileName = f.getName();
			}
			showDownloadProcessDialog();
			// startBuildMap runs before the background step, and stop is cleared so a fresh task
			// starts uncancelled.
			EBDic.startBuildMap();
			stop = false;
		}

		protected String doInBackground(String... parms) {
			EBLog.d("map", "doInBackground, filePath=" + filePath);
			// Running searches are stopped, and the build holds IWebHttpServer.lock so it never
			// overlaps other code synchronized on that lock.
			EBDic.StopSearchWord(0);
	    	synchronized( IWebHttpServer.lock ) {						
				if (type != 0) {
					// Starts as failure; any file whose build returns zero or more turns the batch
					// into a success.
					result = -1;
					for (int i = 0; i < filePaths.length; i++) {
						dic_current_index = i;
						filePath = filePaths[dic_current_index];
						File f = new File(filePath);
						dicName = f.getName();
						fileName = dicName;
						// strip the ".MAP" extension
						dicName = dicName.substring(0, dicName.length() - 4);
						if (f.exists() && (f.canRead()) && dicName.length() > 0) {
							total = getLineCount(f);

							int buildResult = EBDic.buildMap(filePath,
									dicName, ImporMapTask.this, total);
							if (buildResult >= 0) {
								result = 0;
							}
						}

						if (stop) {
							return null;
						}
					}
					return null;
				}
	
				File f = new File(filePath);
				if (f.exists() && (f.canRead())) {
					total = getLineCount(f);
					EBLog.d("map", "call EBDic.buildMap");
					result = EBDic.buildMap(filePath, dicName, ImporMapTask.this,
							total);
				} else {
					result = -1;
					EBLog.d("map", "fail");
				}
				return null;
	    	}
		}

		/**
		 * progress[0] is a message and progress[1] a percentage, both as strings; an empty string
		 * leaves that part unchanged, and in a batch the message is always the file name with its
		 * position.
		 */
		protected void onProgressUpdate(String... progress) {
			if (pDialog != null) {
				if (type == 0) {
					if (progress[0].length() > 0) {
						pDialog.setMessage(progress[0]);
					}
				} else {
					pDialog.setMessage(fileName + getDicProcessString());
				}
				if (progress[1].length() > 0) {
					int p = (int) Integer.parseInt(progress[1]);
					if (p >= 0) {
						pDialog.setProgress(p);
					}
				}
			}
		}

		/**
		 * On success the "map_db_modification" preference is set to 1; resetting the gaiji map
		 * removes it again.
		 */
		protected void onPostExecute(String parms) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if ( result>=0 ) {
				if (bini) {
					Toast.makeText(DicNamesListActivity.this, R.string.alternate_db_import_successfully, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DicNamesListActivity.this, R.string.gaiji_map_import_successfully, Toast.LENGTH_SHORT).show();
				}
				
    			SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(DicNamesListActivity.this);  		 		
    	   		pre.edit().putInt("map_db_modification", 1).commit();				
			} else {
				if (bini) {
					Toast.makeText(DicNamesListActivity.this, R.string.alternate_db_import_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DicNamesListActivity.this, R.string.gaiji_map_import_fail, Toast.LENGTH_SHORT).show();
				}				
			}
			
		}
	}

	/**
	 * Offers moving the row to the top (choice 0) or the bottom (choice 1);
	 * DialogMoveItemClickHandler relies on these positions.
	 */
	void showMoveItemDialog(int pos) {
		String[] options = {"moveTop", "moveBottom"};
		new AlertDialog.Builder(this)
		.setSingleChoiceItems(options, -1, new DialogMoveItemClickHandler(pos))	
		.setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create().show();
	}
	
	public class DialogMoveItemClickHandler implements DialogInterface.OnClickListener {
		int pos = -1;
		public DialogMoveItemClickHandler(int pos){
			this.pos = pos;
		}
		
		/**
		 * Moves keep selections, dicsIndexes and dics in step by removing and reinserting the same
		 * index in each; moving pos 3 to the top turns [a,b,c,d] into [d,a,b,c]. A row already at the
		 * target end is left alone, and the list scrolls to where the row now is.
		 */
		public void onClick(DialogInterface dialog, int clicked) {
			if ( clicked == 0 ) {
				if (pos != 0) {
					Boolean temp0 = EBDic.selections.get(pos);
					EBDic.selections.remove(pos);
					EBDic.selections.add(0, temp0);

					int temp1 = EBDic.dicsIndexes.get(pos);
					EBDic.dicsIndexes.remove(pos);
					EBDic.dicsIndexes.add(0, temp1);
					EBDic.dics.add(0, EBDic.dics.remove(pos));

					((DragNDropAdapter) getListView().getAdapter()).notifyDataSetChanged();
					getListView().setSelection(0);
				}
			} else {
				if ( pos != (EBDic.dics.size() - 1)) {
					Boolean temp0 = EBDic.selections.get(pos);
					EBDic.selections.remove(pos);
					EBDic.selections.add(temp0);

					int temp1 = EBDic.dicsIndexes.get(pos);
					EBDic.dicsIndexes.remove(pos);
					EBDic.dicsIndexes.add(temp1);
					EBDic.dics.add(EBDic.dics.remove(pos));

					((DragNDropAdapter) getListView().getAdapter())	.notifyDataSetChanged();
					getListView().setSelection(EBDic.dics.size() - 1);
				}
			}
		}
	}
	
	private ProgressDialog m_ProgressInitDialog = null;
	/**
	 * Shows an indeterminate spinner and resets either the gaiji map (ini false) or the alternate
	 * database (ini true). finishRun runs on the UI thread once the copy is done. For the map it
	 * clears the modification flag; for the alternate database it reopens it in the app and asks
	 * the server to reopen it too.
	 */
	void showResetDBMapProcess(boolean ini) {
		CharSequence msg = getText(R.string.reset_gaiji_map);
		if (ini) {
			msg = getText(R.string.reset_alternate_db);
		} 
		m_ProgressInitDialog = ProgressDialog.show(DicNamesListActivity.this, msg, 
				getText(R.string.title_processing), true);
		
		final Runnable finishRun = new Runnable() {
			public void run() {
				if (m_ProgressInitDialog != null) {
					m_ProgressInitDialog.dismiss();
					m_ProgressInitDialog = null;
					if (!ini) {
						SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(DicNamesListActivity.this);
						pre.edit().remove("map_db_modification").commit();
						Toast.makeText(DicNamesListActivity.this, R.string.reset_gaiji_map_successfully, Toast.LENGTH_SHORT).show();
					} else {
						if ( EBDic.self != null ) {
							EBDic.self.openAlternateDB();
						}
						Intent intent = new Intent(DicNamesListActivity.this, IWebHttpServer.class);
						intent.setAction("com.drareza.webserver.servicecommand");
						intent.putExtra("command", "cmd_open_alternate_db");
						startService(intent);						
						Toast.makeText(DicNamesListActivity.this, R.string.reset_alternate_db_successfully, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
        resetDBMap(this, finishRun, ini);
	}
		
	/**
	 * The alternate database is closed in the app and in the server before the copy thread starts;
	 * the gaiji map is closed and reopened inside the thread around the copy. The work runs on a
	 * new thread, posted through a Handler on the calling thread, while holding
	 * IWebHttpServer.lock. context must be an Activity, since finishRun is delivered with
	 * runOnUiThread.
	 */
	public static void resetDBMap(final Context context, final Runnable finishRun, final boolean ini) {
		
		final Runnable runResetDBMap = new Runnable() {
			public void run() {
				EBDic.StopSearchWord(0);
		    	synchronized( IWebHttpServer.lock ) {				
					if (!ini) {
						EBDic.closeDBMap();
						copyDBMap(context, ini);
						EBDic.openDBMap();
					} else {
						copyDBMap(context, ini);
					}
					((Activity)context).runOnUiThread(finishRun);
		    	}
			}
		};
			
		if (ini) {
			if ( EBDic.self != null ) {
				EBDic.self.closeAlternateDB();
			}			
			Intent intent = new Intent(context, IWebHttpServer.class);
			intent.setAction("com.drareza.webserver.servicecommand");
			intent.putExtra("command", "cmd_close_alternate_db");
			context.startService(intent);
		}

		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				Thread thread_reset_db_map = new Thread(null, runResetDBMap, "resetDBMap");
				thread_reset_db_map.start();	
			}
		});
	}
	
	/**
	 * Copies a bundled asset over the app's database file. With use_bz2_gaijimap, the map comes
	 * from the "GaijiMap.png" asset and is bzip2-decompressed into GaijiMap.db; otherwise the
	 * asset is copied through EBDic.copyFile under its own name. Copy errors are logged, and the
	 * streams are closed either way.
	 */
	public static void copyDBMap(Context context, boolean ini) {
		AssetManager assetManager = context.getAssets();
		final String TAG = "DicNamesListActivity";

		String[] filenames;
		if (!ini) {
			// the bzip2-compressed gaiji map is shipped as "GaijiMap.png"
			if ( EBDic.use_bz2_gaijimap ) {
				filenames = new String[] {"GaijiMap.png"};
			} else {
				filenames = new String[] {"GaijiMap.db"};
			}
		} else {
			filenames = new String[] {"alternate.db"};
		}
		
		for(String filename : filenames) {
		        InputStream in = null;
		        OutputStream out = null;
		        String target_dir = context.getApplicationInfo().dataDir;
		        String target_filename = filename;
		        if ( EBDic.use_bz2_gaijimap && filename.equals("GaijiMap.png") ) { 
		        	target_filename = "GaijiMap.db";
		        }
		        File outFile = new File(target_dir, target_filename);
		        
		        // Any existing file is removed first so the new copy replaces it; for the gaiji
		        // map the caller has already closed the database.
		        if ( outFile.exists() ) {
		        	outFile.delete();
		        }
		        
		     	if ( EBDic.use_bz2_gaijimap  && filename.equals("GaijiMap.png") ) { 
		     		EBDic.BzipUncompressAssetFile(assetManager, filename, outFile);
		     	} else {
			        File outFile0 = new File(target_dir, target_filename);
				    try {
						in = assetManager.open(filename);
						out = new FileOutputStream(outFile0);
						EBDic.copyFile(in, out);
				    } catch(IOException e) {
			            EBLog.e(TAG, "Failed to copy asset file: " + filename, e);
			        }
				    finally {
				        if (in != null) {
				                try {
				                    in.close();
				                } catch (IOException e) {
				                }
				        }
				        if (out != null) {
				                try {
				                    out.close();
				                } catch (IOException e) {
				                }
				        }
				    }
		     	}
		}		
	}
	
	/**
	 * Lists the found map file names one per line and runs exe only when the user presses OK.
	 */
	void ShowMapFilesListDialog(String[] files, Runnable exe) {
		String msg = "";
		for (int i=0;i < files.length;i++) {
			msg += "&nbsp;" + files[i] + "<br>";
		}
		
		Dialog aboutDialog = null;
        View view = null;
		LayoutInflater factory = LayoutInflater.from(this);
        view = factory.inflate(R.layout.copyright_view, null);        
        TextView textview = (TextView) view.findViewById(R.id.copyright_msg);
 		textview.setText(Html.fromHtml(msg, null, null));
        if (aboutDialog!=null && aboutDialog.isShowing() ) {
        	aboutDialog.dismiss();
        }
        aboutDialog =  new AlertDialog.Builder(this)
        					.setTitle(R.string.confirm_gaiji_map_import)
                			.setView(view)
	                		.setPositiveButton(R.string.ok,
	                				new ConfirmMapFilesListialogButtonClickHandler(exe))
                			.setNegativeButton(R.string.cancel, new ConfirmMapFilesListialogButtonClickHandler(exe))
                			.create();
        aboutDialog.show();		
	}
	
	/**
	 * Dismisses on any button; only the positive one runs the stored action.
	 */
	public class ConfirmMapFilesListialogButtonClickHandler implements DialogInterface.OnClickListener {

		Runnable exe = null;
		public ConfirmMapFilesListialogButtonClickHandler(Runnable exe) {
			this.exe = exe;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			dialog.dismiss();
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
		            if ( exe != null ) {
		            	exe.run();
		            }
					break;				
			}
		}
	}
	
    /**
     * Builds the choice list for one setting type and preselects the current value. Type 0 lists
     * sizes from the text_view_size array and preselects the entry equal to value, falling back to
     * the first; types 1 and 3 use value directly as the index; type 2 lists percentages. The
     * preselected index is kept in dictionary_setting_index so the click handler can ignore a tap
     * on it.
     */
    void showDictionarySettingDialog(String title, int value, TextView tv, ScrollView scroll, int position, int type) {
		if ( mDictionarySettingDialog != null && mDictionarySettingDialog.isShowing() ) {
			mDictionarySettingDialog.dismiss();
		}
		int index = 0;
		String[] options = null;
		if (type == 0) {
			options = getResources().getStringArray(R.array.text_view_size);
			
			for (int i=0 ; i < options.length; i++ ) {
				if ( Integer.parseInt(options[i]) == value ) {
					index = i;
					break;
				}
			}
		} else if (type == 1) {
			options = new String[] {getString(R.string.epwing_setting_value), getString(R.string.no), getString(R.string.yes)};
			index = value;
		} else if (type == 2) {
			// One entry per step count in the range, each shown as step*i+100 percent. With a
			// range of -2 to 2 and a step of 10, the list runs from 80% to 120%, and value 1
			// preselects the fourth entry.
			options = new String[(EBDic.DIC_FONT_SIZE_END_RANGE-EBDic.DIC_FONT_SIZE_STAR_RANGE+1)];
			int step = EBDic.DIC_FONT_SIZE_STEP;
			int count = 0;
			for (int i=EBDic.DIC_FONT_SIZE_STAR_RANGE;i<=EBDic.DIC_FONT_SIZE_END_RANGE;i++) {
				options[count] = (step*i+100)+"%";
				if ( value == i ) {
					index = count;
				}
				count++;
			}
		} else if (type == 3) {
			options = new String[] {getString(R.string.epwing_setting_value), getString(R.string.no)};
			index = value;
		}
		dictionary_setting_index = index;
		mDictionarySettingDialog =  new AlertDialog.Builder(this)
        .setTitle(title)        
		.setSingleChoiceItems(options, index, new DialogDictionarySettingHandler(tv,scroll, position, type))
		.setNegativeButton(R.string.cancel, new DialogButtonClickHandler())
		.create();
		mDictionarySettingDialog.show();
		
		EBDic.centerAlterDialogSeletedItem(mDictionarySettingDialog, null, index, options.length, -1);		
	}
    
	/**
	 * Applies a new choice to the row's dictionary, saves it through setEBDicDicsParagraphSize,
	 * then rebuilds the info text in place. Scroll offsets are captured first and restored in a
	 * post after the new text is laid out, so the dialog does not jump back to the top.
	 */
	public class DialogDictionarySettingHandler implements DialogInterface.OnClickListener {
		TextView textview = null;
		int type = 0;
		int position = -1;
		ScrollView scroll = null;
		public DialogDictionarySettingHandler(TextView tv, ScrollView scroll, int position, int type ) {
			textview = tv;
			this.position = position;
			this.scroll = scroll;
			this.type = type;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			dialog.dismiss();
			if ( dictionary_setting_index != clicked ) {
				final int scroll_y = scroll.getScrollY();
				final int scroll_x = scroll.getScrollX();
				String[] options = getResources().getStringArray(R.array.text_view_size);

				if (type == 0) {
					int text_paragraph_size = Integer.parseInt(options[clicked]);
					EBDic.dicInfos[EBDic.dicsIndexes.get(position)].paragrah_size = text_paragraph_size;
					EBDic.setEBDicDicsParagraphSize(DicNamesListActivity.this, type);
				} else if (type == 1) {
					EBDic.dicInfos[EBDic.dicsIndexes.get(position)].epwing_baseline = clicked;
					EBDic.setEBDicDicsParagraphSize(DicNamesListActivity.this, type);
				} else if (type == 2) {
					// Maps the tapped index back to a step count by counting from the range start,
					// so index 3 of the range -2 to 2 becomes 1, matching how the list was built.
					int font_size = 0;
        			int count = 0;
					for (int i=EBDic.DIC_FONT_SIZE_STAR_RANGE;i<=EBDic.DIC_FONT_SIZE_END_RANGE;i++) {
        				if ( clicked == count ) {
        					font_size = i;
        					break;
        				}
        				count++;
					}
					EBDic.dicInfos[EBDic.dicsIndexes.get(position)].percent_font_size = font_size;
					EBDic.setEBDicDicsParagraphSize(DicNamesListActivity.this, type);
				} else if (type == 3) {
					EBDic.dicInfos[EBDic.dicsIndexes.get(position)].chinese_convert = clicked;
					EBDic.setEBDicDicsParagraphSize(DicNamesListActivity.this, type);
				}

				int type = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].type;
				String s = EBDic.dics.get(position);
				int book_index = EBDic.dicsIndexes.get(position);
				String info = EBDic.getDicInfo(book_index);
				String[] infos = info.split("\\|");
				String path = infos[1];
				String dic_name_s = infos[2];
				String dl_path = EBDic.getDataEBDicDir(DicNamesListActivity.this);
				dl_path += "/Downloads";
				boolean downloadDict = false;
				// downloadDict is recomputed as in the long-click listener, so the rebuilt text
				// keeps the download note.
				if ( path.startsWith(dl_path) ) {
					List<String[]> dics_download_urls = new ArrayList<String[]>();
					EBDicSettings.readDownloadDictsData(DicNamesListActivity.this, dics_download_urls);
					for ( int i=0; i < dics_download_urls.size(); i++ ) {
						if ( (dic_name_s.equals(dics_download_urls.get(i)[2])) ) {
							downloadDict = true;
							break;
						}
					}	
				}
				String msg = getStringDictionaryInfo(position, book_index, infos, downloadDict);
			    textview.setText(Html.fromHtml(msg, EBDic.imgGetter, null));
			    
			    CharSequence text = textview.getText();
			    if (text instanceof Spannable) {
			        int end = text.length();
			        Spannable sp = (Spannable) textview.getText();
			        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(text);
					// The new HTML needs its links rewired to MyURLSpan again; otherwise taps
					// would fall back to plain URL handling.
					for( URLSpan url : urls ) {
						MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), textview, scroll, position);
			            style.removeSpan(url);
			            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        }
			        textview.setText(style);
			    } 
			    scroll.post(new Runnable() {
					public void run() {
						scroll.scrollTo(scroll_x, scroll_y);
					}
			    });
			}
		}
	}
	
    Dialog mDictionarySettingDialog = null;
    int dictionary_setting_index = 0;
    int text_paragraph_size = 3;
    
    
	/**
	 * Replaces a plain HTML link, so a tap opens the matching setting dialog for the row at
	 * position instead of launching a URL.
	 */
	class MyURLSpan extends ClickableSpan {

	    private String mUrl;
	    TextView tv = null;
	    int position = 0;
	    ScrollView scroll = null;

	    MyURLSpan(String url, TextView tv, ScrollView scroll, int position) {
	        mUrl = url;
	        this.tv = tv;
	        this.position = position;
	        this.scroll = scroll;
	    }

	    /**
	     * Draws the link in a fixed color without an underline.
	     */
	    @Override
	    public void updateDrawState(TextPaint ds) {
	        ds.setColor(0xff33b5e5);
	        ds.setUnderlineText(false);
	    }
	    @Override
	    public void onClick(View widget) {
	    	// link format is "<setting>:<current value>"
	    	String[] values = mUrl.split(":");
	    	int type = 0;
	    	String dialogTitle = null;
	    	if ( values[0].equals("paragraph_size") ) {
	    		type = 0;
	    		dialogTitle = getString(R.string.text_view_size);
	    	} else if ( values[0].equals("epwing_baseline") ) {
	    		type = 1;
	    		dialogTitle = getString(R.string.more_settings_use_baseline_grid).replaceAll("EPWING", "").trim();
	    	} else if(values[0].equals("dictionary_font_size")) {
	    		type = 2;
	    		dialogTitle = getString(R.string.dic_context_font_size);
	    	} else if(values[0].equals("chinese_convert")) {
	    		type = 3;
	    		dialogTitle = getString(R.string.more_settings_chinese_convert);
	    	}
    		final int finalType = type;
    		final int value = Integer.parseInt(values[1]);
    		final String title = dialogTitle;
    		tv.post(new Runnable() {
				public void run() {
	    	    	showDictionarySettingDialog(title, value, tv, scroll, position, finalType);
				}
		    });	    	
	    }
	}

	/**
	 * Tapping a row flips its selection in the shared list and rebinds.
	 */
	private class DicsListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (EBDic.selections != null && EBDic.selections.size()>0) {
				ArrayList<Boolean> selections = EBDic.selections;
				if ( selections.get(position) ) {
					selections.set(position,false);
				} else {
					selections.set(position,true);
				}
				((DragNDropAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
		}
	}
		
	/**
	 * Reads the dictionary's info string, split on '|'. The dictionary counts as downloaded only
	 * when its directory lies under the app's Downloads folder and its name equals the third field
	 * of a stored download record. The resulting HTML and that flag decide the dialog's text and
	 * buttons, and the dialog is titled with the dictionary name.
	 */
	private class DicsListItemLongClickListener extends Object implements AdapterView.OnItemLongClickListener {		
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
				long id) {

			int type = EBDic.dicInfos[EBDic.dicsIndexes.get(position)].type;
			String s = EBDic.dics.get(position);
			int book_index = EBDic.dicsIndexes.get(position);
			String info = EBDic.getDicInfo(book_index);
			String[] infos = info.split("\\|");
			String path = infos[1];
			String dic_name_s = infos[2];
			String dl_path = EBDic.getDataEBDicDir(DicNamesListActivity.this);
			dl_path += "/Downloads";
			boolean downloadDict = false;
			if ( path.startsWith(dl_path) ) {
				List<String[]> dics_download_urls = new ArrayList<String[]>();
				EBDicSettings.readDownloadDictsData(DicNamesListActivity.this, dics_download_urls);
				for ( int i=0; i < dics_download_urls.size(); i++ ) {
					if ( (dic_name_s.equals(dics_download_urls.get(i)[2])) ) {
						downloadDict = true;
						break;
					}
				}	
			}
			String msg = getStringDictionaryInfo(position, book_index, infos, downloadDict);
	    	ShowDictionaryInfo(dic_name_s, msg, path, downloadDict, book_index, position);

			return true;
		}
	}
}
