/*
 * Shows a directory browser built entirely in code and hands the chosen folder or file back to the
 * caller as an activity result. onCreate reads the intent extras, builds the path label, optional
 * name field, list and buttons, then opens the start folder with showDir. showDir refills the
 * entries list and the adapter in step, so a tapped list position indexes the matching File.
 * Tapping a folder navigates into it, while a file tap or the OK button ends in returnFile or
 * returnFolder, which finish the activity.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Folder and file picker, opened at DEFAULT_PATH. SELECT_TYPE 0 picks a folder with OK and answers
 * "filePath". SELECT_TYPE 1 picks a file by tapping it; when DEFAULT_NAME is given it is a save-as
 * picker whose name field (filled by DEFAULT_NAME or a tapped file) is taken with OK. A file answers
 * "filepath" (its folder), "fileName", "export_type" (EXPORT_TYPE), "dicName" (EXTRA_VALUE) and
 * "dicFullName" (EXTRA_VALUE2). A pick ends with result code 1, Cancel or Back with RESULT_CANCELED.
 */
public class PathSelectActivity extends Activity {

	private int selectType;
	private boolean saveMode;
	private File currentDir;
	private TextView pathText;
	private EditText nameEdit;
	private ArrayAdapter<String> adapter;
	/**
	 * Must stay index-aligned with the adapter's rows, because item clicks look up entries by list
	 * position.
	 */
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getExtras();
		selectType = extras.getInt("SELECT_TYPE", 0);
		// Save mode needs both conditions, so a file pick without DEFAULT_NAME has no name field
		// and no OK button.
		saveMode = selectType == 1 && extras.containsKey("DEFAULT_NAME");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		pathText = new TextView(this);
		root.addView(pathText);
		if (saveMode) {
			nameEdit = new EditText(this);
			nameEdit.setSingleLine();
			nameEdit.setText(extras.getString("DEFAULT_NAME"));
			root.addView(nameEdit);
		}
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = entries.get(position);
				if (f.isDirectory())
					showDir(f);
				else if (saveMode)
					nameEdit.setText(f.getName());
				else
					returnFile(currentDir, f.getName());
			}
		});
		// Height 0 with weight 1 lets the list take the leftover space, keeping the buttons on
		// screen below it.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		if (selectType == 0 || saveMode) {
			Button ok = new Button(this);
			ok.setText(android.R.string.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectType == 0)
						returnFolder(currentDir);
					else if (nameEdit.getText().toString().trim().length() > 0)
						returnFile(currentDir, nameEdit.getText().toString().trim());
				}
			});
			buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);

		// A file path opens its parent folder, so "/sdcard/dic/a.txt" starts in "/sdcard/dic"; a
		// null or non-folder path falls back to external storage.
		String path = extras.getString("DEFAULT_PATH");
		File start = path == null ? null : new File(path);
		if (start != null && start.isFile())
			start = start.getParentFile();
		if (start == null || !start.isDirectory())
			start = Environment.getExternalStorageDirectory();
		showDir(start);
	}

	/**
	 * Returning an empty Bundle instead of null lets callers read extras and get their defaults
	 * without null checks.
	 */
	Bundle getExtras() {
		Bundle extras = getIntent().getExtras();
		return extras != null ? extras : new Bundle();
	}

	/** Lists dir: ".." first, then its folders, then (when picking files) its files, by name. */
	void showDir(File dir) {
		currentDir = dir;
		pathText.setText(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		// The filesystem root has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		// listFiles gives null when the folder can't be read, which is shown as an empty listing.
		File[] files = dir.listFiles();
		if (files == null)
			files = new File[0];
		// Folders sort before files, then names compare ignoring case, so folder "b" comes before
		// file "A.txt".
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			// Any SELECT_TYPE other than 1 hides files and lists folders only.
			if (f.isDirectory() || selectType == 1) {
				entries.add(f);
				adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
	}

	void returnFolder(File dir) {
		Intent data = new Intent();
		data.putExtra("filePath", dir.getAbsolutePath());
		// RESULT_FIRST_USER has the value 1.
		setResult(RESULT_FIRST_USER, data);
		finish();
	}

	void returnFile(File dir, String name) {
		Bundle extras = getExtras();
		Intent data = new Intent();
		data.putExtra("filepath", dir.getAbsolutePath());
		data.putExtra("fileName", name);
		// A missing EXPORT_TYPE is returned as 0.
		data.putExtra("export_type", extras.getInt("EXPORT_TYPE"));
		data.putExtra("dicName", extras.getString("EXTRA_VALUE"));
		data.putExtra("dicFullName", extras.getString("EXTRA_VALUE2"));
		setResult(RESULT_FIRST_USER, data);
		finish();
	}
}
