/*
 * Shows one daily note passed in the launching Intent as "note", titled with the dailyNote string
 * and the "date" extra. onCreate sets the layout before getExtras and setupViews, because
 * setupViews finds views in that layout and fills the text view with the note read by getExtras.
 * The back button calls onBackPressed.
 */
package com.telvodor.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DailyNote extends HSFragmentActivity
{
	private TextView tvNote;
	private Button btnBack;
	
	private String sNote, sDate;
	
	/**
	 * Empty defaults are used until getExtras replaces them from the Intent.
	 */
	public DailyNote()
	{
		this.sNote = "";
		this.sDate = "";
	}
	
	private void getExtras(Intent intent)
	{
		try
		{
			sNote = intent.getStringExtra("note");
			sDate = intent.getStringExtra("date");
			setTitle(getString(R.string.dailyNote) + " - " + sDate);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.daily_note);
    	getExtras(getIntent());
		setupViews();
    }
	
	private void setupViews()
	{
		try
		{
			tvNote = (TextView)findViewById(R.id.DailyNote_tvNote);
			btnBack = (Button)findViewById(R.id.DailyNote_btnBack);
		
			tvNote.setText(sNote);
			tvNote.setMovementMethod(new ScrollingMovementMethod()); // allows contents to be scrollable 
		
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
