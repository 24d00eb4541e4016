/*
 * Dialog button listener tied at construction to one downloader, which it keeps in a final field;
 * its onClick takes no action for any button.
 */
package com.drareza.ebdic;

import android.content.DialogInterface;

class DownloadFileFromURLDialogListener implements DialogInterface.OnClickListener 
{
	final EBDicSettings.DownloadFileFromURL downloader;
	
	DownloadFileFromURLDialogListener(EBDicSettings.DownloadFileFromURL downloader)
	{
		this.downloader = downloader;
	}
	
    public void onClick(DialogInterface dialog, int button)
    {        
        
    }
}
