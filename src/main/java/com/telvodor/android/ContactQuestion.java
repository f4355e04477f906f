/*
 * Screen that asks a yes/no question before customer entry: No opens CustomerEntry, while Yes
 * opens Contacts with From set to "ContactQuestion" and bCreate true. Both buttons forward the
 * service_id, service_desc and WOCount received in the starting intent.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ContactQuestion extends HSActivity {

	private String sWOCount;
	private String sServiceID;
	private String sServiceDesc;
	/**
	 * Lets the click listeners build intents with the activity as their context.
	 */
	private final Context CONTEXT = this;
	private Button btnNo,btnYes;
	
	private void getExtras(Intent sourceIntent)
	   {
	    	//extras passed in intent  
			sServiceID = sourceIntent.getStringExtra("service_id");
			sServiceDesc = sourceIntent.getStringExtra("service_desc");
			sWOCount = sourceIntent.getStringExtra("WOCount");
	   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_question);
		
		// Runs before the extras are read and before the views are set up.
		Globals.validateData(CONTEXT);
		
		getExtras(getIntent());

		// Must come after setContentView, because it looks the buttons up by id in that layout.
		setupViews();
	}

	private void setupViews() {
			
		btnNo = (Button) findViewById(R.id.ContactQuestion_Button_No);	
		btnYes = (Button) findViewById(R.id.ContactQuestion_Button_Yes);
		
	    btnNo.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		Intent intent = new Intent(CONTEXT, CustomerEntry.class);
	    	    intent.putExtra("service_id", sServiceID);
	    	    intent.putExtra("service_desc", sServiceDesc);
	    	    intent.putExtra("WOCount", sWOCount);
	    		startActivity(intent);
	    	}
	    });
	    	
	    btnYes.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    	    Intent intent = new Intent(CONTEXT, Contacts.class);
	    		intent.putExtra("From", "ContactQuestion");
	    		intent.putExtra("bCreate", Boolean.TRUE);
	    	    intent.putExtra("service_id", sServiceID);
	    	    intent.putExtra("service_desc", sServiceDesc);
	    	    intent.putExtra("WOCount", sWOCount);
	    		startActivity(intent);
	    	}
	    });
	}
}
