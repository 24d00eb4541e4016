/*
 * Button click handler that retitles the downloader's progress dialog to the canceling text and
 * sets the downloader's download_cancel flag.
 */
package com.drareza.ebdic;

import android.view.View;

class CancelDownloadClickListener implements View.OnClickListener 
{
	final EBDicSettings.DownloadFileFromURL downloader;
	
	CancelDownloadClickListener(EBDicSettings.DownloadFileFromURL downloader)
	{
		this.downloader = downloader;
	}
	
    public void onClick(View v)
    {    	
    	downloader.pDialog.setTitle(downloader.ctx.getString(R.string.canceling));
    	downloader.download_cancel = true;
    }
}
