package com.drareza.webserver;

import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easymorse.scroll.MyViewGroup;

public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener


{
	private ListView mDictListView;
	AdapterView.OnItemClickListener wordlistListerner;
	AdapterView.OnItemLongClickListener wordlistLongClickListerner;
	boolean use_multple_list;

	class searchCaptureWindowRunnable implements Runnable {
		// The single dictionary list gets the word list listeners; multiple lists are handled elsewhere
		void initClickListener()
		{
			// When use_multple_list is set, this method leaves mDictListView's listeners
			// untouched, so any listeners set on it before stay in place.
			if (!use_multple_list)
			{
				// A tap and a long press are handled by two separate listeners, and both are set
				// together so the single list answers both gestures.
				mDictListView.setOnItemClickListener(wordlistListerner);

				mDictListView.setOnItemLongClickListener(wordlistLongClickListerner);
			}
		}



	}
}
