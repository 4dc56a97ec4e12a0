/*
 * Lists the level files found in a gs_levels folder on external storage, showing each file's name,
 * and lets the user create, edit or delete levels. "New" and "Edit" both start
 * LevelGeneratorActivity for a result. When that activity returns, onActivityResult rescans the
 * folder and refreshes the list. "Delete" removes the entry from the list and the file from
 * storage at once. filesList is the state the adapter and the handlers share, because the adapter
 * was built over that exact list instance.
 */
package com.lordalin.greedyspiders.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LevelGenListActivity extends ListActivity implements OnItemClickListener {

	/**
	 * Backing list of the adapter. The index of a file here is the row position that onItemClick
	 * receives.
	 */
	private ArrayList<File> filesList;
	private ArrayAdapter<File> fileAdapter;
	private static final String ACTION_EDIT = "Edit";
	private static final String ACTION_DELETE = "Delete";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the adapter is built, because the adapter is created over this.filesList.
		fillLevelsList();

		// Overrides getView so each row shows only the file's name, such as "level1.txt". Without
		// it, the row would show the full path that File.toString gives.
		this.fileAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, this.filesList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setText(filesList.get(position).getName());
				return textView;
			}
		};
		setListAdapter(this.fileAdapter);
		getListView().setOnItemClickListener(this);
	}

	private void fillLevelsList() {
		final String levelDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gs_levels";
		File levelDir = new File(levelDirPath);
		// listFiles gives null for a directory that cannot be read, as for a missing one.
		File[] levelFiles = levelDir.listFiles();
		// Checking levelFiles for null covers the case where listFiles could not read the folder.
		if (levelDir.exists() && levelDir.isDirectory() && levelFiles != null) {
			this.filesList = new ArrayList<File>(Arrays.asList(levelFiles));
		} else {
			this.filesList = new ArrayList<File>();
			// With no readable directory the list starts empty, and the directory is made so later
			// saves have a place to go.
			levelDir.mkdirs(); //Creating here path, useful when the path do not exists
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//called when any of the other activities finish, so we can update the levels list
		ArrayList<File> shownFiles = filesList;
		// fillLevelsList reassigns filesList to a new list, so the old reference is kept here
		// first.
		fillLevelsList();
		//Keep the list instance the adapter was built with
		shownFiles.clear();
		shownFiles.addAll(filesList);
		filesList = shownFiles;
		fileAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets id Menu.NONE, which is the id onOptionsItemSelected matches to open an
		// empty editor.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "New");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isCorrect = true;
		switch (item.getItemId()) {
		case Menu.NONE:
			Intent mainIntent = new Intent(this, LevelGeneratorActivity.class);
			// The request code is not checked. Any finished editor leads to the rescan in
			// onActivityResult.
			startActivityForResult(mainIntent, Menu.NONE);
			break;
		default:
			isCorrect = super.onContextItemSelected(item);
		}

		return isCorrect;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
		final CharSequence[] items = new CharSequence[2]; 
		items[0] = ACTION_EDIT;
		items[1] = ACTION_DELETE;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Compares references. This works because items holds the very constant objects
				// that are compared against.
				if(items[item] == ACTION_EDIT) {
					Intent mainIntent = new Intent(LevelGenListActivity.this, LevelGeneratorActivity.class);
					// The File is passed as a Serializable extra under the key "levelFile".
					mainIntent.putExtra("levelFile", filesList.get(position));
					startActivityForResult(mainIntent, Menu.NONE);
				} else if(items[item] == ACTION_DELETE) {
					File file = filesList.get(position);
					// The entry is removed from the shared list before the adapter is notified, so
					// the row disappears from the view.
					filesList.remove(file);
					file.delete();
					fileAdapter.notifyDataSetChanged();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
