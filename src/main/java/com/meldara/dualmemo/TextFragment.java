package com.meldara.dualmemo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * This fragment is used for any creation or editing of a text item. It
 * communicates with its hosting activity through the
 * OnTextFragmentRemovedListener interface.
 */
public class TextFragment extends Fragment {

	// This flag is here to prevent an error with the spinner.
	private boolean firstShow = false;
	// This is a unique id of the item.
	private int id = 0;
	/**
	 * This is assigned in onCreateView, and every method that reads the text depends on it being
	 * set there first.
	 */
	private NotePad notePad;
	// Here is all of the contents of the item when it is entered == the
	// original content (if it exists).
	private String originalText;
	// This is the date stored with the item when it is saved.
	private Date date;
	// If the note has a prior existence this is its title, else this is null.
	private String originalName = null;
	// Here the activity that referenced this fragment is instructed on when to
	// remove the fragment.
	private OnTextFragmentRemovedListener onTextFragmentRemovedListener;

	/**
	 * Creates a new instance of this fragment.
	 */
	public static TextFragment newInstance() {
		return new TextFragment();

	}

	// This is the interface that pseudo-communicates to the referencing
	// activity when it the fragment is closed.
	public interface OnTextFragmentRemovedListener {
		public void onTextFragmentRemoved();
	}

	// This is the method that pseudo-communicates to the referencing activity
	// that it is time to
	// delete this fragment.
	/**
	 * This method communicates to the referencing activity that it is time to
	 * do the fragment deletion. If the text was changed, the user is asked
	 * first.
	 */
	public void requestFragmentRemoval() {
		// There are three outcomes. A new empty note closes silently, an unchanged note closes
		// silently, and any difference opens the exit dialog. A new note with text always counts
		// as changed, because its original text is null.
		String newText = notePad.getText().toString();
		// If the text item did not have any data before it was opened.
		// And if no data was added. This will prevent a blank from popping
		// into existence.
		if (originalText == null && newText.length() < 1) {
			removeThisFragment();
		} else {
			// If the data was edited, ask the user if they want to change it
			// before exit.
			if (!newText.equals(originalText)) {
				showExitDialog();
			}
			// If the data in the item has not changed, just exit no questions
			// asked.
			else {
				removeThisFragment();
			}
		}
	}

