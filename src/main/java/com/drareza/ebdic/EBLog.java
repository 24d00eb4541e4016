/*
 * Wrapper over android.util.Log controlled by the static flag on. While on is false, the static
 * initializer replaces System.out with a stream that discards every byte, and v, d, i, e and w
 * return 0 without logging. dd and ddd always log at verbose level; dd prefixes the message with
 * the current epoch seconds and a calling method's name.
 */
package com.drareza.ebdic;

import android.util.Log;

import java.io.OutputStream;
import java.io.PrintStream;

public class EBLog 
{
	/**
	 * Read once by the static initializer and then on every gated call; changing it later
	 * reenables those calls but does not restore System.out.
	 */
	static boolean on=false;
	
	static
	{		
		if(on==false)
		{
			PrintStream dummyStream    = new PrintStream(new OutputStream(){
		            public void write(int b) {
		                //NO-OP
		            }
		        });

			System.setOut(dummyStream);			
		}
	}
	
	public static int dd(String tag, String msg )
	{
	    // trace[3] is taken as the caller's frame; which frame that is depends on how many runtime
	    // frames come before dd in the array.
	    StackTraceElement[] trace = Thread.currentThread ().getStackTrace ();
	    
	    // Produces "<seconds>[method] msg", with the milliseconds divided by 1000 and truncated to
	    // whole seconds.
	    msg = String.format("<%d>[%s] %s", (long)(System.currentTimeMillis() / 1000.0), trace[3].getMethodName(), msg);
	    
	    return Log.v(tag, msg);
	}
	
	public static int ddd(String tag, String msg)
	{
		return Log.v(tag, msg);
	}
	
	public static int v(String tag, String msg )
	{
		return (on==true)?Log.v(tag, msg):0;
	}
	
	public static int d(String tag, String msg )
	{
		return (on==true)?Log.d(tag, msg):0;
	}
	
	public static int i(String tag, String msg )
	{
		return (on==true)?Log.i(tag, msg):0;
	}

	public static int e(String tag, String msg )
	{
		return (on==true)?Log.e(tag, msg):0;
	}
	
	public static int e(String tag, String msg, Throwable tr)
	{
		return (on==true)?Log.e(tag, msg, tr):0;
	}
	
	public static int w(String tag, String msg)
	{
		return (on==true)?Log.w(tag, msg):0;
	}
	
	public static int w(String tag, Throwable tr)
	{
		return (on==true)?Log.w(tag, tr):0;
	}
	
}
