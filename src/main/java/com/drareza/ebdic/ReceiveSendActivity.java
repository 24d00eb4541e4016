/*
 * Receives word lookup, text selection, share and search intents from other apps and routes the
 * text to one of two places: a command to the IWebHttpServer service (play a sound or send a word)
 * or extras for the EBDic main activity. onCreate tests the intent's action in a fixed order and
 * reads shared preferences to pick the route, then finishes itself. The dictionary lookup actions
 * return early, while PROCESS_TEXT falls through to the later checks. clickSearchWord turns a
 * numeric mode into one of the three actions and is shared by the lookup, selection and command
 * branches.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drareza.webserver.IWebHttpServer;

/**
 * Has no layout of its own: each branch either starts a service or activity, or shows a toast.
 */
public class ReceiveSendActivity extends Activity {
	private static final String TAG = "ReceiveSendActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent sendIntent = getIntent();  
		// These are four lookup actions from dictionary apps. The action is read again in each
		// comparison, so the null check on it must come first.
		if(sendIntent!=null && 
				sendIntent.getAction() != null &&
			(sendIntent.getAction().equals("colordict.intent.action.SEARCH") ||
			 sendIntent.getAction().equals("com.ngc.fora.action.LOOKUP") ||
			 sendIntent.getAction().equals("goldendict.intent.action.SEARCH") ||
			 sendIntent.getAction().equals("ebdic.intent.action.SEARCH"))) 
		{
			String keyword;
			// This one action carries the word in the HEADWORD extra; the other three use
			// EXTRA_QUERY.
			if(sendIntent.getAction().equals("com.ngc.fora.action.LOOKUP")) {
				keyword = sendIntent.getStringExtra("HEADWORD");
			}else {
				keyword = sendIntent.getStringExtra("EXTRA_QUERY");
			}
			
			// The static flag is reloaded from preferences on every lookup, defaulting to false,
			// before the route is chosen.
			EBDicRemoteSettings.bRemoteDeviceClipboardSearch = pre.getBoolean("remote_device_clipboard_search", false); 
			if(keyword != null) {
				if(EBDicRemoteSettings.bRemoteDeviceClipboardSearch) {
					// A remote search only goes ahead when EBDic.checkAjaxUrl accepts the
					// configured address; otherwise the user sees a toast and nothing is searched.
					if(EBDic.checkAjaxUrl(this)) {
						EBDic.ajaxSearchWord(this, keyword);
					}else {
						Toast.makeText(this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();
					}
				}else
                {
                    // Mode 1 opens the main activity; mode 5 with PROFESSION_VERSION sends the
                    // word to the service instead. For example, PROFESSION_VERSION true gives
                    // options 5, so clickSearchWord takes its cmd_send_word branch.
                    int options = 1;
                    if(EBDic.PROFESSION_VERSION)
                    {
                        options = 5;
                    }
                    clickSearchWord(keyword, options);
                }
			}
			
			// Returning here keeps lookup intents out of the SEND and SEARCH checks below.
			finish();
			return;
		}else 
		if(sendIntent!=null && 
				sendIntent.getAction() != null &&
				sendIntent.getAction().equals("android.intent.action.PROCESS_TEXT"))
		{
			// The selected text is looked up as the lookup actions above do; PROCESS_TEXT intents
			// then go on to the checks below and end at the final finish().
			CharSequence word = sendIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
			if (word != null) clickSearchWord(word.toString(), EBDic.PROFESSION_VERSION ? 5 : 1);
		}
		
	    // A SEND intent with a cmd extra is a command from within the app's own flow rather than a
	    // user share.
	    if(sendIntent!=null && 
                sendIntent.getAction() != null &&
                (sendIntent.getAction().equals("android.intent.action.SEND")))
        {
	        String cmd = sendIntent.getStringExtra("cmd");
	        if(cmd!=null && cmd.equals("com.drareza.ebdic.ankidroid_settings"))
	        {
	            Intent mIntent = new Intent(this, EBDicAnkiDroidSettings.class);
	            // NEW_TASK is set on the intent that starts the settings screen.
	            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            this.startActivity(mIntent);
	            finish();
	            return;
	        }else
	        if(cmd!=null && cmd.equals("com.drareza.ebdic.playSoundAction"))
	        {
	            String word = sendIntent.getStringExtra(Intent.EXTRA_TEXT);
	            // A missing or empty word skips this branch without finishing, so control
	            // continues to the generic SEND handling.
	            if(word!=null && word.length()>0)
	            {
	                Intent intent = new Intent(this, IWebHttpServer.class);
	                intent.setAction("com.drareza.webserver.servicecommand");
	                intent.putExtra("command", "cmd_play_sound");
	                intent.putExtra("command_play_sound_word", word);
	                startService(intent);
	                finish();
	                return;
	            }
            }else
            if(cmd!=null && cmd.equals("com.drareza.ebdic.commandAction")) {
                String param1 = sendIntent.getStringExtra("param1");
                String param2 = sendIntent.getStringExtra("param2");
		    
                // startUp plays param2 aloud only when it is non-empty and the auto-play
                // conditions below hold.
                if("startUp".equals(param1) && param2!=null && param2.length()>0)
                {
                    // Sound plays when auto-play is on and tnw_flag is 0, or when tnw_flag is 1
                    // and updateAutoPlaySound is 0. For example, tnw_flag 1 with
                    // updateAutoPlaySound 1 plays nothing.
                    if(EBDicAnkiDroidSettings.ankidroid_auto_play_sound &&
                            (
                                 (EBDicAppWidgetSettings.updateAutoPlaySound==0 && EBDic.tnw_flag==1)
                              ||EBDic.tnw_flag==0)
                      )
                    {
                        Intent intent = new Intent(this, IWebHttpServer.class);
                        intent.setAction("com.drareza.webserver.servicecommand");
                        intent.putExtra("command", "cmd_play_sound");
                        intent.putExtra("command_play_sound_word", param2);
                        startService(intent);
                    }
                }else
                if(("clickToSearch".equals(param1) ||
				   "clickSelectedText".equals(param1)) && 
                   param2 != null && param2.length()>0)
                {
                    // Plain clicks and selected-text clicks each have their own preference key.
                    // Both default to "0", which parses to 0, and clickSearchWord does nothing for
                    // that mode.
                    String moreSettingsClickSearch = pre.getString("more_settings_click_search", "0");
                    if(param1.equals("clickSelectedText"))
                    {
                        moreSettingsClickSearch = pre.getString("more_settings_selected_text_click", "0");
                    }
                    // The stored preference must be an integer string for parseInt.
                    int more_settings_click_search = Integer.parseInt(moreSettingsClickSearch);
                    clickSearchWord(param2, more_settings_click_search);
                }
		    
                // A commandAction always ends here, including when param1 matches neither case.
                finish();
                return;		    
            }
	    }
		
		// The system search query is handed to EBDic as the sendSearchAction action, together with
		// the query, user_query and intent_extra_data_key extras.
		if(sendIntent!=null && 
				sendIntent.getAction() != null &&
				sendIntent.getAction().equals("android.intent.action.SEARCH")) 
		{
			boolean useWindow = false;
			if(!useWindow) {
		         Intent mintent = new Intent("android.intent.action.MAIN");
		         mintent.addCategory("android.intent.category.LAUNCHER");
		         mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
		         // SINGLE_TOP with CLEAR_TOP reuses an EBDic instance already in the task rather
		         // than stacking a new one on top.
		         mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		         mintent.putExtra("action", "com.drareza.ebdic.sendSearchAction");
		         mintent.putExtra("query", sendIntent.getStringExtra("query"));
		         mintent.putExtra("user_query", sendIntent.getStringExtra("user_query"));
		         mintent.putExtra("intent_extra_data_key", sendIntent.getStringExtra("intent_extra_data_key"));
		         startActivity(mintent);
			 }
		}else
		if(sendIntent!=null && 
				sendIntent.getExtras() != null && 
				sendIntent.getAction() != null &&
				sendIntent.getAction().equals("android.intent.action.SEND"))
		{
			String sharedText = sendIntent.getStringExtra(Intent.EXTRA_TEXT);

			// Only index 1 of the settings array switches the share target; a missing preference
			// defaults to index 0, which gives sharedTextType 0.
			String []settings_share_send_target_str = getResources().getStringArray(R.array.settings_share_send_target);
			String []share_send_target_str = getResources().getStringArray(R.array.share_send_target);
	        String sShareSendTarget = pre.getString("share_send_target", settings_share_send_target_str[0]);
	        int sharedTextType = 0;//share_send_target_str[0]
	        if(sShareSendTarget.equals(settings_share_send_target_str[1])){
	        	sharedTextType = 1;//share_send_target_str[1]
	        }
	        // While a notebook database operation is running, the share is dropped with a toast
	        // rather than queued.
	        if(EBDic.isThreadDBOperationBusy()) {
	        	//busy, notify user and quit operation
	        	Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
		        finish();
		        return;
			}
	        // The URL test decides the route below and is also passed to EBDic as the url extra.
	        boolean url = EBDic.isUrlString(sharedText);
	        
	        String type = sendIntent.getStringExtra("type");
	        // parse becomes 1 only for the ankidroid type and is attached only when it is
	        // non-zero, so receivers see no parse extra otherwise.
	        int parse = 0;
	        if(type!=null && type.equals("com.drareza.ebdic.ankidroid"))
	        {
	            parse = 1;
	        }
	        
	        // Plain, non-URL text in the professional build goes straight to the service. A URL,
	        // the alternate share target, or the normal build opens EBDic instead; for example, a
	        // shared web link arrives there with url true.
	        if(sharedTextType == 0 && !url && EBDic.PROFESSION_VERSION) {
	            Intent intent = new Intent(this, IWebHttpServer.class);
	            intent.setAction("com.drareza.webserver.servicecommand");
	            intent.putExtra("command", "cmd_send_word");
	            // The cmd_send_word command also uses the command_play_sound_word key for its
	            // text.
	            intent.putExtra("command_play_sound_word", sharedText);
	            if(parse!=0)
	            {
	                intent.putExtra("parse", parse);
	            }
	            startService(intent);

	        }else {
		         Intent mintent = new Intent("android.intent.action.MAIN");
		         mintent.addCategory("android.intent.category.LAUNCHER");
		         mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
		         mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		         mintent.putExtra("action", "com.drareza.ebdic.sendAction");
		         mintent.putExtra("keyword", sharedText);
		         mintent.putExtra("url", url);
		         if(parse!=0)
		         {
		        	 mintent.putExtra("parse", parse);
		         }
		         startActivity(mintent);
		         	
	        }
		}
		
		// The PROCESS_TEXT, SEARCH and generic SEND paths all finish here.
		finish();
	}
	