	/**
	 * This method removes this fragment without prompting for save.
	 */
	private void removeThisFragment() {
		//No dialog or anything, just remove this fragment.
		onTextFragmentRemovedListener.onTextFragmentRemoved();
		//This is to hide the ActionBar Back Button.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			//This restores the default title.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle("Dual Memo");
		}
		// The listener and the action bar are updated before the back stack is popped, while
		// getActivity is still non-null.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * This sets up the interface
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This verifies that our referencing activity implements our desired
		// interface.
		try {
			// A host that does not implement the listener fails here, at attach time, instead of
			// later when the fragment closes.
			this.onTextFragmentRemovedListener = (OnTextFragmentRemovedListener) context;
		} catch (final ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnTextFragmentRemovedListener");
		}
	}

	/**
	 * This method creates the fragment view and its xml resource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This shows the ActionBar back button and hides the title.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// This is to set the back button action to remove the fragment (we
			// connect this method with that back button below.
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Setting the title to null hides it while the note is open; removeThisFragment
			// restores it.
			actionBar.setTitle(null);
		}
		// Here we get the xml resource, and append it to the container
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.text_fragment, container, false);
		notePad = (NotePad) rootView.findViewById(R.id.notepad);
		// This gets the id of the media item if it is an existing, to connect
		// it to database querying (if it needs a query).
		Bundle extras = this.getArguments();
		if (extras != null) {
			// getInt returns 0 when the key is absent, so a missing id means a new item.
			id = extras.getInt("id");
		}
		// Here we fill out the fragment with the data of the item from the
		// database if it exists.
		if (id > 0) {
			// Only positive ids are looked up; 0 leaves originalText and originalName null.
			setExistingItemData(id);
		}
		// The stored date is taken when the view is created, not when the user presses save.
		date = new Date();
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * This method is a basic query of the database for a specific item.
	 *
	 * @param id
	 *            is the unique id of the item (given by database).
	 */
	private void setExistingItemData(int id) {
		DatabaseOpenHelper itemsDatabaseOpenHelper = new DatabaseOpenHelper(getActivity());
		SQLiteDatabase database = itemsDatabaseOpenHelper.getWritableDatabase();
		// SELECT * is read by position below, so indices 2 (name) and 5 (text) depend on the
		// column order of the items table.
		Cursor cursor = database.rawQuery("SELECT * FROM items WHERE item_id =" + id, null);
		// If no row matches, the fields stay null and the note behaves like a new one.
		if (cursor.moveToFirst()) {
			notePad.setText(cursor.getString(5));
			originalName = cursor.getString(2);
			originalText = cursor.getString(5);
		}
		cursor.close();
		database.close();
	}

	/**
	 * This method inserts the text item via the DatabaseOperations class.
	 *
	 * @param name
	 *            is the title of the media item: it will be used to display it
	 *            in the MainActivity.
	 */
	private void insertItem(String name) {
		String text = notePad.getText().toString();
		DatabaseOperations databaseOperations = new DatabaseOperations(getActivity());
		id = databaseOperations.insertTextItem(id, name, originalName, text, date);
		// The saved values and id become the new baseline, so a later back press with no further edits
		// closes without asking.
		originalText = text;
		originalName = name;
	}

	/**
	 * This method prompts the user about if they want to save the item that
	 * they change.
	 */
	private void showExitDialog() {
		// This is a complicated xml so a custom dialog is used.
		final Dialog dialog = new Dialog(getActivity());
		// This prevents a title from existing
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.exit_dialog);
		final TextView exit = (TextView) dialog.findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit discards the edits and removes the fragment.
				removeThisFragment();
				dialog.cancel();
			}
		});
		final TextView saveExit = (TextView) dialog.findViewById(R.id.save);
		saveExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Saving does not close the note. After a save the text matches the baseline, so a
				// later back press closes directly.
				showSaveDialog();
			}
		});
		dialog.show();
	}

	/**
	 * This method prompts the user to see how they want to save the item given:
	 * save as a new item or save as a new name (activating a database update
	 * query).
	 */
	private void showSaveDialog() {
		// This is a complicated xml so a custom dialog is used.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.save_as_dialog);
		final EditText itemNameEditText = (EditText) dialog.findViewById(R.id.save_edit_text);
		if (originalName != null) {
			itemNameEditText.setText(originalName);
		}
		TextView cancelText = (TextView) dialog.findViewById(R.id.cancel_save);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		final TextView okSaveButton = (TextView) dialog.findViewById(R.id.ok_save);
		okSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so a name made only of spaces is saved as "Untitled".
				String customName = itemNameEditText.getText().toString().trim();
				if (customName.length() == 0) {
					insertItem("Untitled");
					dialog.cancel();
				} else if ((customName.length() > 0) && (customName.length() <= 100)
						&& (customName.matches("^[a-zA-Z 0-9_]+$"))) {
					insertItem(customName);
					dialog.cancel();

				} else if (customName.length() > 100) {
					Toast mToast = Toast.makeText(getActivity(),
							"The name must be 100 characters or less.", Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
					mToast.show();
				} else {
					Toast mToast = Toast.makeText(getActivity(),
							"The name can only contain numbers, letters, spaces, and underscores.",
							Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
					mToast.show();
				}
			}
		});
		itemNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This checks the untrimmed length, so a name of only spaces keeps OK enabled.
				if (s.length() > 0) {
					if (!okSaveButton.isEnabled())
						okSaveButton.setEnabled(true);
				} else {
					okSaveButton.setEnabled(false);
				}
			}
		});
		dialog.show();
	}

	/**
	 * This method formats the menu specifically for the layout, including the
	 * text size spinner.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing menu items are cleared first, so only this fragment's menu shows while it is
		// open.
		menu.clear();
		inflater.inflate(R.menu.menu_text, menu);
		MenuItem spinnerMenuItem = menu.findItem(R.id.spinner);
		final Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerMenuItem);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The spinner reports a selection when its adapter is set. The first report
				// restores the saved position instead, and setSelection then fires this listener
				// again with that position. Because firstShow belongs to the fragment, a menu
				// rebuilt later does not restore it.
				if (!firstShow) {
					// The default 4 is a position in R.array.sizes. The preferences are the hosting
					// activity's private ones.
					int preference = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("text_size", 4);
					spinner.setSelection(preference);
					firstShow = true;
				}

				SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
				editor.putInt("text_size", position);
				editor.apply();
				// Every entry in R.array.sizes must be an integer, optionally followed by " sp".
				// Anything else makes Integer.valueOf throw NumberFormatException.
				String size = spinner.getItemAtPosition(position).toString().replace(" sp", "");
				notePad.setEditTextSize(Integer.valueOf(size));

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sizes,
				R.layout.spinner_item);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(arrayAdapter);
	}

	/**
	 * This method handles the save button and the back arrow of the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save_text) {
			// Saving from the menu uses the same naming dialog as the save-and-exit path.
			showSaveDialog();
		}
		// The ActionBar back arrow.
		else if (item.getItemId() == android.R.id.home) {
			requestFragmentRemoval();
		}
		// The back arrow is already handled above; the superclass result is returned either way.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		if (enter)
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.in);
		else
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out);
		return animation;
	}
}
