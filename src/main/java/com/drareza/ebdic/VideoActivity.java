/*
 * Plays the video whose URI string comes in the VIDEO_PATH extra, with standard playback controls,
 * and closes itself when playback completes. Screen orientation follows the same EBDicSettings
 * values as the app's other screens.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener  
{
	private final String TAG = "VideoActivity";
	String videoPath = null;
	public static final String VIDEO_PATH = "VIDEO_PATH"; 
	
	@Override
    protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		EBLog.v(TAG,"onCreate()");
		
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
		
        setContentView(R.layout.video_layout);
        
        Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle !=null)
		{
			// Without extras, videoPath stays null and is still parsed and played below.
			videoPath = bundle.getString(VIDEO_PATH);
		}
		
		EBLog.v(TAG,"[onCreate] videoPath ="+videoPath);
		
        VideoView vidView = (VideoView)findViewById(R.id.myVideo);
        MediaController vidControl = new MediaController(this);
        // Anchoring the controller to the video view places the playback controls over it.
        vidControl.setAnchorView(vidView);
        vidView.setMediaController(vidControl);
        Uri vidUri = Uri.parse(videoPath);
        vidView.setVideoURI(vidUri);
        // This activity is the completion listener, so onCompletion runs when the clip ends and
        // closes the screen.
        vidView.setOnCompletionListener(this);
        
        vidView.start();
    }

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		finish();
	}

}
