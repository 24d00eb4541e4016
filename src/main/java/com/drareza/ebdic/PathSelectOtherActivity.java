package com.drareza.ebdic;

import android.content.Intent;

import java.io.File;

/**
 * The same picker as PathSelectActivity, answering a picked file with "filePath" (its folder) and
 * "fileName". EXTRA_VALUE here is the caller's number for what is picked.
 */
public class PathSelectOtherActivity extends PathSelectActivity {

	@Override
	void returnFile(File dir, String name) {
		Intent data = new Intent();
		data.putExtra("filePath", dir.getAbsolutePath());
		data.putExtra("fileName", name);
		setResult(RESULT_FIRST_USER, data);
		finish();
	}
}
