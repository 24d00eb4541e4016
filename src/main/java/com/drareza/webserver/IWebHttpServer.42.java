package com.drareza.webserver;
import android.app.Service;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.WordNet;

public class IWebHttpServer extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener,
        MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
    Vibrator mVibrator;
    String[] cur_list;
    int vibrate_duration;

    // the floating toolbar button
    class ToolBarButton extends ImageButton {
        public ToolBarButton(Context context, int mode, int index, int pos, boolean bFullList) {
            super(context);
            this.mode = mode;
            this.index = index;
            this.pos = pos;
            this.bFullList = bFullList;
        }

        public int pos = -1;
        public int index = -1;
        public int mode = -1;
        boolean bFullList = false;
    }

    ;

    class searchCaptureWindowRunnable implements Runnable {
        public searchCaptureWindowRunnable() {
            initClickListener();
        }

        String[] cur_list = null;
        String search_result = null;
        int increment = 0;
        String word = "";

        int search_method = 0;
        int temp_search_method = -1;
        int flag = 0;
        SearchWordInfo searchwordInfo = null;
        boolean show_webview_first = true;
    }

    ;


    abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;
        int fuzz = 10;
        final int DRAWABLE_LEFT = 0;
        final int DRAWABLE_TOP = 1;
        final int DRAWABLE_RIGHT = 2;
        final int DRAWABLE_BOTTOM = 3;

        public RightDrawableOnTouchListener(TextView view) {
            fuzz = dp2px(4);
            final Drawable[] drawables = view.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom in that order, which the
            // DRAWABLE_ indexes match.
            if (drawables != null && drawables.length == 4)
                this.drawable = drawables[DRAWABLE_RIGHT];

            gestureDetector = new GestureDetector(
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(MotionEvent event) {

                            mVibrator.vibrate(vibrate_duration);
                            // The vibration happens on every long press, but the related-word
                            // search runs only when a WordNet database or a Hunspell instance is
                            // available.
                            if (WordNet.useWordnetDB() || EBDic.mHunspell != null)
                                searchRelativeWords();
                        }

                        @Override
                        public boolean onDown(MotionEvent event) {
                            // Returning true on down keeps the detector receiving the rest of the
                            // gesture; without it long press and tap up are never reported.
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {

                            return onDrawableTouch(e);
                        }
                    });
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // The drawable is read without a null check, so a view lacking a right compound
            // drawable makes every touch throw here.
            Rect bounds = drawable.getBounds();

            // only touches on the right drawable go to the gesture detector
            if (event.getRawX() >= (v.getRight()
                    - bounds.width() - fuzz)) {

                // Every action falls to the default branch, so all events inside the zone reach
                // the gesture detector.
                switch (event.getAction()) {

                    default:
                        return gestureDetector.onTouchEvent(event);
                }
            } else {
                // Returning false leaves touches outside the icon to the view's normal handling.
                return false;
            }
        }

        private GestureDetector gestureDetector;
        ;

        public abstract boolean onDrawableTouch(final MotionEvent event);

    }


    ;

    class SearchWordInfo
    {
        Runnable postRun=null;
        public SearchWordInfo()
        {
            postRun=null;
        }
        /**
         * postRun may be null; the no-argument constructor sets it so.
         */
        public SearchWordInfo(Runnable run)
        {
            postRun=run;
        }
    }
    ;



}
