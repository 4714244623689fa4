/*
 * Shows one folder at a time as a list and returns a picked file to the caller. onCreate starts at
 * external storage, or at the root when that is missing or unreadable. show fills the entries list
 * and the adapter's names in the same order, so a clicked row's position indexes straight into
 * entries. A folder row, including "..", calls show again; a file row sets the result Uri and
 * finishes.
 */
package com.cyvatro.android.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user walk the device's folders and pick a file; the result is the file's file:// Uri
 * (RESULT_OK), or RESULT_CANCELED when the user backs out.
 */
public class FileChooserActivity extends ListActivity {

	private File dir;
	/**
	 * Index i here and index i of the adapter's names are the same row; show rebuilds both on
	 * every call.
	 */
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File start = Environment.getExternalStorageDirectory();
		if (start == null || !start.canRead())
			start = new File("/");
		show(start);
	}

	private void show(File folder) {
		dir = folder;
		setTitle(folder.getAbsolutePath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so no ".." row is offered there.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			names.add("..");
		}
		// listFiles gives null when the folder can't be listed, and then the list holds only "..".
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			// folders first, then files
			for (File f : files)
				if (f.isDirectory() && !f.isHidden()) {
					entries.add(f);
					names.add(f.getName() + "/");
				}
			for (File f : files)
				if (f.isFile() && !f.isHidden()) {
					entries.add(f);
					names.add(f.getName());
				}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		if (f.isDirectory()) {
			show(f);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			finish();
		}
	}
}
