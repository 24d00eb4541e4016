/*
 * Activity that controls the web server service and shows where the server can be reached. The
 * start and stop buttons send command intents to the IWebHttpServer service through notifyServer.
 * A receiver, registered in onResume and removed in onPause, listens for start, stop and
 * WiFi-status broadcasts. It toggles the buttons, records the started state in shared preferences
 * and lists non-loopback addresses in the console view. consolePrint appends HTML lines to a
 * buffer and then posts a task that scrolls the console to the bottom.
 */
package com.drareza.webserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import com.drareza.webserver.util.AndroidInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WebHttpServerUI extends Activity {

	private static final String TAG = "WebHttpServerUI";
	
	/**
	 * Preference key set to 1 when a start broadcast arrives and to 0 when the stop button is
	 * pressed.
	 */
	public static final String SERVER_START = "SERVER_START";
	
	private TextView console;

	private Button startButton, stopButton;

    /** IDs of Broadcasted actions */
	public static final String __START_ACTION = 
		"com.drareza.webserver.start";
	public static final String __STOP_ACTION = 
		"com.drareza.webserver.stop";
	public static final String __WIFI_STATUS = 
		"com.drareza.webserver.wifi_status";
	
	
	
	/** IDs for preference values */
	public static final String __NIO = "com.drareza.webserver.nio";
	public static final boolean __NIO_DEFAULT = true; 
	
	public static final String __SSL = "com.drareza.webserver.ssl";
	public static final boolean __SSL_DEFAULT = false;

	public static final String __PORT = "com.drareza.webserver.port";
	public static final String __PORT_DEFAULT = "8086";
	
	/**
	 * Port shown in the listed URLs; its initial value matches __PORT_DEFAULT, but this class
	 * never reads the port preference into it.
	 */
	public static int __SERVER_PORT = 8086;
	
	public static final String __CONSOLE_PWD =
		"com.drareza.webserver.console";
	public static final String __CONSOLE_PWD_DEFAULT = "admin";
	
	
		
	/**
	 * Holds every line passed to consolePrint as HTML; setting the console text to "" elsewhere
	 * does not empty it, so the next consolePrint shows the earlier lines again.
	 */
	private StringBuilder consoleBuffer = new StringBuilder();
	
	/**
	 * Created on first use by consolePrint and then reused for every later scroll request.
	 */
	private Runnable scrollTask;
	private ScrollView consoleScroller;
	
	
	/** Format Line for Jetty output */
	public String formatJettyInfoLine(String format, Object ... args) {
		// A null format gives just "<br/>"; for example, ("%d ok", 3) gives "3 ok<br/>".
		String ms = "";
		if (format != null) {
			ms = String.format(format, args);
		}
		return ms+"<br/>";
	
	}
	
	/** Print Line for Jetty output */
	public void consolePrint(String format, Object ... args) {
		// Both branches append the line and redraw the whole buffer, but only non-empty text is
		// logged, so consolePrint("") adds a blank line silently.
		String msg = String.format(format,args);
		if(msg.length() > 0 ) {
			
			consoleBuffer.append(msg).append("<br/>");
	
			console.setText(Html.fromHtml(consoleBuffer.toString()));
			EBLog.i(TAG, msg);
		} else {
			consoleBuffer.append(msg).append("<br/>");
	
			console.setText(Html.fromHtml(consoleBuffer.toString()));
		}
		if(scrollTask == null) {
			scrollTask = new ConsoleScrollTask();
		}
		// Posting runs the scroll later on the UI message queue instead of straight after setText,
		// so it acts on the updated text.
		consoleScroller.post(scrollTask);
	}
	
	class ConsoleScrollTask implements Runnable {
    	public void run() {
    		consoleScroller.fullScroll(ScrollView.FOCUS_DOWN);
    	}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.webserver_controller);

		startButton = (Button) findViewById(R.id.start);
		stopButton = (Button) findViewById(R.id.stop);
		
		// Values 0 to 3 select sensor, user, portrait or landscape; any other value leaves the
		// manifest orientation in effect.
		if(EBDicSettings.orientation == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if(EBDicSettings.orientation == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if(EBDicSettings.orientation == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(EBDicSettings.orientation == 3) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The start command is sent only when the service reports it is not running, so
				// repeated taps do not send duplicate starts.
				if (!IWebHttpServer.isRunning()) {
					notifyServer("cmd_start_webserver", 1);
				}
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The preference is reset before the running check, so it is cleared even if the
				// server has already stopped.
				SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(WebHttpServerUI.this);
		        pre.edit().putInt(SERVER_START, 0).commit();
				if (IWebHttpServer.isRunning()) {
					notifyServer("cmd_stop_webserver", 0);
				}

			}
		});


		
		console = (TextView) findViewById(R.id.console);
		console.setTextColor(Color.WHITE);
		consoleScroller = (ScrollView) findViewById(R.id.consoleScroller);
		
	}
	
	/**
	 * Launch this activity
	 * @param context
	 * 		Application context
	 */
	public static void show(Context context) {
		// Select only this class
		Intent intent = new Intent(context, WebHttpServerUI.class);
		context.startActivity(intent);
	}
	
	/**
	 * Non-null only between onResume and onPause, which tells onPause whether there is a receiver
	 * to unregister.
	 */
	private BroadcastReceiver bcastReceiver;
	
    /**
     * {@inheritDoc}
     *
     * Handle activity ON PAUSE state
     */
    @Override
    public void onPause() {
        // If receiver exists
        if (bcastReceiver != null) {
            this.unregisterReceiver(bcastReceiver);
            // Don't need receiver while pause
            bcastReceiver = null;
        }
        super.onPause();
    }
	
    /**
     * {@inheritDoc}
     *
     * Handle activity RESUME state
     */
    @Override
    public void onResume() {
        // Create filter for received intents
        IntentFilter filter = new IntentFilter();
        // Info about any start
        filter.addAction(__START_ACTION);
        // Info about stop of server
        filter.addAction(__STOP_ACTION);
        // Info about WiFi status
        filter.addAction(__WIFI_STATUS);
        // Set up category for filter
        filter.addCategory("ebdic_web");

        // Create receiver
        bcastReceiver = new BroadcastReceiver() {
            /**
             * {@inheritDoc}
             *
             * Handle received intent
             */
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // equalsIgnoreCase returns false for a null action, so an intent without an action
                // falls through every branch and changes nothing.
                if (__START_ACTION.equalsIgnoreCase(intent.getAction())) {
                	startButton.setEnabled(false);
                	stopButton.setEnabled(true);
                	
                	SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(WebHttpServerUI.this);
                    pre.edit().putInt(SERVER_START, 1).commit();
                    
                	// The addresses are printed before the emulator hint, so the hint appears
                	// below them.
                	printNetworkInterfaces();
    				if (AndroidInfo.isOnEmulator(WebHttpServerUI.this)) {
    					consolePrint("Set up port forwarding to see server outside of the emulator.");
    				}
                } else if (__STOP_ACTION
                		.equalsIgnoreCase(intent.getAction())) {
                	startButton.setEnabled(true);
                	stopButton.setEnabled(false);
                	// Clears only the visible text, not consoleBuffer.
                	console.setText("");
                } else if (__WIFI_STATUS
                		.equalsIgnoreCase(intent.getAction())) {
                	// Print interfaces
                	printNetworkInterfaces();
                }
            }
        };
        // Register receiver
        this.registerReceiver(bcastReceiver, filter);
        
        // Set up button states
        if (IWebHttpServer.isRunning()) {
        	// Broadcasts sent while paused were missed because the receiver was unregistered, so
        	// the button state is rebuilt from the service's running flag here.
        	startButton.setEnabled(false);
        	stopButton.setEnabled(true);
            
            printNetworkInterfaces();
        } else {
        	startButton.setEnabled(true);
        	stopButton.setEnabled(false);
        	
        	console.setText("");
        }
        

        // Call parent method
        super.onResume();
    }
    
    /**
     * Send a command to the server service
     */
    void notifyServer(String cmd, int value) {
        // Create blank intent
        Intent intent = new Intent(this, IWebHttpServer.class);
        // Into this blank intent put the service command action
        intent.setAction("com.drareza.webserver.servicecommand");

        // Add command
        intent.putExtra("command", cmd);
        // Add command value
        intent.putExtra("command_value", (long)value);
        // Start service with this intent
        this.startService(intent);
    }
    
    /**
     * Lists addresses only when WiFi network info exists and is both available and connected;
     * otherwise it shows the not-connected message instead.
     */
    private void printNetworkInterfaces() {
    	
    	ConnectivityManager connManager = 
            (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiWorkaround = 
            connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		String text;
		if (wifiWorkaround != null && wifiWorkaround.isAvailable()
				&& wifiWorkaround.isConnected()) {
	    	try {
	    		text = "";
		        for (Enumeration en =
		            NetworkInterface.getNetworkInterfaces();
		    			en.hasMoreElements();) {
		            NetworkInterface intf = (NetworkInterface) en.nextElement();
		            for (Enumeration enumIpAddr =
		                    intf.getInetAddresses();
		                enumIpAddr.hasMoreElements();) {
		                InetAddress inetAddress = 
		                    (InetAddress) enumIpAddr.nextElement();
		                if (!inetAddress.isLoopbackAddress()) {
		                    // Build address
		                	text += "<h1>  http://"
		                		+ inetAddress.getHostAddress()
		                		+ ":" + __SERVER_PORT + " </h1>";
		                	// The header is rebuilt around the whole accumulated text each time,
		                	// so the final setText holds all addresses found so far.
		                	String server_info = "<h1 > " + 
		                		String.valueOf(this.getText(R.string.server_address_is)) 
		                		+ " : </h1>" + text;
		                    
		                    // Each non-loopback address is shown below the ones before it, so the
		                    // console lists every address the server can be reached at.
		                    console.setText(Html.fromHtml(server_info));
		                    
		                }
		            }
		        }
		    } catch (SocketException e) {
		        // On failure the console keeps whatever it last showed, since the text is set only
		        // inside the loop; the same holds if no non-loopback address exists.
		        EBLog.w(TAG, e);
		        
		    }

				
		} else {
		    // Replaces the console contents with a single heading rather than appending to them.
		    text = (String)this.getText(R.string.wifi_not_connected);
			console.setText(Html.fromHtml("<p>" + "<h1> " + text + "</h1>"));
		}

    }
}
