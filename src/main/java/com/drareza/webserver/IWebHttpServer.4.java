package com.drareza.webserver;

import android.app.Service;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements
												MediaPlayer.OnCompletionListener,
												MediaPlayer.OnErrorListener,
												TextToSpeech.OnInitListener,
												MyViewGroup.ScrollToScreenCallback,
												AudioManager.OnAudioFocusChangeListener
{
    public static String sdcardEbdicDir     = "/sdcard/ebdic";
    public static Object     lock = new Object();
    
	public static int cur_book_index			= -1;
	public static int cur_page					= -1;
	public static int cur_offset				= -1;
	public static boolean cur_from_note		= false;
	public static String cur_word				= "";
	
	String cur_keyword;
	String cur_kanji;
	String cur_anchor;


	int end_page;
	int end_offset;
	

	
	class GoToPositionInfo
	{
		public boolean note_search_word = false;
	}
	
		private TextToSpeech tts;

		
		private ImageView addBtn;
		private ImageView tagBtn;
		private ImageView tag_next;
		private ImageView next_dics;

		void updateCaptureTool()
		{
			if(!cur_from_note) {
				tagBtn.setVisibility(View.GONE);
				addBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {						
							ShowAddCaptureWordDialog();
						}
				});
				
				
				if(EBDic.use_jquery && tag_next != null) {
					tag_next.setVisibility(View.GONE);
				}

				
				
				if(EBDic.use_jquery && next_dics != null && cur_page != -3) {
					next_dics.setVisibility(View.GONE);

				}
				
			}

		}
		
		private String mVoiceFileName;
		private String mRealVoicFile;

		Object thread_go_start_obj;
		boolean capture_go_thead_start;
		Thread thread_search_capture;
		Thread thread_go_capture;
		String thread_capture_search_word;
		boolean bShowloadding;
		boolean use_back_key;

	
	
	
	
	
	
	
	
	private MediaPlayer mp;
	
	
	void goCaptureWindowPosition(int page, int offset, int book_index, String word, String kanji, String notebook_highlight, String anchor)
	{
		goCaptureWindowPosition(page, offset, book_index, word, kanji, notebook_highlight, false, null, anchor, null);
	}
	
	String go_capture_position_label;
	
	void goCaptureWindowPosition(int page, int offset, int book_index, String word, String kanji, String notebook_highlight, boolean from_note, String keyword, String anchor, GoToPositionInfo info)
	{
		
		if(bShowloadding)
		{
			delaySetCaptureMessage(R.string.title_processing, false);
		}
		else
		{
			delaySetCaptureMessage(R.string.title_processing);
		}
		// The flag only affects the message of the next call, after which it is reset.
		bShowloadding = false;
		addBtn.setVisibility(View.VISIBLE);

		Runnable runGoCaptureWindowPosition = new Runnable()
		{
			public void run()
			{

				// The start flag is written only under thread_go_start_obj, so other threads see a
				// consistent value. It is set here and cleared once the result has been posted.
				synchronized (thread_go_start_obj) {
					capture_go_thead_start = true;
				}
				
				
				String content = null;

				// Any running search is stopped before waiting on lock. Otherwise this thread
				// could block until that search finishes on its own.
				EBDic.StopSearchWord(1);
				// The whole lookup runs under lock, including reading the end position.
				// GoCaptureToPrevParagraph reads positions under the same lock, so the two cannot
				// interleave.
				synchronized (lock)
				{
					int _book_index = book_index;
					int _page = page;
					int _offset = offset;
					String _keyword = keyword;
					String _kanji = kanji;
					boolean bExe_goto = true;
					
					
					if(EBDic.use_search_word_convert)
					{
						
						
						// Conversion applies only to a keyword lookup from a note (book -1, page
						// -3). vv holds book, page and offset. A hit has page or offset other than
						// -1, and it turns the lookup into a direct position with no keyword or
						// kanji.
						if(info != null && info.note_search_word && book_index == -1 && page == -3 )
						{
							int vv[] = EBDic.getSearchWord(keyword, kanji, 1);
							if(vv != null && (vv[1] !=-1 || vv[2] != -1))
							{
								if(EBDic.getStopStatus() != 1)
								{
									_book_index  = vv[0];
									_page  = vv[1];
									_offset  = vv[2];
									_keyword  = null;
									_kanji  = null;
								}
							}
							// A stop request either during or after conversion skips the goto, and
							// "<stop>" is passed on as the content.
							if(EBDic.getStopStatus() == 1)
							{
								content = "<stop>";
								bExe_goto = false;
							}
						}
					}
					
					
					// This is 1 only when a non-empty kanji is present, and it is only used on the
					// keyword path.
					int _ignore_eng;
					if(_kanji != null && _kanji.length() > 0)
						_ignore_eng = 1;
					else
						_ignore_eng = 0;
					
					
					
					
					EBDic.g_goto_position = true;
					if(bExe_goto)
					{
						// Book -1 with page -3 means a keyword lookup. Any other pair is a direct
						// page and offset, and keyword and kanji are not passed.
						if(_page == -3 && _book_index == -1)
						{
							thread_capture_search_word = _keyword;
							content =  EBDic.goToEBPosition(_page, _offset, _book_index, 1, 0, -1, _keyword, _kanji, _ignore_eng, -1, 1);
						}
						else
						{
							content =  EBDic.goToEBPosition(_page, _offset, _book_index, 1, 0, -1, null, null, 0, -1, 1);
						}
					}
					String _word = word;
					
					
					
					
					
					// Null or "<stop>" content leaves end_page, end_offset, the label and the word
					// unchanged.
					if(content != null && ! content.equals("<stop>"))
					{
						
						if(_word == null)
						{
							_word = EBDic.m_gotoPosition_title;
						}
						
						// The end of this block is kept so GoCaptureToNextParagraph can continue
						// from it.
						int value[] = EBDic.getEndPosition();
						end_page = value[0];
						end_offset = value[1];
						go_capture_position_label = EBDic.m_gotoPosition_title;

						content = EBDic.tnw_dic_replace_phonetic(_book_index, content, _word);
					}
					
					
					GoCaptureWindowRunnable onGoCaptureWindowPositionFinish = new GoCaptureWindowRunnable();
					onGoCaptureWindowPositionFinish.content = content;
					onGoCaptureWindowPositionFinish.book_index = _book_index;
					onGoCaptureWindowPositionFinish.page = _page;
					onGoCaptureWindowPositionFinish.from_note = from_note;
					onGoCaptureWindowPositionFinish.word  = _word;
					onGoCaptureWindowPositionFinish.keyword = _keyword;
					onGoCaptureWindowPositionFinish.notebook_highlight  = notebook_highlight;
					onGoCaptureWindowPositionFinish.t_cur_book_index  = _book_index;
					onGoCaptureWindowPositionFinish.t_cur_page   = _page;
					onGoCaptureWindowPositionFinish.t_cur_offset   = _offset;
					onGoCaptureWindowPositionFinish.t_cur_word  = _word;
					onGoCaptureWindowPositionFinish.t_cur_keyword   = _keyword;
					onGoCaptureWindowPositionFinish.t_cur_kanji   = _kanji;
					onGoCaptureWindowPositionFinish.t_cur_from_note = from_note;
					onGoCaptureWindowPositionFinish.t_cur_anchor   = anchor;
					onGoCaptureWindowPositionFinish.t_cur_ignore_eng   = _ignore_eng;

							
							
					// The result is posted to the main looper, so the finishing runnable runs on
					// the main thread instead of this worker.
					Handler delaySetMessageHandler = new Handler(Looper.getMainLooper());
					delaySetMessageHandler.post(onGoCaptureWindowPositionFinish);

					synchronized (thread_go_start_obj) {
						capture_go_thead_start = false;
					}
					
					// done, drop the reference to this thread
					thread_go_capture = null;
				}
			}
		};
		thread_go_capture = new Thread(null, runGoCaptureWindowPosition, "goCaptureWindowPosition");
		thread_go_capture.start();

		
		
	}
	
		boolean GoCaptureToNextParagraph()
		{
			boolean bRet = false;
			
			if(cur_book_index != -1)
			{
				EBLog.i("IWebHttpServer[EBDic]", "[ GoToNextParagraph ]"
						+ " end_page=" + end_page
						+ ", end_offset=" + end_offset);
				

				int result = EBDic.canForwardPosition(end_page, end_offset, cur_book_index, 0, 0);
				// This moves forward only when canForwardPosition returns 1 and end_page or
				// end_offset is non-negative. It still returns true when a running search thread
				// prevents the new lookup.
				if(result == 1 && (end_page >= 0 || end_offset >= 0))
				{
					if(thread_search_capture == null || ! thread_search_capture.isAlive()) {
						goCaptureWindowPosition(end_page, end_offset, cur_book_index, null, null, "", null);
					}
					bRet = true;
				}
				
			}
			
			return bRet;
	}
		
		boolean GoCaptureToPrevParagraph()
		{
			boolean bRet = false;
			if(cur_book_index != -1)
			{
				int value[];
				synchronized (lock)
				{
					value = EBDic.getBackwardPosition(cur_page, cur_offset, cur_book_index, 1, 0);
				}
				
				// Both values negative means there is no earlier position, and the method returns
				// false.
				if(value[0] >= 0 || value[1] >= 0)
				{
					if(thread_search_capture == null || ! thread_search_capture.isAlive()) {
						goCaptureWindowPosition(value[0], value[1], cur_book_index, null, null, "", null);
					}
					bRet = true;
				}
				
			}
			return bRet;
		}
		
		// replaces minus signs inside a KPhonetic span with plain hyphens
		String filterPhoneticTestWord(String content)
		{
			if(cur_page != -3)
			{
				// Group 2 is the run of minus signs inside the bracketed KPhonetic span. For
				// example, "[<span style='font-family:KPhonetic'>ab−−cd]" becomes "...ab--cd]".
				// Only spans with a single run of minus signs match. The run taken from the first
				// match is used to rewrite every match.
				String pattern_string ="(\\[<span style='font\\-family:KPhonetic'>[^−\\]]*)([−]*)([^−\\]]*\\])";
				Pattern p = Pattern.compile(pattern_string);
				
				Matcher m = p.matcher(content);
				boolean fi = m.find();
				String mat = null;
				if (fi) {
					if(m.group(2).length() > 0)
						mat = m.group(2).replaceAll("−", "-");
				    
				}
				
				if (mat != null && mat.length() > 0) {
					String result = content.replaceAll(pattern_string, "$1" + mat + "$3");
					return result;
				}
			}
			return content;
		}
		
		
		DbAdapter openDB(String db_name)
		{
			String noteDb= sdcardEbdicDir + "/data/" +db_name;
			DbAdapter result = new DbAdapter(IWebHttpServer.this);
			if(result != null)
			{
				try
				{
					result.openfullPathDB(noteDb);
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
					EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
					// Null is returned when the database cannot be opened, so callers must check
					// for it.
					result = null;
		        }
			}
			return result;
		}
		
		
		
		byte[] dbVoice;
		
		
		private void PlayCaptureListItemWord(String item, boolean useToast)
		{
			getSound(item, false);
			// The buffer is taken and cleared so a later call never plays this call's data.
			byte[] voiceData = dbVoice;
			dbVoice = null;

			// Text-to-speech is the fallback only when there is no real file and no usable byte
			// data or name.
			if ((voiceData == null || mVoiceFileName == null) && mRealVoicFile == null) {
			    
			    item = item.trim();
			    
			    
			    
			    // An empty or blank item skips speech and goes straight to the not-found toast.
			    if (item.length() > 0) {
			        {
			            String words[] = {"", ""};
			            
			            EBDic.parseHitEntry(item, words);
	
    			        String cana = AsciiUtils.convertNonAscii(words[0]);
    			        String s = words[1];
    			        
    			        
    			        // An all-ASCII reading is spoken in English, and anything else in the
    			        // configured language. A negative isLanguageAvailable result means the
    			        // language is unsupported, so the code falls through to the toast.
    			        if (EBDic.isAllASCII(cana) && tts != null) {
    			            Locale locale = Locale.ENGLISH;
    			            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                                if (tts.isSpeaking()) {
	                                tts.stop();
	                            }
	                            // Any playing MP3 is stopped first so the two audio sources never
	                            // overlap.
	                            stopPlayMediaPlayer();
	                            tts.setSpeechRate(1.0f);
	                            tts.speak(cana, TextToSpeech.QUEUE_FLUSH, null);
    			                return;
    			            }
                        } else if (tts != null) {
                            Locale locale = EBDic.getSettingTTSLanguage();
                            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                                if (tts.isSpeaking()) {
                                    tts.stop();
                                }
                                stopPlayMediaPlayer();
                                tts.setSpeechRate(1.0f);
                                tts.speak(cana, TextToSpeech.QUEUE_FLUSH, null);
                                return;
                            }
                        }
			            
			        }
			    }
			    if (useToast) {
				    Toast.makeText(IWebHttpServer.this, "\"" + mVoiceFileName + "\" " + getString(R.string.title_not_found),
	                        Toast.LENGTH_SHORT).show();
			    }
			} else {
				playMp3(voiceData, mVoiceFileName, mRealVoicFile);
			}
		}
		
		
		void stopPlayMediaPlayer()
		{
			// The player is stopped, reset, then released, and set to null so playMp3 always
			// creates a fresh one.
			if (mp != null) {
				mp.stop();
				mp.reset();
				mp.release();
				mp = null;
			}
		}
		
		void stopTTSPlay()
		{
			if (tts != null && tts.isSpeaking()) 
			{
				tts.stop();
			}
		}
		
		private void playMp3(byte[] mp3SoundByteArray, String voiceFileName, String realVoicFile) {
			FileInputStream fis = null;
			try {
				File tempMp3;
				if (realVoicFile == null) {
					// no real file given: write the voice bytes to a temporary file
					tempMp3 = File.createTempFile(voiceFileName, "mp3", getCacheDir());
					tempMp3.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(tempMp3);
					fos.write(mp3SoundByteArray);
					fos.close();
				} else {
					tempMp3 = new File(realVoicFile);
				}

				// Earlier audio and speech are stopped before the new player is created, so only
				// one source plays.
				stopPlayMediaPlayer();
				stopTTSPlay();
				
				mp = new MediaPlayer();
				fis = new FileInputStream(tempMp3);
				
				mp.setDataSource(fis.getFD());
				mp.setOnCompletionListener(this);
				mp.prepare();
				mp.setLooping(false);
				mp.start();

				// The file is deleted once the player is prepared and started. When realVoicFile
				// is given, that file is deleted as well.
				tempMp3.delete();
			} catch (Exception ex) {
				// Any failure, including a null byte array or a missing file, is only logged and
				// nothing plays.
				EBLog.d("IWebHttpServer[EBDic]", "err mpPlay : " + voiceFileName);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		
		
		void clearCurrentWordInfo()
		{
			clearCurrentWordInfo(false);
		}
		void clearCurrentWordInfo(boolean force)
		{
			// While back-key navigation is active the current position is kept, unless force is
			// set.
			if(!use_back_key || force)
			{
				cur_book_index 		= -1;
				cur_page 			= -1;
				cur_offset 			= -1;
				cur_word 			= "";
				
				cur_keyword 		= "";
				cur_kanji 			= "";
				cur_from_note 		= false;
				cur_anchor 			= null;
			}
		}
		
		
		
}
