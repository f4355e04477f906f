/*
 * Collects a part search: a spinner picks the field to search by, its choice swaps the wildcard
 * hint text, and the search button passes the chosen field name and the typed text on to
 * PartsCategory. onCreate loads the layout, runs Globals.validateData, reads the OpenedFrom extra
 * and then wires the views, so sOpenedFrom is set before any click handler can forward it.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class PartsSearch extends HSActivity {

	// Context & Strings
	private final Context CONTEXT = this;
	private final String HINT = "(Hint: Use % as a wildcard e.g. %widgit% brings up every item with that ";

	// Spinner
	private Spinner spSearchBy;

	// Edit Text
	private EditText etSearch;

	// Buttons
	private Button btnBack, btnSearch;

	// Text Views
	private TextView tvHint;

	// Variables
	private String sOpenedFrom;
	private String sSelectedItem;
	
	/**************************************************************************************/
	
	private void getExtras(Intent intent) {

		// Get any extras
		sOpenedFrom = intent.getStringExtra("OpenedFrom");

	}
	
	/**************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parts_search);

		// Validate data
		Globals.validateData(CONTEXT);
		
		// Get any extras
		getExtras(getIntent());
		
		// Setup Views
		setupViews();

	}
	
	/**************************************************************************************/

	private void setupViews() {

		// Spinners
		spSearchBy = (Spinner) findViewById(R.id.PartsSearch_spSearchBy);

		// Edit Texts
		etSearch = (EditText) findViewById(R.id.PartsSearch_etSearch);

		// Buttons
		btnBack = (Button) findViewById(R.id.PartsSearch_btnBack);
		btnSearch = (Button) findViewById(R.id.PartsSearch_btnSearch);

		// Text Views
		tvHint = (TextView) findViewById(R.id.PartsSearch_tvHint);

		// Set on item selected listener
		spSearchBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent,
		        View view, int pos, long id) {
		        // The spinner entry's string form both picks the hint below and becomes the
		        // SearchType sent on search, so the three strings compared here must match the
		        // spinner's entries exactly; any other entry leaves the previous hint showing.
		        sSelectedItem = String.valueOf((parent.getItemAtPosition(pos)));
				if(sSelectedItem.equals("Item ID")) {
					tvHint.setText("(Hint: Use % as a wildcard e.g. %widgit% brings up every item with that ID.)");
				} else if(sSelectedItem.equals("Item Description")) {
					tvHint.setText("(Hint: Use % as a wildcard e.g. %widgit% brings up every item with that Desc.)");
				} else if(sSelectedItem.equals("Bin")) {
					tvHint.setText("(Hint: Use % as a wildcard e.g. %widgit% brings up every item with that Bin.)");
				}
				Log.v("onItemSelectedListener", sSelectedItem);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});

		// Set on click listeners
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes through onBackPressed, so whatever back handling this activity or its
				// superclass defines applies here too.
				onBackPressed();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// sSelectedItem is set only by the spinner listener, so it holds the entry
				// selected last; OpenedFrom is passed on exactly as it arrived in this screen's
				// intent.
				Intent intent = new Intent(CONTEXT, PartsCategory.class);
				intent.putExtra("ActivityType", "Parts");
				intent.putExtra("OpenedFrom", sOpenedFrom);
				intent.putExtra("SearchType", sSelectedItem); // Item ID/Item Description/Bin
				intent.putExtra("SearchText", etSearch.getText().toString()); // What they're searching for
				startActivity(intent);
			}
		});

		// Populate data
		tvHint.setText("(Hint: Use % as a wildcard e.g. %widgit% brings up every item with that ID.)");

	}
	
	/**************************************************************************************/

}
