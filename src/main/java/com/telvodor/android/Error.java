/*
 * Shows a crash screen built from intent extras and lets the user send pending error data to the
 * server in the background. SendFileAsync runs only if the named log file exists. It opens a web
 * connection (last working server first, then three configured fallbacks) and writes every '}'
 * trans row to trans.txt. That file is merged into upload.txt, which is copied to the server,
 * followed by a remote call. webServer is shared state: openWebConnectionNew sets it and
 * doInBackground uses it afterwards. onPostExecute turns the result string into a toast and closes
 * the screen on success.
 */
package com.telvodor.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class Error extends Activity
{
	/**
	 * Held as a field so the anonymous listeners and the inner task can reach the activity, where
	 * a bare this would mean the inner object.
	 */
	private final Error CONTEXT = this;
	/**
	 * trans.txt is scratch output of buildTransRecords; upload.txt collects data until a
	 * successful server copy deletes it.
	 */
	private final String TRANS = "trans.txt";
	private final String UPLOAD = "upload.txt";

	TextView tvErrorMsg;
	TextView tvStackTrace;

	Button btnClose;
	Button btnView;
	Button btnSend;
	private ProgressDialog rcDialog;
	/**
	 * Replaced on every connection attempt, so after openWebConnection returns true it points at
	 * the server that answered.
	 */
	private DatabaseWebService webServer;

	/**
	 * Appends one tab-separated, CRLF-ended line per error trans row to trans.txt, in RecCount
	 * order, and returns false only if an exception escapes. Columns 2 to 12 are read by position
	 * and must stay aligned with Field1 to Field11 in the SELECT.
	 */
	private boolean buildTransRecords()
	{
		boolean bResult = true;
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor transList = null;
		StringBuilder sSQL = null;		

		try
		{
			// Read all error trans records and write them to the trans file
			sSQL = new StringBuilder();
			sSQL.append(" SELECT RecCount, transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11 ");
			sSQL.append(" FROM trans ");

			// '}' is the type ErrorHandlerHelper.buildError stores, so only error records are
			// collected.
			sSQL.append(" WHERE transtype = '}' ");
			
			sSQL.append(" ORDER BY RecCount;");
			transList = db.rawQuery(sSQL.toString(), null);
			String sData = null;
			if (transList.moveToFirst())
			{
				while (!transList.isAfterLast())
				{
					boolean bContinue = true;

					if (bContinue)

					{
						// Write record to file
						sData = transList.getString(transList
								.getColumnIndex("RecCount"))
								+ "\t" + transList.getString(transList.getColumnIndex("transtype"))
								+ "\t" + transList.getString(2)
								+ "\t" + transList.getString(3)
								+ "\t" + transList.getString(4)
								+ "\t" + transList.getString(5)
								+ "\t" + transList.getString(6)
								+ "\t" + transList.getString(7)
								+ "\t" + transList.getString(8)
								+ "\t" + transList.getString(9)
								+ "\t" + transList.getString(10)
								+ "\t" + transList.getString(11)
								+ "\t" + transList.getString(12) + "\r\n";
						// Append mode, so rows add to whatever trans.txt already holds.
						Globals.saveDataToFile(CONTEXT, TRANS, sData, true);
						Log.v(TRANS, sData);

					}

					// Move to the next record
					transList.moveToNext();
				}//end while
			}// End if

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on both the success and the exception path, closing the cursor before its
			// database.
			if (transList != null)
				if (!transList.isClosed())
					transList.close();
			
			if (db != null)
				if (db.isOpen())
					db.close();
		}

		return bResult;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);

		tvErrorMsg = (TextView) findViewById(R.id.Error_txtErrorMsg);
		tvStackTrace = (TextView) findViewById(R.id.Error_txtStack);

		btnClose = (Button) findViewById(R.id.Error_Close);
		btnView = (Button) findViewById(R.id.Error_View);
		btnSend = (Button) findViewById(R.id.Error_Send);

		// Static advice followed by the caller and message extras; a missing extra is appended as
		// the text null.
		StringBuilder sMsg = new StringBuilder();
		sMsg.setLength(0);
		sMsg.append("An error has occurred!");
		sMsg.append("\n");
		sMsg.append("Send now (if you have interent connection)");
		sMsg.append("\n");
		sMsg.append("Or");
		sMsg.append("\n");
		sMsg.append("The error will send when you sync.");
		sMsg.append("\n");
		sMsg.append("\n");
		sMsg.append(getIntent().getStringExtra("ErrorFrom"));
		sMsg.append("\n");
		sMsg.append(getIntent().getStringExtra("ErrorMsg"));

		tvErrorMsg.setText(sMsg.toString());

		// Indeterminate because the upload reports no progress count; taskFinished and
		// updateDialog only hide it or change its text.
		rcDialog = new ProgressDialog(Error.this);
		rcDialog.setIndeterminate(true);
		rcDialog.setTitle("Sending Error");

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		btnView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The stack trace stays hidden until the user asks for it.
				tvStackTrace.setText(getIntent().getStringExtra("ErrorStack"));
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Toast.makeText(CONTEXT, "Sending Error log...Please Wait...", Toast.LENGTH_SHORT).show();

					SendFileAsync sfa = new SendFileAsync();

					// The name is only checked for existence and returned as the success value;
					// the data actually sent comes from the trans table.
					sfa.execute(new String[] { "FieldErrorLog.txt" });

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Dismissing here keeps a dialog from outliving its window when the activity is destroyed.
		if (rcDialog != null)
		{
			rcDialog.dismiss();
		}

	}
	
	// Open a connection to the web dispatcher

	private boolean openWebConnection()
	{
		try
		{
			boolean bConnected = false;
			String serverAddress = "";
			String serviceID = "";

			// The pair saved by the last successful openWebConnectionNew is tried first, and only
			// if both values are non-empty.
			serverAddress = Globals.getPreferenceString(CONTEXT, "LastServer", "IniFile");
			serviceID = Globals.getPreferenceString(CONTEXT, "LastServiceID", "IniFile");

			if (!Globals.isNullOrEmpty(serverAddress) && !Globals.isNullOrEmpty(serviceID) && openWebConnectionNew(serverAddress, serviceID))
			{
				return true;
			}

			// i takes 1, 3 and 5, so Server, Server2 and Server3 are tried in that order; blank
			// addresses are skipped.
			for (int i = 1; i < 6; i += 2)
			{
				switch (i)
				{
				case 1:
					serverAddress = Globals.getPreferenceString(CONTEXT, "Server", "IniFile");
					serviceID = "WebDataAccess2005.asmx";
					break;
				case 3:
					serverAddress = Globals.getPreferenceString(CONTEXT, "Server2", "IniFile");
					serviceID = "WebDataAccess2005.asmx";
					break;
				case 5:
					serverAddress = Globals.getPreferenceString(CONTEXT, "Server3", "IniFile");
					serviceID = "WebDataAccess2005.asmx";
					break;
				}

				if (!Globals.isNullOrEmpty(serverAddress))
				{
					if (openWebConnectionNew(serverAddress, serviceID))
					{
						return true;
					}
				}
			}
			// Never set to true, so reaching here means no server answered.
			return bConnected;
		}
		catch (Exception e)
		{
			try
			{
				e.printStackTrace();
				return false;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}

		}
	}

	/**
	 * Open a connection to the web dispatcher
	 * 
	 * @param aServer
	 *            Servername
	 * @param aServiceID
	 *            String web service
	 * @return boolean indicating if a connection to the server was made.
	 */

	private boolean openWebConnectionNew(String aServer, String aServiceID)
	{

		boolean bConnected = false;

		try
		{
			if (!Globals.isNullOrEmpty(aServer))
			{
				// The port always comes from preferences, whichever server is tried.
				webServer = new DatabaseWebService(CONTEXT, aServer, Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), aServiceID);

				if (webServer.isServerOnline())
				{
					// Saving the pair makes the next openWebConnection try this server first.
					Globals.setPreferenceString(CONTEXT, "LastServiceID", aServiceID, "IniFile");
					Globals.setPreferenceString(CONTEXT, "LastServer", aServer, "IniFile");
					bConnected = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bConnected;
	}

	public void taskFinished()
	{
		rcDialog.hide();
	}

	public void updateDialog(String message)
	{
		rcDialog.setMessage(message);
	}

	private class SendFileAsync extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			StringBuilder sFileName;
			String sResult = "";

			// A missing file yields an empty result, shown as File not found.
			if (Globals.fileExists(CONTEXT, params[0]))
			{

				try
				{
					sFileName = new StringBuilder();
					sFileName.setLength(0);

					DBHelper dbHelper = new DBHelper(CONTEXT);
					dbHelper.getWritableDatabase();

					// Setup the file to send
					sFileName.append("/");
					sFileName.append(params[0]);
					// Open server connection
					if (openWebConnection())
					{
						// Create Trans File
						boolean bTransOk = buildTransRecords();

						// The trans file is built only after a server answered, so rows stay in
						// the database when offline.
						if (bTransOk)
						{
							// With no '}' rows no trans file is written, and the empty result also
							// reaches the File not found toast.
							if (Globals.fileExists(CONTEXT, TRANS))
							{
								// Append to upload file
								if (Globals.fileExists(CONTEXT, UPLOAD))
								{
									// An upload.txt left by an earlier failed copy gets the new
									// lines appended, and trans.txt is deleted so the next build
									// starts empty.
									Globals.saveDataToFile(CONTEXT, UPLOAD, Globals.readFileAsString(Globals.getFileDirectory(CONTEXT, TRANS).getPath()), true);
									Globals.deleteFile(CONTEXT, TRANS);
								}
								else
								{
									Globals.renameFile(CONTEXT, TRANS, UPLOAD);
								}
								// Copy file to server.
								if (webServer.copyFileFromPDAx(CONTEXT, UPLOAD))
								{
									// Wait before starting the server process
									SystemClock.sleep(2000);
	
									// Runs only after a successful copy and a two-second pause;
									// upload.txt is deleted only after this call.
									webServer.appShell();

									// empty the store forward file
									Globals.deleteFile(CONTEXT, UPLOAD);
									sResult = params[0];
								}
								else
								{
									// upload.txt is kept, so its contents are retried on the next
									// send.
									sResult = "Error Copying Trans File";
								}
							}
							else
							{
								sResult = "";
							}
						}
						else
						{
							sResult = "Error Building Trans File";
						}

					}
					else
					{
						sResult = "Communication to your server was interupted.  Check that you have internet, The websync settings are correct, and try again.";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception also becomes the empty result.
					sResult = "";
				}
			}
			else
			{
				sResult = "";
			}
			return sResult;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread; each failure text from doInBackground maps to a toast, and an
			// empty string covers missing file, no error rows and exceptions.
			if (Globals.isNullOrEmpty(result))
			{
				Toast.makeText(CONTEXT, "File not found", Toast.LENGTH_SHORT).show();
			}
			else if (result.equalsIgnoreCase(".IOException"))
			{
				Toast.makeText(CONTEXT, result + " .IOException", Toast.LENGTH_SHORT).show();
			}
			else if (result.equalsIgnoreCase(".FileNotFoundException"))
			{
				Toast.makeText(CONTEXT, result + " .FileNotFoundException", Toast.LENGTH_SHORT).show();
			}
			else if (result.equalsIgnoreCase("Error connecting to server"))
			{
				Toast.makeText(CONTEXT, result, Toast.LENGTH_SHORT).show();
			}
			else if (result.startsWith("Communication to your server was interupted."))
			{
				// Prefix match because the full message is long; it gets the long toast.
				Toast.makeText(CONTEXT, result, Toast.LENGTH_LONG).show();
			}
			else if (result.equalsIgnoreCase("Error Building Trans File"))
			{
				Toast.makeText(CONTEXT, result, Toast.LENGTH_SHORT).show();
			}
			else if (result.equalsIgnoreCase("Error Copying Trans File"))
			{
				Toast.makeText(CONTEXT, result, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Any other non-empty value, normally the file name, counts as success and closes
				// the screen.
				Toast.makeText(CONTEXT, "Successfully Sent Error", Toast.LENGTH_LONG).show();

				try
				{
					finish();
				}
				catch (Exception e)
				{
					// Ignore errors from finishing
				}
			}

		}
	}
}