	/**
	 * Mode 4 plays the word and mode 5 in the professional build sends it to the service. Any
	 * other positive mode opens EBDic with from 4 and type set to the mode, and 0 or a negative
	 * mode does nothing. For example, mode 5 without PROFESSION_VERSION opens EBDic with type 5.
	 */
	void clickSearchWord(String keyword, int more_settings_click_search)
    {
        if(more_settings_click_search==4)
        {
            Intent intent = new Intent(this, IWebHttpServer.class);
            intent.setAction("com.drareza.webserver.servicecommand");
            intent.putExtra("command", "cmd_play_sound");
            intent.putExtra("command_play_sound_word", keyword);
            startService(intent);
        }else
        if(more_settings_click_search==5 && EBDic.PROFESSION_VERSION)
        {
            Intent intent = new Intent(this, IWebHttpServer.class);
            intent.setAction("com.drareza.webserver.servicecommand");
            intent.putExtra("command", "cmd_send_word");
            intent.putExtra("command_play_sound_word", keyword);
            startService(intent);
        }else
        if(more_settings_click_search>0)
        {
            Intent mintent = new Intent("android.intent.action.MAIN");
            mintent.addCategory("android.intent.category.LAUNCHER");
            mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
            mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mintent.putExtra("action", "com.drareza.ebdic.sendAction");
            mintent.putExtra("keyword", keyword);
            mintent.putExtra("from", 4);
            mintent.putExtra("type", more_settings_click_search);
            startActivity(mintent);
        }
        
    }

}
