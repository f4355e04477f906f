/*
 * Runs one background sync between the device's SQLite data and a remote web service, reporting
 * each step to the attached WebConnect activity through publishProgress. doInBackground finds a
 * server that answers, then processUploadTasks raises time-out prompts for crews still clocked in
 * and turns local estimates, materials and trans rows into tab-delimited files. It uploads those
 * files and pictures, asks the server to process them, downloads a fixed set of files, and reloads
 * local tables from them through splitData and its per-table do* handlers. Handlers report
 * problems by setting the shared sMessage and returning false, which stops the whole chain. The
 * volatile bDisplayingDialog flag pauses the worker thread while the UI thread shows a prompt, and
 * attach/detach swap the activity reference without stopping the task.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The task takes no input and publishes String progress values. Each value is either a status line
 * for the dialog, an empty string that clears it, or the three-part notTimedOut signal. Its String
 * result is the final message handed to the activity in onPostExecute.
 */
public class WebFunctions extends AsyncTask<Void, String, String> {
	/** Keep a constant list of the filenames */
	private final String ASSETDATA = "assetData.txt", 
		ASSETS = "assets.txt",
		BUTTONS = "buttons.txt", 
		CONTACTS = "contacts.txt", CREW = "crew.txt", 
		CREWRATES = "crewrates.txt",
		DELIVERY = "delivery.txt", DOWNLOAD_DATE = "download_date.txt", 
		GPS = "GPS.txt", JOBS = "jobs.txt", JOBSERVICES = "jobservices.txt", 
		JOBWORKCATS = "jobworkcats.txt", JOBMATERIALS = "JobMaterials.txt", 
		LABOROVERRIDE = "LaborOverride.txt", MANAGER = "manager.txt", 
		MESSAGES = "messages.txt", OWNER = "owner.txt", OVERHDR = "OverHdr.txt", 
		OVERDTL = "OverDtl.txt", PARMS = "parms.txt", 
		PARTS = "parts.txt", PARTSINVENTORY = "flatrate.txt", 
		PARTSTIMES = "partstimes.txt", PIM = "pim.txt", 
		PRICELEVELS = "pricelevels.txt", PUNCHLIST = "punchlist.txt", 
		REMINDERS = "Reminders.txt", ROUTEHEADER = "routeheader.txt", 
		ROUTES = "routes.txt", SERVICES = "services.txt", 
		SERVICECATS = "servicecats.txt", SUBLINES = "sublines.txt", 
		SURVEYFILE = "surveyfile.txt", TASKS = "tasks.txt", TRANS = "trans.txt", 
		TRANS1 = "trans1.txt", 
		TRANS2 = "trans2.txt", 
		TRANS3 = "trans3.txt", 
		TRANS4 = "trans4.txt", 
		TRANS5 = "trans5.txt", 
		TRANS6 = "trans6.txt", 
		TRANS7 = "trans7.txt", 
		TRANS8 = "trans8.txt", 
		TRANS9 = "trans9.txt",
		TRANSBACKUP = "transbackup.txt",
		UDSUBS = "udsubs.txt",
		UPDATEDATES = "UpdateDates.txt",
		UPLOAD = "upload.txt",
		WORKORDS = "workords.txt";
	
	/** declare global objects and variables */
	public String sLastDialogMessage = "";
	/**
	 * Holds the text returned by doInBackground. A failing handler stores a detailed message here
	 * through getErrorMsg before returning false. processOpenConnection adds a generic failure
	 * text only when nothing more specific was set, and on success it replaces whatever is here.
	 */
	public String sMessage = "";
    /**
     * Set to true only at the end of onPostExecute, after the activity has been given the result
     * and told the task is done, so a caller polling it sees true only once the task has fully
     * finished.
     */
    public boolean bFinished = false;
    /**
     * Written on the UI thread by the dialog buttons and read in a spin loop on the worker thread
     * in checkTimeRecs. volatile makes the UI thread's write visible to that loop; without it the
     * worker could keep reading a cached true and never move on to the next crew.
     */
    public volatile boolean bDisplayingDialog = false;
    /**
     * Work order id and crew id from the last notTimedOut signal. detach passes them to the
     * activity so the pending prompt's data is not lost when the activity reference is dropped.
     */
    private String mOutData0 = "";
    private String mOutData1 = "";
    /**
     * When true, doInBackground only posts a waiting message and returns the current sMessage
     * without connecting. When false, the full connect-and-sync path runs.
     */
    private boolean bDisplayMsg;
    /**
     * The activity that serves as Context for preferences, databases, files, strings and dialogs.
     * It is null between detach and the next attach; onProgressUpdate checks for that and only
     * logs, while most other methods use it directly.
     */
    private WebConnect webConnect = null;
    /**
     * Replaced on every connection attempt in openWebConnectionNew. After openWebConnection
     * succeeds it is the client that all later uploads, downloads and server queries go through.
     */
    private DatabaseWebService g_webService;
    /**
     * Kept so detach can dismiss the time-out prompt that was built with the old activity as its
     * context.
     */
    private AlertDialog adNotTimedOut = null;

	/**
	 * Attaching in the constructor means the task can reach preferences and files as soon as it
	 * runs.
	 */
	public WebFunctions(WebConnect webConnect)
	{
		attach(webConnect);
	}
	
	/**
	 * Attach the activity to this AsyncTask
	 * */
	public void attach(WebConnect webConnect)
	{
		try
		{
			// Only the reference is stored. Later progress updates, dialogs and database helpers
			// use whichever activity was attached most recently.
			this.webConnect = webConnect;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deatch the activity from this AsyncTask
	 * */
	public void detach()
	{
		try
		{
			// The pending prompt's work order and crew ids are handed to the activity before the
			// reference is cleared, because after this line there is no activity left to receive
			// them.
			webConnect.saveConfigurations(mOutData0, mOutData1);
	    	webConnect = null;
	    	// The dialog was built with the old activity as its context, so it is dismissed here
	    	// rather than left tied to an activity this task no longer refers to.
	    	if (adNotTimedOut != null)
	    		adNotTimedOut.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
  	protected void onPreExecute()
   	{
	}

	/**
	 * Runs on the UI thread once for each publishProgress call. values[0] decides the case: empty
	 * clears the dialog text, the literal notTimedOut opens the time-out prompt using values[1]
	 * and values[2], and anything else becomes the new dialog text.
	 */
	@Override
	protected void onProgressUpdate(String... values)
	{
		//an empty message clears the dialog text
		if (Globals.isNullOrEmpty(values[0]))
		{
			// With no activity attached the update is logged and dropped. The worker is not told,
			// so a status line published during a configuration change is simply lost.
			if (webConnect == null)
				Log.v("WebFunctions.onProgressUpdate", "onProgressUpdate() skipped");
			else
			{
				sLastDialogMessage = "";
				webConnect.updateDialog("");
			}
			return;
		}
		
		//prompt to time out a crew that is still clocked in
		if (values[0].equals("notTimedOut"))
		{
			//keep the values so they can be saved when the activity is detached
			mOutData0 = values[1];
			// values[1] is the work order id and values[2] the crew id, in the order checkTimeRecs
			// publishes them.
			mOutData1 = values[2];
			// Set on the UI thread too, before the dialog is built. checkTimeRecs already set it,
			// so the worker keeps waiting until a button handler or the failure path in
			// displayNotTimedOutDialog clears it.
			bDisplayingDialog = true;
			displayNotTimedOutDialog(values[1], values[2]);
			return;
		}
		

		if (webConnect == null)
			Log.v("WebFunctions.onProgressUpdate", "onProgressUpdate() skipped");
		else
		{
			// The latest status text is kept in sLastDialogMessage as well as shown, so other code
			// can read what the dialog currently says.
			sLastDialogMessage = values[0];
			webConnect.updateDialog(values[0]);
		}
	}
	
	/**
	 * Runs on the worker thread, and its return value reaches onPostExecute. When no server
	 * answers, the same error text is both shown in the dialog and returned as the result.
	 */
	@Override
	protected String doInBackground(Void... voids) 
	{
		// With bDisplayMsg set, only a waiting message is posted; no connection is tried and the
		// result is whatever sMessage already holds.
		if (bDisplayMsg)
		{
			publishProgress("Please Wait...");
		}
		else
		{
			if (!openWebConnection())
			{
				publishProgress("Error Connecting to the Server");
				sMessage = "Error Connecting to the Server";
			}
			else
			{
				processOpenConnection();
			}
		}
		
		return sMessage;
	}

	/**
	 * Runs on the UI thread after doInBackground returns. It shows the result text and signals
	 * completion through the activity attached at that moment, then sets bFinished last.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		webConnect.updateTextView(result);
		webConnect.taskFinished();
		bFinished = true;
	}

    private boolean openWebConnection()
    {
        // The last server that worked is tried first, then the three configured server preferences
        // in order. The search stops at the first server whose online check passes, and the method
        // returns false if none does or if an exception is thrown.
        boolean bConnected = false;
    	
        try
        {
       		//connect to the last server that was successful
            String server = Globals.getPreferenceString(webConnect, "LastServer", "IniFile");
            // LastServer and LastServiceID are written only by openWebConnectionNew after a
            // successful check. On a first run both are empty, so this step is skipped.
            String port = Globals.getPreferenceString(webConnect, "LastServiceID", "IniFile");
            if (!Globals.isNullOrEmpty(server) && !Globals.isNullOrEmpty(port))
            {
                publishProgress("Connecting to the Server");
            	bConnected =  openWebConnectionNew(server, port);
            }
            
            //check three server addresses
            if (!bConnected)
            {
            	// The loop index takes only the values 1, 3 and 5, and each one picks a switch
            	// case. When a slot's server is blank, the index itself is shown instead of a
            	// name; a blank Server2, for example, shows Connecting to Server: 3.
            	for (int i = 1; i < 6; i += 2)
                {
                    switch (i)
                    {
                        case 1:
                            server = Globals.getPreferenceString(webConnect, "Server", "IniFile");
                            // All three configured servers use the same service path. Only the
                            // server address differs from slot to slot.
                            port = "WebDataAccess2005.asmx";
                            
                            break;
                        case 3:
                            server = Globals.getPreferenceString(webConnect, "Server2", "IniFile");
                            port = "WebDataAccess2005.asmx";
                          
                            break;
                        case 5:
                            server = Globals.getPreferenceString(webConnect, "Server3", "IniFile");
                            port = "WebDataAccess2005.asmx";

                            break;
                    }

                    publishProgress("Connecting to Server: " + (Globals.isNullOrEmpty(server) ? i : server));
                    
                    // A blank slot is announced and then skipped, so the loop moves on to the next
                    // configured server without trying to connect.
                    if (Globals.isNullOrEmpty(server))
                    	continue;

                    bConnected = openWebConnectionNew(server, port);
                    if (bConnected)
                    	break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bConnected = false;
        }
        
        return bConnected;
	}
    
    /**
     * Takes the server and service id values and attempts to open a new web connection
     * */
    private boolean openWebConnectionNew(String server, String serviceID)
    {
    	// Returns true only when the new client reports the server online. A blank server returns
    	// false without building a client.
    	boolean bConnected = false;
    	
    	try
    	{
			if (!Globals.isNullOrEmpty(server)){
				// A new client is built for every attempt, so after a failed search g_webService
				// still points at the last server that was tried.
				g_webService = new DatabaseWebService(webConnect,
						server,
						Globals.getPreferenceString(webConnect, "Port", "IniFile"),
						serviceID);


				if(g_webService.isServerOnline())
				{
					bConnected = true;
					// Saving the server and service path as the last success is what lets
					// openWebConnection try this pair first on the next sync.
					Globals.setPreferenceString(webConnect, "LastServiceID", serviceID, "IniFile");
					Globals.setPreferenceString(webConnect,
							"LastServer",
							server,
							"IniFile");
				}
			}
    	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
		return bConnected;
    }

    
    /**
     * Starts tasks to transfer data back and forth from WebDataAccessService
     * */
    private void processOpenConnection()
    {
        try
        {
        	// The result of processUploadTasks decides sMessage. Success replaces any earlier text
        	// with the completion message. Failure keeps a specific message set by a handler and
        	// falls back to the generic server error only when sMessage is still empty.
        	if (processUploadTasks())
        	{
                sMessage = "Completed Successfully\n\nPress OK to continue.";
        	}
        	else
        		if (Globals.isNullOrEmpty(sMessage))
        			sMessage = "Error in Processing on the Server";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	} //ProcessOpenConnection


	/**
	 * Uploads and Downloads data to the server. This is the heart of the Synch program
	 * */
	private boolean processUploadTasks()
    {
        // The order of the steps below matters. Local work is turned into trans records and
        // uploaded before the same tables are emptied and reloaded from the downloads. Any step
        // that returns false ends the run, leaving the tables as they were at that point, and the
        // writable handle is closed in the finally block.
        boolean bSuccess = false;
        String sSQL = "";
        DBHelper dbHelper = new DBHelper(webConnect);
        // This writable handle is used only for the DELETE batches in this method. The helper
        // methods open their own DBHelper connections, and splitData writes through the shared
        // handle from getDatabase.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        try
        {
        	// checkTimeRecs, called next, blocks this worker until every time-out prompt it raises
        	// has been answered. Answers become trans rows through addTrans, so they go out with
        	// the upload further down.
        	publishProgress("Checking Time Records");
        	
        //prompt to time out crews that are still clocked in
        	checkTimeRecs();
        
        //check for the data dump
        	if (Globals.fileExists(webConnect, "DataDump.txt"))
        	{
        		// A leftover DataDump.txt is sent before anything else. It is deleted only after
        		// the upload succeeds; if the upload fails, the run stops and the file stays for
        		// the next attempt.
        		if (copyFromPDA("DataDump.txt"))
        			Globals.deleteFile(webConnect, "DataDump.txt");
        		else
        			return false;
        	}
        	
    	//clean up old files
            publishProgress("Deleting old files");
    		// Download files from an earlier run are removed so that the fileExists checks before
    		// the table reloads reflect only files fetched in this run. A stale file would
    		// otherwise cause its table to be cleared and reloaded from old data.
    		Globals.deleteFile(webConnect, DOWNLOAD_DATE); 
        	Globals.deleteFile(webConnect, JOBS);
        	Globals.deleteFile(webConnect, JOBSERVICES);
        	Globals.deleteFile(webConnect, JOBWORKCATS);
        	Globals.deleteFile(webConnect, JOBMATERIALS);
    		Globals.deleteFile(webConnect, MANAGER);
    		Globals.deleteFile(webConnect, CONTACTS);  
    		Globals.deleteFile(webConnect, OWNER);
    		Globals.deleteFile(webConnect, PIM);
    		Globals.deleteFile(webConnect, PARTS);
    		Globals.deleteFile(webConnect, CREW);
    		Globals.deleteFile(webConnect, ROUTEHEADER);
    		Globals.deleteFile(webConnect, ROUTES);
    		Globals.deleteFile(webConnect, SERVICES);
    		Globals.deleteFile(webConnect, SERVICECATS);
    		Globals.deleteFile(webConnect, WORKORDS);
    		Globals.deleteFile(webConnect, MESSAGES);
    		Globals.deleteFile(webConnect, DELIVERY);
    		Globals.deleteFile(webConnect, PRICELEVELS);
    		Globals.deleteFile(webConnect, UDSUBS);
    		Globals.deleteFile(webConnect, SUBLINES);
    		Globals.deleteFile(webConnect, PARTSTIMES);
    		Globals.deleteFile(webConnect, PARTSINVENTORY);
    		Globals.deleteFile(webConnect, SURVEYFILE);
    		Globals.deleteFile(webConnect, CREWRATES);
    		Globals.deleteFile(webConnect, ASSETS);
    		Globals.deleteFile(webConnect, ASSETDATA);
    		Globals.deleteFile(webConnect, OVERHDR);
    		Globals.deleteFile(webConnect, OVERDTL);
    		Globals.deleteFile(webConnect, LABOROVERRIDE);
    		Globals.deleteFile(webConnect, BUTTONS);
    		Globals.deleteFile(webConnect, TASKS);
		    //  DELETE IF EXISTS
          	Globals.deleteFile(webConnect, TRANS1); 
        	// The numbered trans files, reminders and punch list are also removed here.
        	// Globals.deleteFile is called whether or not each file exists.
        	Globals.deleteFile(webConnect, TRANS2);
    		Globals.deleteFile(webConnect, TRANS3);
    		Globals.deleteFile(webConnect, TRANS4);
    		Globals.deleteFile(webConnect, TRANS5);
    		Globals.deleteFile(webConnect, TRANS6);
    		Globals.deleteFile(webConnect, TRANS7);
    		Globals.deleteFile(webConnect, TRANS8);
    		Globals.deleteFile(webConnect, TRANS9);
    		Globals.deleteFile(webConnect, REMINDERS);
    		Globals.deleteFile(webConnect, PUNCHLIST);

        //check for correct owner name and password
    		publishProgress("Checking Password");

        	// Before anything is uploaded, the password typed on the device is checked against the
        	// server's record for the owner id. A blank reply is taken to mean the id is unknown.
        	// Both sides are trimmed and compared ignoring case, so a stored ' Abc' matches a
        	// typed 'ABC'.
        	sSQL = "SELECT tech_pwd FROM service_technicians WHERE service_technician_id = " + Globals.addQuotes(Globals.gOwner);
            String sPWD = g_webService.getSingleValueStringx("" + sSQL);
            if (Globals.isNullOrEmpty(sPWD))
            {
                sMessage = "Error on retrieving password\n\nMake sure the Owner name matches the Technician ID.";
	            return false;
            }
            else if (!sPWD.trim().equalsIgnoreCase(webConnect.m_pwd.trim()))
            {
            	sMessage = "Invalid Password";
            	return false;
            }

        //gather up the estimate records
        	if (!buildEstimateRecords())
        		return false;
        	
        //clear out the previous estimates
        	db.beginTransaction();
        	// Estimates are cleared only after buildEstimateRecords has copied them into trans.
        	// Each of these deletes runs in its own short transaction, so an earlier one is kept
        	// even if a later step fails.
        	db.execSQL("DELETE FROM Estimates;");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        	
        //clear out the previous reminders
        	db.beginTransaction();
        	db.execSQL("DELETE FROM Reminders;");
        	db.setTransactionSuccessful();
        	db.endTransaction();

        //clear out the previous daily notes entries
        	db.beginTransaction();
        	db.execSQL("DELETE FROM DailyNote;");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        	
        //clear out *field contacts
        	db.beginTransaction();
        	// The LIKE pattern removes only contacts whose id starts with '*Field - ', meaning
        	// entries created on the device. Contacts loaded from the office are left in place.
        	db.execSQL("DELETE FROM contacts WHERE peachtree_id LIKE '*Field - %';");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        	
        //Gather up the material records
        	if (!buildMaterialRecords())
        		return false;
        	
        //clear out the previous materials
        	db.beginTransaction();
        	// Both material tables are emptied only after buildMaterialRecords has sent every
        	// Materials_Survey row and every Materials row with previous_history 'N' into trans.
        	// Rows marked 'Y' are dropped here and come back from the parts-times download later
        	// in this run.
        	db.execSQL("DELETE FROM Materials;");
        	db.execSQL("DELETE FROM Materials_Survey;");
        	db.setTransactionSuccessful();
        	db.endTransaction();

        //check for a transbackup file
        	if (Globals.fileExists(webConnect, TRANSBACKUP))
        	{
        		// A transbackup file that survived an earlier run is uploaded on its own here,
        		// before the new trans file is built. A failed upload stops the run.
        		if (!copyFromPDA(TRANSBACKUP))
        			return false;
        	}
        		
        //upload assessment photos
        	uploadAssessmentPictures();
        	
        //build the update dates file
        	buildUpdateFile();
        	
        //upload updates date file
        	if (Globals.fileExists(webConnect, UPDATEDATES))
        	{
        		// Sends the file buildUpdateFile has just written: the app version line followed
        		// by each local table's last update stamp.
        		if (!copyFromPDA(UPDATEDATES))
        			return false;
        	}

        //build the Trans records list
        	if (!buildTransRecords())
        		return false;
        	
        //clear out the Trans table
        	db.beginTransaction();
        	// Trans rows are deleted only after buildTransRecords has written them all to the
        	// trans file. If that build fails, the method returns before this delete and the rows
        	// stay for the next sync.
        	db.execSQL("DELETE FROM trans;");
        	db.setTransactionSuccessful();
        	db.endTransaction();

        //move the trans file into the upload file
        	if (Globals.fileExists(webConnect, TRANS))
        	{
        		// If an upload file is left from a failed earlier run, the new trans text is
        		// appended to it instead of replacing it, so the older records are sent as well.
        		if (Globals.fileExists(webConnect, UPLOAD))
        		{
        			Globals.saveDataToFile(webConnect, UPLOAD, Globals.readFileAsString(Globals.getFileDirectory(webConnect, TRANS).getPath()), true);
        			Globals.deleteFile(webConnect, TRANS);
        		}
        		else
            	{
            		// With no earlier upload file, renaming the trans file is enough; there is
            		// nothing to combine it with.
            		Globals.renameFile(webConnect, TRANS, UPLOAD);
            	}
        	}

        //send the transbackup file in place of an empty upload file
        	if (Globals.fileExists(webConnect, UPLOAD))
        	{
        		// When the upload file is empty but the backup file holds data, the backup is sent
        		// in its place. Either way the backup is removed right after the upload.
        		if (Globals.fileLength(webConnect, UPLOAD) == 0 && Globals.fileLength(webConnect, TRANSBACKUP) > 0)
        		{
        			Globals.deleteFile(webConnect, UPLOAD);
        			Globals.renameFile(webConnect, TRANSBACKUP, UPLOAD);
        		}
        		
        		if (!copyFromPDA(UPLOAD))
        			return false;
        	}
        	
        	Globals.deleteFile(webConnect, TRANSBACKUP);
	        
        	// The work order, parameter and GPS files are uploaded only when they exist. A failed
        	// upload of any present file stops the run.
        	if (Globals.fileExists(webConnect, WORKORDS))
        	{
		        if (!copyFromPDA(WORKORDS))
		           	return false;
        	}
        	
        	if (Globals.fileExists(webConnect, PARMS))
        	{
		        if (!copyFromPDA(PARMS))
		        	return false;
        	}
	        
        	if (Globals.fileExists(webConnect, GPS))
        	{
        		if (!copyFromPDA(GPS))
		        	return false;
        	}
        	
        	// GPS.txt is deleted only after its upload succeeded, because a failed upload returns
        	// before reaching this line.
        	Globals.deleteFile(webConnect, GPS);
	        
	        SystemClock.sleep(2000);

        //process the upload and download files
            publishProgress("Processing Data... Please Wait...");
	        // Asks the server to process the uploaded files. The call's result is not checked
	        // here; the run relies on the download-date copy that follows to fail if processing
	        // produced nothing.
	        g_webService.appShell();

            //clean up the local upload file
	        Globals.deleteFile(webConnect, UPLOAD);
	        
        //download sync date
        	if (!copyToPDA(DOWNLOAD_DATE))
        		return false;

        	// splitDataSnow reads only the 'J' lines of the download date file. It resets the snow
        	// event counter and flag, which the WorkOrders load further down depends on.
        	if (!splitDataSnow(DOWNLOAD_DATE))
        		return false;
        	
        //download office settings
	        if (!splitData(DOWNLOAD_DATE, "OfficePath"))
        		return false;

	        //download sync prompt setting
	        if (!splitData(DOWNLOAD_DATE, "SyncPrompt"))
	       		return false;

	        //check office path
	        if (Globals.gsOfficePath == null)
	        	return false;

		    // An office path of INACTIVE, in any case, deletes the whole local database file and
		    // constructs a fresh helper. The method then returns false, so the run ends with the
		    // generic server error unless a handler set a more specific message.
		    if (Globals.gsOfficePath.toUpperCase(Locale.US).equals("INACTIVE"))
		    {
		    	//the device is inactive so drop the database
		    	dropTables();
		    	new DBHelper(webConnect);
		    	return false;
		    }
		    
	    //download version
	        if (!splitData(DOWNLOAD_DATE, "Version"))
	        	return false;
		        
	    //download workorders
	        if (!copyToPDA(WORKORDS))
	        	return false;
	        
	    //download jobs
	        if (!copyToPDA(JOBS))
	        	return false;
	        
	    //download jobservices
	        if (!copyToPDA(JOBSERVICES))
	        	return false;
	        
	    //download jobworkcats
	        if (!copyToPDA(JOBWORKCATS))
	        	return false;
	        
	    //download jobmaterials
	        if (!copyToPDA(JOBMATERIALS))
	        	return false;
	        
	    //download parts
	        if (!copyToPDA(PARTS))
	        	return false;
	        
	    //download crew
	        if (!copyToPDA(CREW))
	        	return false;
	        
	    //download route header
	        if (!copyToPDA(ROUTEHEADER))
	        	return false;
	        
	    //download routes
	        if (!copyToPDA(ROUTES))
	        	return false;
	        
	    //download service info
	        if (!copyToPDA(SERVICES))
	        	return false;
	        
	    //download service categories
	        if (!copyToPDA(SERVICECATS))
	        	return false;
	        
	    //download customer info
	        if (!copyToPDA(CONTACTS))
	        	return false;
	        
	        // Like every download in this chain, a failed copy returns before the table-clearing
	        // batch below, so the old local data stays in place when the server does not deliver a
	        // file.
	        if (!copyToPDA(PRICELEVELS))
	        	return false;
	        
	    //download parts times
	        if (!copyToPDA(PARTSTIMES))
	        	return false;
	        
	    //download inventory parts
	        if (!copyToPDA(PARTSINVENTORY))
	        	return false;
	        
	    //download UD Subs
	        if (!copyToPDA(UDSUBS))
	        	return false;
	        
	    //download Sub-lines info
	        if (!copyToPDA(SUBLINES))
	        	return false;
	        
	    //download survey file
	        if (!copyToPDA(SURVEYFILE))
	        	return false;
	        
	    //download mesages
	        if (!copyToPDA(MESSAGES))
	        	return false;
	        
	        // The reminder download is part of the same all-or-nothing chain. The file is loaded
	        // into the Reminders table after the other tables are rebuilt.
	        if (!copyToPDA(REMINDERS))
	        	return false;
	        
	    //download crew rates
	        if (!copyToPDA(CREWRATES))
	        	return false;
	        
	    //download Tasks
	        if (!copyToPDA(TASKS))
	        	return false;
	        
	    //download assets
	        if (!copyToPDA(ASSETS))
	        	return false;
	        
	    //download asset data
	        if (!copyToPDA(ASSETDATA))
	        	return false;
	        
	    //download over hdr info
	        if (!copyToPDA(OVERHDR))
	        	return false;
	        
	    //download over dtl info
	        if (!copyToPDA(OVERDTL))
	        	return false;
	        
	    //download contact overrides 
	        if (!copyToPDA(LABOROVERRIDE))
	        	return false;
	        
	    //download punchlist 
	        if (!copyToPDA(PUNCHLIST))
	        	return false;
	        
	    //start clearing out tables
	        db.beginTransaction();
	        // This single transaction empties the tables that are reloaded unconditionally below,
	        // plus working tables such as Signatures, crewtime, Times and Trans that are only
	        // cleared. Tables guarded by a fileExists check further down are emptied later, just
	        // before their own reload, so they are kept when no file came down.
	        db.execSQL("DELETE FROM WorkOrders;");
	        db.execSQL("DELETE FROM Jobs;");
	        db.execSQL("DELETE FROM job_services");
	        db.execSQL("DELETE FROM job_workcats");
	        db.execSQL("DELETE FROM job_materials");
	        db.execSQL("DELETE FROM Buttons;");
	        db.execSQL("DELETE FROM Signatures;");
	        db.execSQL("DELETE FROM crewtime;");
	        db.execSQL("DELETE FROM WorkCat;");
	        db.execSQL("DELETE FROM RemarkCats;");
	        db.execSQL("DELETE FROM Remarks;");
	        db.execSQL("DELETE FROM Route;");
	        db.execSQL("DELETE FROM Route_Header;");
	        db.execSQL("DELETE FROM UDSubs;");
	        db.execSQL("DELETE FROM Times;");
	        db.execSQL("DELETE FROM Materials;");
	        db.execSQL("DELETE FROM Trans;");
	        db.execSQL("DELETE FROM Templates;");
	        db.execSQL("DELETE FROM Tax_Codes;");
	        db.execSQL("DELETE FROM Recipient;");
	        db.execSQL("DELETE FROM tasks;");
	        db.execSQL("DELETE FROM phase;");
	        db.execSQL("DELETE FROM AssetType;");
	        db.execSQL("DELETE FROM AssetData;");
	        db.execSQL("DELETE FROM update_table;");
	        db.execSQL("DELETE FROM FilePaths;");
	        db.execSQL("DELETE FROM punchlist;");
	        // The batch commits as a whole, so the tables are either all emptied or all left as
	        // they were.
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        
	    //update the workorders table
	        if (!splitData(WORKORDS, "WorkOrders"))
	        	return false;
	        
	    //update the jobs table
	        if (!splitData(JOBS, "Jobs"))
	        	return false;
	        
	    //update the jobservices table
	        if (!splitData(JOBSERVICES, "job_services"))
	        	return false;
	        
	    //update the jobworkcats table
	        if (!splitData(JOBWORKCATS, "job_workcats"))
	        	return false;
	        
	    //update the jobmaterials table
	        if (!splitData(JOBMATERIALS, "job_materials"))
	        	return false;
	        
	    //update the services table
	        if (Globals.fileExists(webConnect, SERVICES))
	        {
		        // Services is cleared only when a services file arrived. Without one, the old
		        // service list stays and the Services2 step is skipped as well.
		        db.beginTransaction();
		        db.execSQL("DELETE FROM Services;");
		        db.setTransactionSuccessful();
		        db.endTransaction();
	            // Each doServices call also updates service_color on matching work orders. That
	            // only works because WorkOrders was reloaded a few steps earlier.
	            if (!splitData(SERVICES, "Services"))
		        	return false;
	            
	            // Services2 updates the workcat_id of the rows just inserted, so it must run after
	            // the Services load.
	            if (!splitData(DOWNLOAD_DATE, "Services2"))
	        		return false;
	        }
	        	
	    //update service categories
	        if (Globals.fileExists(webConnect, SERVICECATS))
	        {
		        db.beginTransaction();
		        db.execSQL("DELETE FROM ServiceCats;");
		        db.setTransactionSuccessful();
		        db.endTransaction();
	        	if (!splitData(SERVICECATS, "ServiceCats"))
		        	return false;
	        }

    //update the crew table
	        if (Globals.fileExists(webConnect, CREW))
	        {
	        	// Employees is replaced only when a crew file came down; otherwise the existing
	        	// crew list is kept.
	        	db.beginTransaction();
	        	db.execSQL("DELETE FROM Employees;");
	        	db.setTransactionSuccessful();
	        	db.endTransaction();
	        	if (!splitData(CREW, "Employees"))
		        	return false;
	        }

    //update work cat table
    	if (!splitData(DOWNLOAD_DATE, "WorkCats"))
    		return false;

	//update work cat table
    	if (!splitData(DOWNLOAD_DATE, "WorkCats2"))
    		return false;
    	
	//update work cat table
    	if (!splitData(DOWNLOAD_DATE, "WorkCats3"))
    		return false;

    //update Phase table
    	if (!splitData(DOWNLOAD_DATE, "Phase"))
    		return false;
	        
	//update Remark tables
    	if (!splitData(DOWNLOAD_DATE, "RemarkCats"))
    		return false;

    	// RemarkCats and Remarks are both read from the download date file. WorkCats2 and
    	// WorkCats3 above update rows that the WorkCats pass inserted, so those three must stay in
    	// that order.
    	if (!splitData(DOWNLOAD_DATE, "Remarks"))
    		return false;
	        
	//update route header table
    	if (!splitData(ROUTEHEADER, "Route_Header"))
    		return false;

	//update route table
    	if (!splitData(ROUTES, "Route"))
    		return false;

	//update templates table
    	if (!splitData(DOWNLOAD_DATE, "Templates"))
    		return false;

	//update sync prompt
    	if (!splitData(DOWNLOAD_DATE, "SyncPrompt"))
    		return false;

	//update sub-lines table
        if (Globals.fileExists(webConnect, SUBLINES))
        {
        	// The SubLines, Survey, PriceLevel, crew_rates, asset and override tables below follow
        	// the same pattern: clear and reload only when their file exists.
        	db.beginTransaction();
       		db.execSQL("DELETE FROM SubLines;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
        	if (!splitData(SUBLINES, "SubLines"))
		       	return false;
        }
        // UDSubs was already emptied in the big batch above. If its file is missing, splitData
        // returns true and the table simply stays empty.
        if (!splitData(UDSUBS, "UDSubs"))
			return false;

	//update the survey table
        if (Globals.fileExists(webConnect, SURVEYFILE))
        {
        	db.beginTransaction();
       		db.execSQL("DELETE FROM Survey;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
        	if (!splitData(SURVEYFILE, "Surveys"))
       			return false;
        }

	//update part times
        if (!splitData(PARTSTIMES, "PartsTimes"))
    		return false;

	//update Tax Codes
    	if (!splitData(DOWNLOAD_DATE, "TaxCodes"))
    		return false;

	//update Messages
    	if (!splitData(MESSAGES, "Message"))
    		return false;

        // Each reminder line also adds a popup row. Reminders was emptied at the start of this
        // run, so only the downloaded reminders remain.
        if (!splitData(REMINDERS, "Reminders"))
       		return false;

	//update Recipients
    	if (!splitData(DOWNLOAD_DATE, "Recipients"))
    		return false;

	//update Vehicles
    	if (!splitData(DOWNLOAD_DATE, "Vehicles"))
    		return false;
    	
	//update Asset Types
    	if (!splitData(DOWNLOAD_DATE, "AssetType"))
    		return false;
    	
	//update Asset Data
    	if (!splitData(DOWNLOAD_DATE, "AssetData"))
    		return false;
    	
	//update the Daily Notes
    	if (!splitData(DOWNLOAD_DATE, "DailyNotes"))
    		return false;
    	
	//update the Pricing Overrides
    	if (!splitData(DOWNLOAD_DATE, "PriceOverride"))
    		return false;
	        
	//update Price Levels
        if (Globals.fileExists(webConnect, PRICELEVELS))
        {
        	// Price levels are kept from the previous sync when no price level file was
        	// downloaded.
        	db.beginTransaction();
        	db.execSQL("DELETE FROM PriceLevel;");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        	if (!splitData(PRICELEVELS, "PriceLevel"))
        		return false;
        }
	        
	//update crew rates
        if (Globals.fileExists(webConnect, CREWRATES))
        {
	        // Crew rates follow the same clear-then-load pattern, guarded by the presence of the
	        // file.
	        db.beginTransaction();
	        db.execSQL("DELETE FROM crew_rates;");
	        db.setTransactionSuccessful();
	        db.endTransaction();
        	if (!splitData(CREWRATES, "crew_rates"))
        		return false;
        }

	//update assets
        if (Globals.fileExists(webConnect, ASSETS))
        {
        	// Contact assets are replaced only when the assets file exists.
        	db.beginTransaction();
       		db.execSQL("DELETE FROM ContactAsset;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
       		if (!splitData(ASSETS, "ContactAsset"))
        		return false;
        }

	//update asset data
        if (Globals.fileExists(webConnect, ASSETDATA))
        {
        	// Asset data is replaced only when its file exists; the two-field-key rows are loaded
        	// by doContactAssetData.
        	db.beginTransaction();
       		db.execSQL("DELETE FROM ContactAssetData;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
       		if (!splitData(ASSETDATA, "ContactAssetData"))
        		return false;
        }

	//update over hdr
        if (Globals.fileExists(webConnect, OVERHDR))
        {
        	// The override header table is rebuilt from OverHdr.txt when present.
        	db.beginTransaction();
       		db.execSQL("DELETE FROM OverRide_Hdr;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
       		if (!splitData(OVERHDR, "overhdr"))
        		return false;

        }

        	//update over dtl
        	if (Globals.fileExists(webConnect, OVERDTL))
        	{
        		// The override detail table is rebuilt from OverDtl.txt when present.
        		db.beginTransaction();
        		db.execSQL("DELETE FROM OverRide_Dtl;");
        		db.setTransactionSuccessful();
        		db.endTransaction();

            if (!splitData(OVERDTL, "overdtl"))
        		return false;
        }

	//update contact override
        if (Globals.fileExists(webConnect, LABOROVERRIDE))
        {
        	// Contact overrides are rebuilt from LaborOverride.txt when present.
        	db.beginTransaction();
       		db.execSQL("DELETE FROM ContactOverRide;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
       		if (!splitData(LABOROVERRIDE, "ContactOverrides"))
        		return false;
        }

	//update the tasks
    	if (!splitData(TASKS, "tasks"))
    		return false;

	//update parts
        if (Globals.fileExists(webConnect, PARTS))
        {
	        // The part category and subcategory tables are cleared together with Parts, because
	        // doParts fills all four from the same file using its category-marker lines.
	        db.beginTransaction();
	        db.execSQL("DELETE FROM PartCats;");
	        db.execSQL("DELETE FROM PartSubCat1;");
	        db.execSQL("DELETE FROM PartSubCat2;");
	        db.execSQL("DELETE FROM parts_inventory;");
	        db.execSQL("DELETE FROM Parts;");
	        db.setTransactionSuccessful();
	        db.endTransaction();
        	if (!splitData(PARTS, "Parts"))
        		return false;
        	if (!splitData(PARTSINVENTORY, "parts_inventory"))
        		return false;
        }
        
	//update Inventory Parts
        if (Globals.fileExists(webConnect, PARTSINVENTORY))
        {
        	db.beginTransaction();
       		db.execSQL("DELETE FROM parts_inventory;");
       		db.setTransactionSuccessful();
       		db.endTransaction();
        	if (!splitData(PARTSINVENTORY, "parts_inventory"))
        		return false;
        }

    	//update contacts
        if (Globals.fileExists(webConnect, CONTACTS))
        {
        	db.beginTransaction();
        	db.execSQL("DELETE FROM Contacts;");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        }

	//update punchlist
    	if (!splitData("punchlist.txt", "punchlist"))
    		return false;
    	
	//update the update dates
    	if (!splitData(DOWNLOAD_DATE, "Update"))
    		return false;

    //update contract data
    	if (!splitData(DOWNLOAD_DATE, "ContractStatus"))
    		return false;
    	
        if (!splitData(DOWNLOAD_DATE, "SyncPrompt"))
    		return false;

        // An empty id tells pullAttachments to walk every work order and route row rather than a
        // single customer.
        if (!pullAttachments(""))
        	return false;
        
        // Service colours are copied onto work orders as the last data step, after Services and
        // WorkOrders have both been reloaded.
        if (!updateServiceColors(db))
        	return false;

        publishProgress("Cleaning up");

        // Success is reported only when every step above returned true. Any exception is printed
        // and leaves bSuccess false.
        bSuccess = true;
	}
    catch (Exception e)
	{
		e.printStackTrace();
	}
	finally
	{
		// Closing here covers every return inside the try, including the many early returns after
		// failed steps.
		if (db != null)
		{
			db.close();
			db = null;
		}
	}
	
	return bSuccess;

    } //processUploadTasks()

	/**
	 * Copies the service colors onto the work orders
	 * */
	private boolean updateServiceColors(SQLiteDatabase db)
	{
		// Copies each work order's colour from the Services row with the same service_id in one
		// correlated UPDATE. A work order whose service has no row gets NULL from the subquery.
		// Any exception returns false, which ends processUploadTasks.
		boolean bSuccess = true;
		
		try
		{
			publishProgress(webConnect.getString(R.string.syncApplyingColors));
			
			StringBuilder sql = new StringBuilder();
			sql.setLength(0);
			sql.append(" UPDATE workorders ");
			sql.append(" SET service_color = ");
			sql.append(" (SELECT color_value ");
			sql.append(" FROM Services ");
			sql.append(" WHERE Services.service_id = workorders.service_id )");
			
			db.beginTransaction();
			db.execSQL(sql.toString());
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (Exception e)
		{
			bSuccess = false;
		}
		
		return bSuccess;
	}

	/**
	 * Downloads the attachments for the work order and route customers when the technician is set up to receive them
	 * */
	public boolean pullAttachments(String aPeachtree_id)
	{
		// Asks the server whether the owner receives attachments, and continues only on a 'Y'
		// reply. Every work order and route customer id, or only the id given, is then handed to
		// pullOneAttachment. The method returns false only when an exception is thrown; per-file
		// trouble is handled inside pullOneAttachment.
		boolean bSuccess = true;
		SQLiteDatabase db = new DBHelper(webConnect).getReadableDatabase();
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder();
		
		try
    	{
    	//we need to see if this person receives attachments
			sb.append("SELECT Send_Attach_Flag FROM SERVICE_TECHNICIANS WHERE SERVICE_TECHNICIAN_ID = " 
					+ Globals.addQuotes(Globals.gOwner));
			// The server's reply is compared with equals directly, so a null reply throws, is
			// caught below, and makes the method return false.
			if (g_webService.getSingleValueStringx(sb.toString()).equals("Y"))
	    	{
	    		publishProgress("Looking for Attachments...");
				sb.setLength(0);
				sb.append("SELECT peachtree_id FROM WorkOrders ");
	    		// With an empty id the WHERE clause is left off and every work order row is
	    		// visited. A non-empty id limits the walk to that customer.
	    		if (!Globals.isNullOrEmpty(aPeachtree_id))
	    		{
	    			sb.append(" WHERE peachtree_id = " + Globals.addQuotes(aPeachtree_id));
	    		}
	    		
				cursor = db.rawQuery(sb.toString(), null);
	    		if (cursor.moveToFirst())
	    		{
	    			while (!cursor.isAfterLast())
	    			{
	    				pullOneAttachment(cursor.getString(cursor.getColumnIndex("peachtree_id")));
	    				cursor.moveToNext();
	    			}
	    		}
	    		
	    		// The work order cursor is closed here because the variable is reused for the
	    		// route query; the finally block closes only whichever cursor the variable holds
	    		// last.
	    		if (cursor != null)
	    		{
	    			if (!cursor.isClosed())
	    			{
	    				cursor.close();
	    				
	    			}
	    		}
		//get attachments for routes
		sb.setLength(0);
		sb.append(" SELECT peachtree_id ");
		sb.append(" FROM Route ");

		if (!Globals.isNullOrEmpty(aPeachtree_id))
		{
			sb.append(" WHERE peachtree_id = " + Globals.addQuotes(aPeachtree_id));
		}
		
		// Route customers are walked the same way. A customer found in both tables is processed
		// twice, but the row count check in pullOneAttachment prevents a second contact_files
		// insert.
		cursor = db.rawQuery(sb.toString(), null);
		if (cursor.moveToFirst())
		{
			while(!cursor.isAfterLast())
			{
				pullOneAttachment(cursor.getString(cursor.getColumnIndex("peachtree_id")));
				cursor.moveToNext();
				
			}
		}
	    	}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		finally
		{
			if (cursor != null)
			{
				if (!cursor.isClosed())
					cursor.close();
			}
			
			if (db != null)
			{
				if (db.isOpen())
					db.close();
			}
		}
		return bSuccess;
	}
	
	public void pullOneAttachment(String sID)
	{
		// For one customer id, fetches the server's list of files flagged for the device. Each
		// entry holds NUL-separated fields: office folder, file name, customer id and title. A
		// file is copied when it is missing locally or the server copy is newer. A contact_files
		// row is then added when the title is non-empty and no row exists yet for that id and file
		// name.
		StringBuilder sb = new StringBuilder();
    	String sDeviceFilePath = "", sOfficeFilePath = "";
    	String[] arrayResult;
    	String[] sSplitResult;
    	Date dDeviceModifiedDate, dOfficeModifiedDate;
    	
		try
		{
				sb.append(" SELECT filepath, filename, peachtree_id, title ");
	    		sb.append(" FROM contact_files ");
	    		sb.append(" WHERE peachtree_id = " + Globals.addQuotes(sID));
	    		sb.append(" AND ToPDA = 'Y';");

	    		arrayResult = g_webService.getDataSetx(sb.toString());
	    		// A null or empty list means the customer has no files for the device, so the
	    		// method returns without creating a folder.
	    		if (arrayResult == null || arrayResult.length <= 0)
	    		{
	    			return;
	    		}

	    		for (int i = 0; i < arrayResult.length; i++)
	    		{
	    			// The limit of -1 keeps trailing empty fields. A row ending in a blank title
	    			// still splits into four entries, so it reaches the isEmpty check instead of
	    			// failing the length test.
	    			sSplitResult = arrayResult[i].split("\0", -1);
		    		sOfficeFilePath = sSplitResult[0];
		    		// Files are stored in a folder named after the customer id under the external
		    		// directory.
		    		sDeviceFilePath = Globals.EXTERNAL_DIRECTORY + sID;
		    		
		    		File file;
		    		File filePath = new File(sDeviceFilePath);
		    		// mkdirs creates the customer folder and any missing parents, and simply
		    		// returns false when the folder already exists.
		    		filePath.mkdirs();
		    		
	    			if (filePath.exists())
	    			{
	    				file = new File(sDeviceFilePath, sSplitResult[1]);
	    			}
		    		else
		    		{
		    			file = new File(sDeviceFilePath, sSplitResult[1]);
		    		}
		    		
	    			if (file.exists())
	    			{
	    				//check timestamp on files if existing in the app
	    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	    				// The server's modified time is reshaped by normalizeOfficeDate to fit
	    				// this pattern before parsing. If parsing throws, the catch below ends
	    				// processing of the remaining files for this customer.
	    				dOfficeModifiedDate = sdf.parse(normalizeOfficeDate(g_webService.getFileModifyDatex(sOfficeFilePath+sSplitResult[1])));
	    				
	    				dDeviceModifiedDate = new Date(file.lastModified());
	    				
	    				//if the file on the server is newer download it
	    				if ((dOfficeModifiedDate.after(dDeviceModifiedDate)))
	    				{
	    			    	g_webService.copyFileToPDABytesx(sSplitResult[1], sOfficeFilePath, sDeviceFilePath);
	    				}
	    			}
	    			else
	    			{
	    				g_webService.copyFileToPDABytesx(sSplitResult[1], sOfficeFilePath, sDeviceFilePath);
	    			}
			    			
			    //add entry into the db			    		
			    	if (sSplitResult.length > 3)
			    	{
			    		if (sSplitResult[3].isEmpty())
			    		{
			    			continue;
			    		}
			    		else
			    		{
				    		// The existence check makes the insert idempotent: running the sync
				    		// again, or visiting the same customer from both the work order and
				    		// route lists, adds no duplicate rows.
				    		if (Globals.getSingleValueLong(webConnect, 
				    				" SELECT COUNT(*) FROM contact_files WHERE peachtree_id = " 
				    				+ Globals.addQuotes(sSplitResult[2])
				    				+ " AND file_name = " + Globals.addQuotes(sSplitResult[1])
				    				+ "; "
				    				) < 1L)
				    		{
				    			// A separate writable connection is opened for each new row and
				    			// closed right after the insert.
				    			DBHelper dbHelper = new DBHelper(webConnect);
				    		    SQLiteDatabase db = dbHelper.getWritableDatabase();
				    			db.beginTransaction();
					    		ContentValues cv = new ContentValues();
					    		cv.put("file_name", sSplitResult[1]);
					    		cv.put("peachtree_id", sSplitResult[2]);
					    		cv.put("title", sSplitResult[3]);
					    		db.insert("contact_files", null, cv);
					    		
					    		db.setTransactionSuccessful();
					    		db.endTransaction();
					    		db.close(); 
				    		}
				    		else
				    		{
				    			continue;
				    		}
			    		}
			    	}
		    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private String normalizeOfficeDate(String sDate)
	{
		// Rewrites a server timestamp so SimpleDateFormat can parse it with the pattern used in
		// pullOneAttachment. A trailing offset loses its colon, so an ending of +02:00 becomes
		// +0200, as the Z pattern letter expects.
		String s = sDate.trim().replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		// The first dot followed by digits marks the fractional seconds.
		Matcher m = Pattern.compile("\\.(\\d+)").matcher(s);
		// The fraction is padded or cut to exactly three digits to match SSS. A value ending
		// ':30.5+0200' becomes ':30.500+0200', and '.1234567' becomes '.123'.
		if (m.find())
			s = s.substring(0, m.start(1)) + (m.group(1) + "00").substring(0, 3) + s.substring(m.end(1));
		return s;
	}

	private void dropTables()
	{
		try
		{
			// Deletes the whole local database file by name through the Context, not individual
			// tables. The caller constructs a new DBHelper right after.
			webConnect.deleteDatabase("HindSite_db");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean copyToPDA(String sFile)
	{
		// Fetches one named file from the server into the app's files area, showing its name as
		// progress. Any exception becomes false, which the callers treat as a reason to stop the
		// sync.
		boolean bSuccess = false;
		
		try
		{
			publishProgress("Downloading " + sFile);
			bSuccess = g_webService.copyFileToPDAx(webConnect, sFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	private boolean copyFromPDA(String sFile)
	{
		// Uploads one file only when it exists locally. A missing file returns false, so every
		// caller checks fileExists first in the cases where absence is acceptable.
		boolean bSuccess = false;
		
		try
		{
			if (Globals.fileExists(webConnect, sFile))
			{
				publishProgress("Copying " + sFile);

				bSuccess = g_webService.copyFileFromPDAx(webConnect, sFile);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	/**
	 * Gather all the material records and add them to the trans table
	 * */
    private boolean buildMaterialRecords()
    {
        // Turns locally entered materials and all assessment answers into trans rows through
        // addTrans: 'P' rows for Materials with previous_history 'N' and 'L' rows for
        // Materials_Survey. Returns false if any row throws, for example when a catalog price does
        // not parse as a number.
        boolean bSuccess = false;
        double dRecPrice;
    	// A read-only connection is enough here, because addTrans opens its own writable
    	// connections for the inserts.
    	SQLiteDatabase db = new DBHelper(webConnect).getReadableDatabase();
    	Cursor matList = null;
    	StringBuilder sSQL = new StringBuilder();
    	
		try
		{
			// previous_history 'N' selects rows entered on the device. Rows loaded from the
			// server's parts-times file carry 'Y' when their quantity is positive, so they are not
			// sent back.
			sSQL.append(" SELECT * FROM Materials ");
			sSQL.append(" WHERE previous_history = 'N' ");
			sSQL.append(" ORDER BY _id;");
			
			//add the new material records to the Trans table
			matList = db.rawQuery(sSQL.toString(), null);
			if (matList.moveToFirst())
			{
				while (!matList.isAfterLast())
				{
					// An inventory part ('I') sends the inventory part id, zero prices and the PO
					// number. The last field is 'P~' plus the part id up to its first tilde, so a
					// part id ABC~2 goes out as P~ABC.
					if (matList.getString(matList.getColumnIndex("part_type")).equals("I"))
					{
						addTrans("P", matList.getString(matList.getColumnIndex("work_order")),
						matList.getString(matList.getColumnIndex("inventory_part_id")),
						matList.getString(matList.getColumnIndex("warranty_flag")) +
						"~" + matList.getString(matList.getColumnIndex("location")),
						matList.getString(matList.getColumnIndex("quantity")),
						Globals.sFormatYYYY(webConnect, 
								matList.getString(matList.getColumnIndex("datetime_stamp")), true, true),
						matList.getString(matList.getColumnIndex("part_desc")),
						Globals.sFormatYYYY(webConnect, 
								matList.getString(matList.getColumnIndex("datetime_scheduled")), true, true), 
						"0", "0", matList.getString(matList.getColumnIndex("po_number")),
						"P~" + 	matList.getString(matList.getColumnIndex("part_id")).split("~")[0], 
						false, false);
					}
					else
					{
						//get the part price
						dRecPrice = Double.parseDouble(Globals.getSingleValueString("SELECT price FROM Parts" +
								" WHERE part_id = " + Globals.addQuotes(matList.getString(matList.getColumnIndex("part_id")))));
						
						// Other part types look up their catalog price from Parts. 'D' parts send
						// the entered price, the catalog price, length and width. All remaining
						// types send the prices, the PO number and an asset field.
						if (matList.getString(matList.getColumnIndex("part_type")).equals("D"))
						{
							addTrans("P", matList.getString(matList.getColumnIndex("work_order")),
							matList.getString(matList.getColumnIndex("part_id")),
							matList.getString(matList.getColumnIndex("warranty_flag")) +
							"~" + matList.getString(matList.getColumnIndex("location")),
							matList.getString(matList.getColumnIndex("quantity")),
							Globals.sFormatYYYY(webConnect, 
									matList.getString(matList.getColumnIndex("datetime_stamp")), true, true),
							matList.getString(matList.getColumnIndex("part_desc")),
							Globals.sFormatYYYY(webConnect, 
									matList.getString(matList.getColumnIndex("datetime_scheduled")), true, true), 
									matList.getString(matList.getColumnIndex("price")), String.valueOf(dRecPrice),
							matList.getString(matList.getColumnIndex("length")),
							matList.getString(matList.getColumnIndex("width")), false, false);
						}
						else
						{
							String sAssets = "";
							// The row's own asset_ident is sent only when the current work order
							// preference has no ASSET_LIST value; otherwise the asset field goes
							// out empty.
							if (Globals.getPreferenceString(webConnect, "ASSET_LIST", "CurrentWorkOrder").equals(""))
								sAssets = matList.getString(matList.getColumnIndex("asset_ident"));
							
							addTrans("P", matList.getString(matList.getColumnIndex("work_order")),
							matList.getString(matList.getColumnIndex("part_id")),
							matList.getString(matList.getColumnIndex("warranty_flag")) +
							"~" + matList.getString(matList.getColumnIndex("location")),
							matList.getString(matList.getColumnIndex("quantity")),
							Globals.sFormatYYYY(webConnect, 
									matList.getString(matList.getColumnIndex("datetime_stamp")), true, true),
							matList.getString(matList.getColumnIndex("part_desc")),
							Globals.sFormatYYYY(webConnect, 
									matList.getString(matList.getColumnIndex("datetime_scheduled")), true, true), 
									matList.getString(matList.getColumnIndex("price")), String.valueOf(dRecPrice),
							matList.getString(matList.getColumnIndex("po_number")), sAssets, false, false);
						}
					}
					
					matList.moveToNext();
				}
			}
			// Closed before the variable is reused for the survey query; the finally block closes
			// only the second cursor.
			matList.close();
			
			sSQL.setLength(0);
			sSQL.append(" SELECT * FROM Materials_Survey ");
			sSQL.append(" ORDER BY _id;");
			
			matList = db.rawQuery(sSQL.toString(), null);
			if (matList.moveToFirst())
			{
				while (!matList.isAfterLast())
				{
					// Assessment answers map to trans fields in this order: work order, survey,
					// question, part, formatted stamp, answer, scheduled date (formatted with its
					// last flag false, unlike the stamp), N/A answer, dollar value and
					// office-notify flag.
					addTrans("L", matList.getString(matList.getColumnIndex("work_order")),
					matList.getString(matList.getColumnIndex("survey_id")),
					matList.getString(matList.getColumnIndex("question_id")),
					matList.getString(matList.getColumnIndex("part_id")),
					Globals.sFormatYYYY(webConnect, 
							matList.getString(matList.getColumnIndex("datetime_stamp")), true, true), 
							matList.getString(matList.getColumnIndex("answer")),
					Globals.sFormatYYYY(webConnect, 
							matList.getString(matList.getColumnIndex("datetime_scheduled")), true, false), 
							matList.getString(matList.getColumnIndex("NA_answer")),
					matList.getString(matList.getColumnIndex("dollar_value")),
					matList.getString(matList.getColumnIndex("office_notify")), "", false, false);
					
					matList.moveToNext();
				}
			}
			bSuccess = true;
		}
    	catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		} 
		finally
		{
			if (matList != null)
			{
				if (!matList.isClosed())
					matList.close();
			}
			
			if (db != null)
			{
				if (db.isOpen())
					db.close();
			}
		}
		
		return bSuccess;
    }
	
	/**
	 * Gather all the estimates records and add them to the trans table
	 * */
    private boolean buildEstimateRecords()
    {
        // For each estimate whose work order exists, adds one 'D' header per work order and one
        // 'Q' remarks row when est_remarks is not blank. Both are skipped when trans already holds
        // that type for the work order. A second pass then adds an 'E' line for every Estimates
        // row. Returns true when there are no estimates at all.
        boolean bSuccess = false;
        DBHelper dbHelper = new DBHelper(webConnect);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	StringBuilder sSQL = new StringBuilder();
    	Cursor estList = null;
    	Cursor woList = null;
		double dBid;
    	
		try
		{
			sSQL.append(" SELECT work_order, price_override, calc_price FROM Estimates;");
			sSQL.append(" ORDER BY RecCount;");
			
			//add the estimate records to the Trans table
			estList = db.rawQuery(sSQL.toString(), null);
			if (estList.moveToFirst())
			{
				while (!estList.isAfterLast())
				{
					sSQL.setLength(0);
					sSQL.append(" SELECT peachtree_id, service_address, service_address_2, service_city, service_state, service_zip_code, "); 
					sSQL.append("        phones, est_remarks ");
					sSQL.append(" FROM WorkOrders ");
					// Each estimate line triggers a lookup of its work order's customer id and
					// address fields by position; their column order here fixes the getString
					// indexes used below.
					sSQL.append(" WHERE work_order = " + Globals.addQuotes(estList.getString(estList.getColumnIndex("work_order"))));
					sSQL.append(" ORDER BY _id;");
					
					woList = db.rawQuery(sSQL.toString(), null);
					// Estimates whose work order no longer exists get no header or remarks. They
					// are not filtered in the line pass below, so their 'E' rows are still sent.
					if (!woList.moveToFirst())
					{
						Log.v("WebFunctions.buildEstimateRecords", "woList !");
						woList.close();
						estList.moveToNext();
						continue;
					}
					
					// The trans count makes the header one per work order: the first estimate line
					// for a work order adds it, and later lines for the same work order see a
					// count of one and skip it.
					if (Globals.getSingleValueLong(webConnect, 
							"SELECT COUNT(*) FROM trans " +
					" WHERE transtype = 'D' " +
					" AND Field1 = " + Globals.addQuotes(estList.getString(0))) == 0)
					{
						// The bid comes from price_override when numeric, otherwise from
						// calc_price, otherwise 0. A blank override with calc_price 125.5 sends
						// 125.5, and two blanks send 0.0, the String.valueOf form of zero.
						dBid = 0;
						if (Globals.isNumeric(estList.getString(estList.getColumnIndex("price_override"))))
							dBid = Double.parseDouble(estList.getString(estList.getColumnIndex("price_override")));
						else
							if (Globals.isNumeric(estList.getString(estList.getColumnIndex("calc_price"))))
								dBid = Double.parseDouble(estList.getString(estList.getColumnIndex("calc_price")));
						
						// Field2 joins the work order's customer id, the current date and time and
						// the word Estimate. Fields 3 to 7 carry the service address, second
						// address line, city, state and zip, and Field9 carries the bid.
						addTrans("D", estList.getString(0), 
						woList.getString(0) + " - " + Globals.getCurrentDateTime(true, false) + " - " + "Estimate",
						woList.getString(1),    
						woList.getString(2),    
						woList.getString(3),    
						woList.getString(4),    
						woList.getString(5), "", String.valueOf(dBid), "", "", false, false);
					}
					
					//only add the remarks the first time this is sent
					if (Globals.getSingleValueLong(webConnect, 
							"SELECT COUNT(*) FROM trans " +
					" WHERE transtype = 'Q' " +
					" AND Field1 = " + Globals.addQuotes(estList.getString(0))) == 0)
					{
						// Remarks are sent only the first time a work order's estimate goes out,
						// because a 'Q' row for it stays in trans until the upload clears the
						// table.
						if (!woList.getString(7).trim().equals(""))
						{
							addTrans("Q", estList.getString(0), "", "", "",
							Globals.getCurrentDateTime(true, true),
							woList.getString(7), "", "", "", "", "", false, false);
						}
					}
					
					if (!woList.isClosed())
						woList.close();
					
					estList.moveToNext();
				}
				
				if (!estList.isClosed())
					estList.close();
				
				// The connection is closed and reopened between the two passes, and the line pass
				// re-reads Estimates from the start.
				if (db.isOpen())
					db.close();
				
				db = dbHelper.getReadableDatabase();
				sSQL.setLength(0);
				// Columns are read by position below. Part, tax flag and quantity fill Fields 2 to
				// 4, the description and price fill Fields 6 and 7, and man hours and labor time
				// fill Fields 9 and 10.
				sSQL.append(" SELECT work_order, part_id, tax_flag, quantity, part_desc, price, man_hours, labor_time FROM Estimates ");
				sSQL.append(" ORDER BY RecCount;");
				estList = db.rawQuery(sSQL.toString(), null);
				if (estList.moveToFirst())
				{
					while (!estList.isAfterLast())
					{
						addTrans("E", estList.getString(0), estList.getString(1), 
						estList.getString(2), estList.getString(3), 
						Globals.getCurrentDateTime(true, true), 
						estList.getString(4), estList.getString(5), "", 
						estList.getString(6), estList.getString(7), "", false, false);
						estList.moveToNext();
					}
				}
			}
			// Reached after both passes, or immediately when Estimates is empty.
			bSuccess = true;
		}
    	catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		} 
		finally
		{
			if (estList != null)
			{
				if (!estList.isClosed())
					estList.close();
			}
			
			if (woList != null)
			{
				if (!woList.isClosed())
					woList.close();
			}

			if (db != null)
			{
				if (db.isOpen())
					db.close();
			}
		}
		
		return bSuccess;
    }
	
	/**
	 * Writes the trans table records to the trans file, skipping empty route work orders
	 * unless empty routes are to be sent
	 * */
    private boolean buildTransRecords()
    {
        // Appends each trans row, in RecCount order, to the trans file as one CRLF-terminated line
        // of 13 tab-separated values: RecCount, type and Field1 to Field11. Returns false if
        // reading or writing throws. The trans table itself is not changed here.
        boolean bSuccess = false;
    	DBHelper dbHelper = new DBHelper(webConnect);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor transList = null;
    	StringBuilder sSQL = new StringBuilder();
    	String sData = "";
    	
    	
    	try
    	{
	    	sSQL.append(" SELECT RecCount, transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11 ");
	    	sSQL.append(" FROM trans ");
	    	sSQL.append(" ORDER BY RecCount;");
	    	transList = db.rawQuery(sSQL.toString(), null);
	    	
	    	if (transList.moveToFirst())
	    	{
	    		while (!transList.isAfterLast())
	    		{
	    			// A 'W' row marked FROMROUTE is dropped when empty routes are not being sent
	    			// and it is the only trans row for its work order. For example, a route work
	    			// order with only its 'W' row counts 1 and is skipped; once any time or part
	    			// row exists for it the count is 2 and it is written.
	    			boolean bContinue = true;
	    			
	    		//verify that the workorder is not empty unless the user wants to send empty work orders
	    			if ((transList.getString(transList.getColumnIndex("transtype")).equals("W")) && 
	    					(transList.getString(transList.getColumnIndex("Field11")).equals("FROMROUTE")) && 
	    					(!Globals.gbSendEmptyRoute)	&& 
	    					(Globals.getSingleValueLong(webConnect, 
	    							"SELECT COUNT(*) FROM trans WHERE Field1 = " 
	    							+ Globals.addQuotes(transList.getString(transList.getColumnIndex("Field1")))) == 1L))
	    			{
	    				bContinue = false;
	    			}
	    			
	    			if (bContinue)
	    			{
		    			// Columns 2 to 12 are read by position and hold Field1 to Field11, in the
		    			// order of the SELECT above.
		    			sData = transList.getString(transList.getColumnIndex("RecCount")) + "\t" +
		         				transList.getString(transList.getColumnIndex("transtype")) + "\t" +
		    	     			transList.getString(2) + "\t" +
		    	     			transList.getString(3) + "\t" +
		    	     			transList.getString(4) + "\t" +
		    	     			transList.getString(5) + "\t" +
		    	     			transList.getString(6) + "\t" +
		    	     			transList.getString(7) + "\t" +
		    	     			transList.getString(8) + "\t" +
		    	     			transList.getString(9) + "\t" +
		    	     			transList.getString(10) + "\t" +
		    	     			transList.getString(11) + "\t" +
			    	     		transList.getString(12) + 
			    	     		"\r\n";

		    			// Lines are appended, so the file keeps whatever it already held.
		    			// processUploadTasks then renames the file, or appends it to a leftover
		    			// upload file.
		    			Globals.saveDataToFile(webConnect, TRANS, sData, true);
		    			Log.v(TRANS, sData);
	    			}
	    			
	    			transList.moveToNext();
	    		}
	    	}
	    	bSuccess = true;
    	}
		catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		} 
		finally
		{
			if (transList != null)
			{
				if (!transList.isClosed())
					transList.close();
			}

			if (db != null)
			{
				if (db.isOpen())
					db.close();
			}
		}
    	
    	return bSuccess;
    }

    private boolean buildUpdateFile()
    {
        // Rebuilds UpdateDates.txt from scratch. The first line is 'A' followed by the app
        // version, then one line per update_table row with the table name, a tab and the formatted
        // stamp. With no rows, a single space-tab-space line is written without a line ending.
        boolean bSuccess = false;
    	DBHelper dbHelper = new DBHelper(webConnect);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor tableList = null;
    	StringBuilder sSQL = new StringBuilder();
    	String sData = "";
    	
    	try
    	{
    		//clear out previous files
    		Globals.deleteFile(webConnect, UPDATEDATES);
    		
    	//put together the update_table dates 
    		sSQL.setLength(0);
	    	// update_table is filled from the server's 'D' lines by doUpdate during each download,
	    	// so this reports the stamps received in the previous sync.
	    	sSQL.append(" SELECT table_name, datetime_stamp FROM update_table;");

	    	tableList = db.rawQuery(sSQL.toString(), null);
	    	
	    	// The literal file name here matches the UPDATEDATES constant that processUploadTasks
	    	// checks and uploads.
	    	Globals.saveDataToFile(webConnect, "UpdateDates.txt", "A" + Globals.APPVERSION + "\r\n", true);
	    	if (tableList.moveToFirst())
	    	{
	    		while (!tableList.isAfterLast())
	    		{
	    			sData = tableList.getString(0) + "\t" + 
	    			Globals.sFormatYYYY(webConnect, tableList.getString(1), true, true) + 
	    			"\r\n";

	    			Globals.saveDataToFile(webConnect, "UpdateDates.txt", sData, true);
	    			
	    			tableList.moveToNext();
	    		}
	    	}
	    	else
	    	{
	    		Globals.saveDataToFile(webConnect, "UpdateDates.txt", " " + "\t" + " ", true);
	    	}
	    	bSuccess = true;
    	}
		catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		} 
		finally
		{
			if (tableList != null)
			{
				if (!tableList.isClosed())
					tableList.close();
			}

			if (db != null)
			{
				if (db.isOpen())
					db.close();
			}
		}
    	
    	return bSuccess;
    }

    /**
     * Prompts to time out each crew that the logged in tech still has clocked in and
     * waits for each prompt to be answered
     * */
    private void checkTimeRecs()
    {
    	// Walks every CrewTime row. For rows whose tech matches the owner it raises the
    	// notTimedOut signal and waits until the prompt is answered, so prompts appear one at a
    	// time. Rows for other techs clear the flag straight away and are passed over.
    	DBHelper dbHelper = new DBHelper(webConnect);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor outData = null;
    	StringBuilder sString = new StringBuilder();
    	
    	try
    	{
			// Columns are read by position below, so tech_id must stay third in this list.
			sString.append(" SELECT wo_id, crew_id, tech_id FROM CrewTime;");

			outData = db.rawQuery(sString.toString(), null);
    		if (outData.moveToFirst())
    		{
    			while (!outData.isAfterLast())
    			{
    				// Only warn the user if time was clocked by the tech logged in
    				bDisplayingDialog = true;
    					// The tech comparison ignores case, so a crew time row for 'abc' prompts
    					// an owner named 'ABC'.
    					if (outData.getString(2).equalsIgnoreCase(Globals.gOwner))
    					{
    						Log.v("outData0", outData.getString(outData.getColumnIndex("wo_id")));
    						publishProgress("notTimedOut", outData.getString(outData.getColumnIndex("wo_id")),outData.getString(outData.getColumnIndex("crew_id")));
    					} 
    					else {
    						bDisplayingDialog = false;
					}

    				// Spins with Thread.yield until the UI thread clears the flag, either through
    				// a dialog button or the failure path of displayNotTimedOutDialog. The cursor
    				// stays open on this row while the user decides.
    				while (bDisplayingDialog) {
    					Thread.yield();
					}


    				outData.moveToNext();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    	    // Cleared on failure so no other code reads a stale true after the walk has been
    	    // abandoned.
    	    bDisplayingDialog = false;
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (outData != null)
    		{
    			if (!outData.isClosed())
    				outData.close();
    		}
    		if (db != null)
    		{
    			if (db.isOpen())
    				db.close();
    		}
    	}
    }
	
 	public void displayNotTimedOutDialog(String aOutData0, String aOutData1)
	{
 		
		// Final copies let the anonymous button listeners use the arguments.
		final String outData0 = aOutData0;
		final String outData1 = aOutData1;
		
		try
		{
			// The prompt cannot be cancelled, so the only ways to release the waiting worker are
			// the two buttons.
			adNotTimedOut = new AlertDialog.Builder(webConnect)
			.setTitle(webConnect.getString(R.string.notTimedOutTitle))
			.setMessage(webConnect.getString(R.string.timeOutPrompt, outData1))
			.setCancelable(false)
			.setPositiveButton(webConnect.getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Log.v("outData0", outData0);
					// Work order 0 means admin time. Any numeric form of zero, such as '00', takes
					// this path, because parseInt gives 0. It writes one 'S' clock-out record
					// whose scheduled date is the current time.
					if (Globals.isNumeric(outData0) && Integer.parseInt(outData0) == 0)
					{
						// A clock-out through addTrans also deletes the crew's matching crewtime
						// row and inserts an out row into times, besides adding the trans row.
						addTrans("S", "0", outData1, "O", "", 
								Globals.getCurrentDateTime(true, true), "", 
								Globals.getCurrentDateTime(true, true), "", "", "", "", false, false);
					}
					else
					{
					    // For a real work order, its scheduled date is looked up so both records
					    // carry it. If the work order is not found, nothing is recorded, but the
					    // flag is still cleared below.
					    SQLiteDatabase db = new DBHelper(webConnect).getReadableDatabase();
						Cursor woData = db.rawQuery("SELECT work_order, datetime_scheduled FROM WorkOrders " + 
								"WHERE work_order = " + Globals.addQuotes(outData0), null);
						if (woData.moveToFirst())
						{
							addTrans("S", woData.getString(0), outData1, "O", "", 
									Globals.getCurrentDateTime(true, true), "", 
									woData.getString(1), 
									"", "", "", "", false, false);
						
						
							// The second record, with Field3 'S' and a blank crew, is a status
							// entry. In addTrans it causes no crewtime or times change, only the
							// backup and trans rows.
							addTrans("S", woData.getString(0), "", "S", "", 
									Globals.getCurrentDateTime(true, true), "", 
									woData.getString(1), 
									"", "", "", "", false, false);
						}
						woData.close();
					    db.close();
					}
					
					// Clearing the flag on the UI thread is what lets checkTimeRecs move to the
					// next CrewTime row.
					bDisplayingDialog = false;
				}
			})
			.setNegativeButton(webConnect.getString(R.string.no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
				    // Answering No leaves the crew clocked in and records only the status entry
				    // for the work order.
				    SQLiteDatabase db = new DBHelper(webConnect).getReadableDatabase();
					Cursor woData = db.rawQuery("SELECT work_order, datetime_scheduled FROM WorkOrders " + 
					"WHERE work_order = " + Globals.addQuotes(outData0), null);
					if (woData.moveToFirst())
					{
						addTrans("S", woData.getString(0), "", "S", "", 
								Globals.getCurrentDateTime(true, true), "", 
								woData.getString(1), 
								"", "", "", "", false, false);
					}
					woData.close();
					db.close();
					
					bDisplayingDialog = false;
				}
			})
			.show();
		}
		catch(Exception e)
		{
			// If the dialog could not be built, the flag is cleared so the worker does not spin
			// forever waiting for an answer.
			bDisplayingDialog = false;
			e.printStackTrace();
		}
	}

    private String getErrorMsg(String aTable, String aMsg, boolean aAppend)
    {
    	// With aAppend true, returns the noResultsMessage text formatted with the table label, a
    	// blank line, and the input line that failed. With aAppend false, aMsg comes back
    	// unchanged. Null is returned only when building the message throws.
    	StringBuilder sMsg = new StringBuilder();
    	
    	try
    	{
    		sMsg.setLength(0);
    		
    		if (aAppend)
    		{
    			sMsg.append(webConnect.getString(R.string.noResultsMessage, aTable));
    			sMsg.append("\n\n");
    			sMsg.append(aMsg);
    			
    			aMsg = sMsg.toString();

    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		aMsg = null;
    	}
    	
    	return aMsg;
    }

	/** split methods */
    
    private boolean splitDataSnow(String aFileName)
    {
        // Scans the download date file for lines whose first field is 'J' and passes each to
        // doSnowEvent. Other lines are skipped, and the first empty line ends the scan with true.
        // A missing file counts as success.
        boolean bSuccess = false;
        SQLiteDatabase db = null;
        String inputLine;
        String[] sArray;
        int lCount = 0;
        File file;
        BufferedReader instream;
		
        try
        {
        //check to see if the file is there before trying to read it
    		if (Globals.fileExists(webConnect, aFileName))
    		{
	    		file = Globals.getFileDirectory(webConnect, aFileName);
	    		
	    		instream = new BufferedReader(new FileReader(file));
	    		// The shared database handle and transaction mirror splitData; this method itself
	    		// inserts no rows.
	    		db = HindSite.getDatabase();
	    		db.beginTransaction();
	    		
	    		try
	    		{
	        		while ((inputLine = instream.readLine()) != null)
	        		{
	        			lCount++;
	        			
	        			if (Globals.isNullOrEmpty(inputLine))
	        				return true;
	        			
	    				// The limit of -1 keeps trailing empty fields, so a 'J' line with a blank
	    				// second field still has two entries.
	    				sArray = inputLine.split("\t", -1);
	        			
	        			if (sArray[0].equals("J"))
	        			{
	        				if (!doSnowEvent(sArray))
	        				{
	        					return false;
	        				}
	        			}
	        		}
	    		}
	    		catch (SQLException sqle)
	    		{
	    			sqle.printStackTrace();
	        		bSuccess = false;
	    		}
	    		finally
        		{
        			// The finally block ends the transaction and closes the handle and the reader
        			// on every exit from the loop, including the early returns.
        			if (db != null)
        			{
        				db.endTransaction();
        				db.close();

        				instream.close();
        			}
        		}
    		}

    		bSuccess = true;
        }
        catch ( Exception e)
        {
        	e.printStackTrace();
    		bSuccess = false;
        }
		
        return bSuccess;
    } 

	/**
	 * Reads a tab delimited file line by line and loads each record with the handler
	 * for the given table name
	 * */
    private boolean splitData(String aFileName, String sTable)
    {
        // Loads one downloaded file into the database. It opens the file, starts a transaction on
        // the shared handle, splits each line on tabs and passes it to the handler chosen by
        // sTable. A blank line ends the read early, and a missing file returns true without
        // touching the database.
        boolean bSuccess = false;
        SQLiteDatabase db = null;
        BufferedReader instream;
        File file;
        String inputLine;
        String[] sArray;
        int lCount = 0;
        
        try
        {
        //check to see if the file is there before trying to read it
    		if (Globals.fileExists(webConnect, aFileName))
    		{
	    		file = Globals.getFileDirectory(webConnect, aFileName);
	    		
	    		instream = new BufferedReader(new FileReader(file));
	    		db = HindSite.getDatabase();
	    		// Everything one file inserts is in a single transaction. It is marked successful
	    		// only after the whole file was read, so a handler's false return or an unknown
	    		// table name rolls back that file's rows when the finally block ends the
	    		// transaction.
	    		db.beginTransaction();
	    		
	    		try
	    		{
	        		while ((inputLine = instream.readLine()) != null)
	        		{
	        			lCount++;
	        			
	        			// Reading stops at the first empty line; any lines after it are not
	        			// loaded.
	        			if (Globals.isNullOrEmpty(inputLine))
	        				break;
	        			
	    				// The limit of -1 keeps trailing empty fields. A line of a, tab, b, tab
	    				// gives three entries, not two, which the handlers' exact field-count
	    				// checks depend on.
	    				sArray = inputLine.split("\t", -1);
	        			 
	        			// lCount is the 1-based line number. Handlers use it only in their
	        			// progress text and, in doParts, to show progress on every tenth line.
	        			if (sTable.equals("OfficePath"))
	        			{
	        				if (!doOfficePath(sArray, lCount))
	        					return false;
	        			}
	        			else if (sTable.equals("ContractStatus"))
    					{
    						if (!doContractStatus(sArray, inputLine, lCount, db))
    							return false;
    					}
	        			else if (sTable.equals("SyncPrompt"))
	        			{
	        				if (!doSyncPrompt(sArray))
        					{
	        					return false;
        					}
	        			}
	        			else if (sTable.equals("Version"))
	        			{
	        				if (!doVersion(sArray, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("WorkOrders"))
	        			{
	        				// During a snow event each work order line gets the next sort number,
	        				// counting from the value doSnowEvent reset to 0, so the first line in
	        				// the file stores 1.
	        				if (Globals.gbSnowEvent)
	        				{
	        					Globals.giSnowEventWOCount = Globals.giSnowEventWOCount + 1;
	        					if (!doWorkOrders(sArray, inputLine, db, Globals.giSnowEventWOCount))
	        					{
	        						return false;
	        					}
	        				}
	        				else
	        				{
		        				if (!doWorkOrders(sArray, inputLine, db))
		        				{
		        					return false;
		        				}
	        				}
	        			}
	        			else if (sTable.equals("Jobs"))
	        			{
	        				if (!doJobs(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("job_services"))
	        			{
	        				if (!doJobsServices(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("job_workcats"))
	        			{
	        				if (!doJobsWorkCats(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("job_materials"))
	        			{
	        				if (!doJobsMaterials(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Route"))
	        			{
	        				if (!doRoute(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Contacts"))
	        			{
	        				if (!doContacts(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("punchlist"))
	        			{
	        				if (!doPunchList(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Parts"))
	        			{
	        				if (!doParts(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("parts_inventory"))
	        			{
	        				if (!doPartsInventory(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Services"))
	        			{
	        				if (!doServices(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Services2"))
        				{
        					if (!doServices2(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
        				}
	        			else if (sTable.equals("ServiceCats"))
	        			{
	        				if (!doServiceCats(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("PartsTimes"))
	        			{
	        				if (!doPartTimes(sArray, inputLine, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Employees"))
	        			{
	        				if (!doEmployees(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("crew_rates"))
	        			{
	        				if (!doCrewRates(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("ContactAsset"))
	        			{
	        				if (!doContactAsset(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("ContactAssetData"))
	        			{
	        				if (!doContactAssetData(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("ContactOverrides"))
	        			{
	        				if (!doContactOverRide(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("tasks"))
	        			{
	        				if (!doTasks(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("SubLines"))
	        			{
	        				if (!doSubLines(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("UDSubs"))
	        			{
	        				if (!doUDSubs(sArray, inputLine, lCount, db))
	        				{				
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("WorkCats"))
	        			{
	        				if (!doWorkCats(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("WorkCats2"))
	        			{
	        				if (!doWorkCats2(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("WorkCats3"))
	        			{
	        				if (!doWorkCats3(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Phase"))
	        			{
	        				if (!doPhase(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Route_Header"))
	        			{
	        				if (!doRouteHeader(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("PriceLevel"))
	        			{
	        				if (!doPriceLevel(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("RemarkCats"))
	        			{
	        				if (!doRemarkCats(sArray, inputLine, lCount, db))
	        				{
	        					return false;
	        				}
	        			}
	        			else if (sTable.equals("Recipients"))
	        			{
	        				
        					if (!doRecipients(sArray, inputLine, db))
        					{
        						return false;
        					}
	        				
	        			}
	        			else if (sTable.equals("Vehicles"))
	        			{
	        				
        					if (!doVehicles(sArray, inputLine, db))
        					{
        						return false;
        					}
	        				
	        			}
	        			else if (sTable.equals("Templates"))
	        			{
        					if (!doTemplates(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}

	        			}
	        			else if (sTable.equals("TaxCodes"))
	        			{
        					if (!doTaxCodes(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("AssetType"))
	        			{
        					if (!doAssetType(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("AssetData"))
	        			{
        					if (!doAssetData(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("overhdr"))
	        			{
        					if (!doOverHdr(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("overdtl"))
	        			{
        					if (!doOverDtl(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("Remarks"))
	        			{
        					if (!doRemarks(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("Update"))
	        			{
        					if (!doUpdate(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("Message"))
	        			{
        					if (!doMessage(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("Reminders"))
	        			{
        					if (!doReminders(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("Surveys"))
	        			{
        					if (!doSurveys(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("DailyNotes"))
	        			{
        					if (!doDailyNote(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else if (sTable.equals("PriceOverride"))
	        			{
        					if (!doPriceOverride(sArray, inputLine, lCount, db))
        					{
        						return false;
        					}
	        			}
	        			else
	        			{
	        				//unknown table name
	        				return false;
	        			}
	        		}

	        		// Reached only when every line was handled without a false return. Ending the
	        		// transaction in the finally block then commits the rows.
	        		db.setTransactionSuccessful();
	    		}
	    		catch (SQLException sqle)
	    		{
	    			sqle.printStackTrace();
	        		bSuccess = false;
	    		}
	    		finally
        		{
        			if (db != null)
        			{
        				// Commits if the transaction was marked successful above and rolls back
        				// otherwise. The handle and reader are closed after that.
        				db.endTransaction();
        				db.close();

        				instream.close();
        			}
        		}
    		}

    		bSuccess = true;
        }
        catch ( Exception e)
        {
        	e.printStackTrace();
    		bSuccess = false;
        }
		
        return bSuccess;
    } 

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doAssetData(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
    {
    	// Loads only the 'B' lines of the download date file. Lines with other markers return true
    	// untouched, so the shared file can carry other record kinds. A 'B' line needs exactly 9
    	// fields, the marker plus eight values; otherwise sMessage gets the error and false stops
    	// the load.
    	boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray[0].equals("B"))
			{
				if (sArray.length != 9)
				{ 
					sMessage = getErrorMsg("Asset Data", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Building the Asset Data Table...\n" + lCount);
				cv = new ContentValues();
				cv.put("TypeNum", sArray[1]);
				cv.put("DataNum", sArray[2]);
				cv.put("DataDesc", sArray[3]);
				cv.put("sort_order", sArray[4]);
				cv.put("DataType", sArray[5]);
				cv.put("Option_list", sArray[6]);
				cv.put("TextType", sArray[7]);
				cv.put("TextLen", sArray[8]);
				db.insert("AssetData", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
    }

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doAssetType(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
    {
    	// Loads only 'A' lines from the download date file. Each needs 6 fields, the marker plus
    	// type number, description, two display numbers and a survey id. Lines with other markers
    	// pass through as success.
    	boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray[0].equals("A"))
			{
				if (sArray.length != 6)
				{ 
					sMessage = getErrorMsg("Asset Type", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Building the Asset Types Table...\n" + lCount);
				cv = new ContentValues();
				cv.put("TypeNum", sArray[1]);
				cv.put("TypeDesc", sArray[2]);
				cv.put("DisplayNum1", sArray[3]);
				cv.put("DisplayNum2", sArray[4]);
				cv.put("survey_id", sArray[5]);
				db.insert("AssetType", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
    }

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doContactAsset(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
    {
    	// Every line of the assets file is one asset; there is no marker field. A line must have
    	// exactly 6 fields, and anything else sets sMessage and fails the whole file's load.
    	boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 6)
			{
				sMessage = getErrorMsg("Contact Asset", inputLine, true);
			}
			else
			{
				publishProgress("Building the Contact Asset Table...\n" + lCount + " Records");
				
				cv = new ContentValues();
				cv.put("peachtree_id", sArray[0]);
				cv.put("Asset_ident", sArray[1]);
				cv.put("Asset_name", sArray[2]);
				cv.put("Asset_Desc", sArray[3]);
				cv.put("TypeNum", sArray[4]);
				cv.put("location_id", sArray[5]);

				db.insert("ContactAsset", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
    }

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doContactAssetData(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
    {
    	// Each line needs 4 fields. Tildes in the asset value become spaces, so Red~Large is
    	// stored as Red Large.
    	boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("Contact Asset", inputLine, true);
			}
			else
			{
				publishProgress("Building the Contact Asset Data Table...\n" + lCount + " Records");
				
				cv = new ContentValues();
				cv.put("Asset_ident", sArray[0]);
				cv.put("TypeNum", sArray[1]);
				cv.put("DataNum", sArray[2]);
				cv.put("Asset_Data", sArray[3].replace("~", " "));

				db.insert("ContactAssetData", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
    }

    
	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doContactOverRide(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Each line of the override file is one row of 5 fields: customer id, header id, detail
		// id, line index and dollar amount.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 5)
			{
				sMessage = getErrorMsg("Contact Overrides", inputLine, true);
			}
			else
			{
				publishProgress("Building the Contact Override Table...\n" + lCount + " Records");
				
				cv = new ContentValues();
				cv.put("peachtree_id", sArray[0]);
				cv.put("Hdr_id", sArray[1]);
				cv.put("Dtl_id", sArray[2]);
				cv.put("Line_index", sArray[3]);
				cv.put("dollar_amount", sArray[4]);

				db.insert("ContactOverRide", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doContacts(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// A contact line needs exactly 20 fields. Latitude and longitude that are not numeric are
		// stored as 0, so a blank coordinate becomes 0 rather than an empty string.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 20)
			{
				sMessage = getErrorMsg("Contacts", inputLine, true);
			}
			else
			{
				publishProgress("Building the Contacts Table...\nCustomers " + sArray[0]);

				cv = new ContentValues();
				cv.put("peachtree_id", sArray[0]);
				cv.put("company", sArray[1]);
				cv.put("first_name", sArray[2]);
				cv.put("last_name", sArray[3]);
				cv.put("address", sArray[4]);
				cv.put("city", sArray[5]);
				cv.put("state", sArray[6]);
				cv.put("zip_code", sArray[7]);
				cv.put("phones", sArray[8]);
				cv.put("price_level", sArray[9]);
				cv.put("tax_rate", sArray[10]);
				cv.put("part_discount", sArray[11]);
				cv.put("labor_discount", sArray[12]);
				cv.put("site_notes", sArray[13]);
				cv.put("special_needs", sArray[14]);
				cv.put("install_date", sArray[15]);
				cv.put("AcctNum", sArray[16]);
				cv.put("lat", (!Globals.isNumeric(sArray[17]) ? "0" : sArray[17]));
				cv.put("lon", (!Globals.isNumeric(sArray[18]) ? "0" : sArray[18]));
				cv.put("contact_status", sArray[19]);

				db.insert("Contacts", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doCrewRates(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Crew rate lines need 5 fields: service, crew, rate, helper rate and flat-rate flag.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 5)
			{
				sMessage = getErrorMsg("Crew Rates", inputLine, true);
			}
			else
			{
				publishProgress("Building the Crew Rates Table...\n" + lCount + " Records");

				cv = new ContentValues();
				cv.put("service_id", sArray[0]);
				cv.put("crew_id", sArray[1]);
				cv.put("rate", sArray[2]);
				cv.put("helper_rate", sArray[3]);
				cv.put("flat_rate_flag", sArray[4]);

				db.insert("crew_rates", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doDailyNote(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'C' lines from the download date file, each with 4 fields: marker, tech id,
		// date and note text.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("C"))
			{
				//verify all category fields are present
				if (sArray.length != 4)
				{ 
					sMessage = getErrorMsg("Daily Notes", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Daily Note Table...\n" + lCount + " Categories");

				cv = new ContentValues();
				cv.put("tech_id", sArray[1]);
				cv.put("date", sArray[2]);
				cv.put("note", sArray[3]);

				db.insert("DailyNote", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doEmployees(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Employee lines need 10 fields, ending with the three TimeNDayAgo values.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 10)
			{
				sMessage = getErrorMsg("Employees", inputLine, true);
			}
			else
			{
				publishProgress("Building the Employee Table...\n" + lCount + " Employees");

				cv = new ContentValues();
				cv.put("employee_id", sArray[0]);

				cv.put("employee_description", sArray[1]);
				cv.put("rate", sArray[2]);
				cv.put("tax_flag", sArray[3]);
				cv.put("flat_rate_flag", sArray[4]);
				cv.put("billed_flag", sArray[5]);
				cv.put("invoice_description", sArray[6]);
				cv.put("Time1DayAgo", sArray[7]);
				cv.put("Time2DayAgo", sArray[8]);
				cv.put("Time3DayAgo", sArray[9]);

				db.insert("Employees", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doJobs(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// A job line needs exactly 47 fields, mapped by position. SQLite table names ignore case,
		// so 'jobs' here is the same table emptied earlier as Jobs.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 47)
			{
				sMessage = getErrorMsg("Jobs", inputLine, true);
			}
			else
			{
				publishProgress("Building the Jobs Table...\nJob " + sArray[0]);

				cv = new ContentValues();
				cv.put("job_number", sArray[0]);
				cv.put("job_name", sArray[1]);
				cv.put("job_note", sArray[2]);
				cv.put("first_name", sArray[3]);
				cv.put("service_address", sArray[4]);
				cv.put("service_address_2", sArray[5]);
				cv.put("service_city", sArray[6]);
				cv.put("service_state", sArray[7]);
				cv.put("service_zip_code", sArray[8]);
				cv.put("phones", sArray[9]);
				cv.put("map_code", sArray[10]);
				cv.put("last_name", sArray[11]);
				cv.put("company_name", sArray[12]);
				cv.put("customer_notes", sArray[13]);
				cv.put("security_notes", sArray[14]);
				cv.put("part_discount", sArray[15]);
				cv.put("labor_discount", sArray[16]);
				cv.put("tax_rate", sArray[17]);
				cv.put("ud1", sArray[18]);
				cv.put("ud2", sArray[19]);
				cv.put("ud3", sArray[20]);
				cv.put("ud4", sArray[21]);
				cv.put("ud5", sArray[22]);
				cv.put("ud6", sArray[23]);
				cv.put("ud7", sArray[24]);
				cv.put("ud8", sArray[25]);
				cv.put("ud9", sArray[26]);
				cv.put("ud10", sArray[27]);
				cv.put("ud11", sArray[28]);
				cv.put("ud12", sArray[29]);
				cv.put("ud13", sArray[30]);
				cv.put("ud14", sArray[31]);
				cv.put("ud15", sArray[32]);
				cv.put("ud16", sArray[33]);
				cv.put("ud17", sArray[34]);
				cv.put("ud18", sArray[35]);
				cv.put("ud19", sArray[36]);
				cv.put("peachtree_id", sArray[37]);
				cv.put("balance", sArray[38]);
				cv.put("history", sArray[39]);
				cv.put("price_level", sArray[40]);
				cv.put("contact_status", sArray[41]);
				cv.put("install_date", sArray[42]);
				cv.put("managed_by", sArray[43]);
				cv.put("map_number", sArray[44]);
				cv.put("special_needs", sArray[45]);
				cv.put("AcctNum", sArray[46]);

				db.insert("jobs", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doJobsMaterials(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Job material lines need 7 fields, from job number through quantity.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 7)
			{
				sMessage = getErrorMsg("Job Materials", inputLine, true);
			}
			else
			{
				publishProgress("Building the Jobs Materials Table...\nJob " + sArray[0]);

				cv = new ContentValues();
				cv.put("job_number", sArray[0]);
				cv.put("service_id", sArray[1]);
				cv.put("category_id", sArray[2]);
				cv.put("part_id", sArray[3]);
				cv.put("part_desc", sArray[4]);
				cv.put("price", sArray[5]);
				cv.put("quantity", sArray[6]);

				db.insert("job_materials", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doJobsServices(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Job service lines need 5 fields: job, service, man hours, crew size and notes.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 5)
			{
				sMessage = getErrorMsg("Job Services", inputLine, true);
			}
			else
			{
				publishProgress("Building the Jobs Services Table...\nJob " + sArray[0]);

				cv = new ContentValues();
				cv.put("job_number", sArray[0]);
				cv.put("service_id", sArray[1]);
				cv.put("man_hours", sArray[2]);
				cv.put("crew_size", sArray[3]);
				cv.put("notes", sArray[4]);

				db.insert("job_services", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doJobsWorkCats(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Job work category lines need 7 fields, including the visit count.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 7)
			{
				sMessage = getErrorMsg("Job WorkCats", inputLine, true);
			}
			else
			{
				publishProgress("Building the Jobs Work Cats Table...\nJob " + sArray[0]);

				cv = new ContentValues();
				cv.put("job_number", sArray[0]);
				cv.put("service_id", sArray[1]);
				cv.put("category_id", sArray[2]);
				cv.put("man_hours", sArray[3]);
				cv.put("crew_size", sArray[4]);
				cv.put("visits", sArray[5]);
				cv.put("notes", sArray[6]);

				db.insert("job_workcats", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doMessage(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Each line holds sender, date and text, in that order. It becomes both a message row and
		// a popups row marked 'M'; the ContentValues are cleared in between so the second insert
		// carries only popup columns.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 3)
			{
				sMessage = getErrorMsg("Messages", inputLine, true);
			}
			else
			{
				publishProgress("Building the Message Table...\n" + lCount + " Messages");
				
				cv = new ContentValues();
				cv.put("msg_datetime", Globals.sFormatYYYY(webConnect, sArray[1], true, true));
				cv.put("msg_sender", sArray[0]);
				cv.put("msg", sArray[2]);

				db.insert("message", null, cv);

				cv.clear();

				cv.put("popup_sender", sArray[0]);
				cv.put("popup", sArray[2]);
				cv.put("from_table", "M");
				db.insert("popups", null, cv);
				
				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Reads the office path setting from the download file
	 * */
	private boolean doOfficePath(String[] sArray, int lCount)
	{
		// Sets the office path only from an OFFICEPATH line with exactly 2 fields and a non-empty
		// value. Malformed lines are skipped as success, leaving gsOfficePath unchanged for the
		// null and INACTIVE checks in processUploadTasks.
		boolean bSuccess = true;
		
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("OFFICEPATH"))
			{
				//verify all category fields are present
				if (sArray.length != 2)
				{ 
					return bSuccess;
				}
				
				if (!Globals.isNullOrEmpty(sArray[1]))
					Globals.gsOfficePath = sArray[1];
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doOverDtl(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Override detail lines need 4 fields: header id, detail id, name and description.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("Labor Overrides", inputLine, true);
			}
			else
			{
				publishProgress("Building the Override Detail Table...\n" + lCount);

				cv = new ContentValues();
				cv.put("Hdr_id", sArray[0]);
				cv.put("Dtl_id", sArray[1]);
				cv.put("Dtl_name", sArray[2]);
				cv.put("dtl_desc", sArray[3]);

				db.insert("OverRide_Dtl", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doOverHdr(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Override header lines need 2 fields: header id and question text.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 2)
			{
				sMessage = getErrorMsg("LaborOverrides Header", inputLine, true);
			}
			else
			{
				publishProgress("Building the Override Header Table...\n" + lCount);

				cv = new ContentValues();
				cv.put("Hdr_id", sArray[0]);
				cv.put("Question", sArray[1]);

				db.insert("OverRide_Hdr", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doParts(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Parts file lines need exactly 23 fields. A first field equal to the vertical-tab
		// character marks a category line. The rest of the lines are parts, mapped by position,
		// with index 8 used only by category lines.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//define what vert tabs look like
			final String CHAR11 = String.valueOf((char)11);
			
			//verify that the right number of fields is present
			if (sArray.length != 23)
			{
				sMessage = getErrorMsg("Parts", inputLine, true);
			}
			else
			{
				if ((lCount % 10) == 0)
					publishProgress("Building the Parts Table...\n" + lCount + " Parts");
				
				//check and see if this is a category or subcategory
				if (sArray[0].equals(CHAR11))
				{
					// Field 2 set to 'C' makes a top-level category from the description in field
					// 1 and the sort order in field 8.
					if (sArray[2].equals("C"))
					{
						cv = new ContentValues();
						cv.put("cat_description", sArray[1]);
						cv.put("sort_order", sArray[8]);
						db.insert("PartCats", null, cv);
					}
					else
					{
					//sub1
						if (sArray[7].equals(CHAR11))
						{
							// A vertical tab in field 7 but a real value in field 6 makes a
							// first-level subcategory under the category in field 1.
							if (!sArray[6].equals(CHAR11))
							{
								cv = new ContentValues();
								cv.put("cat", sArray[1]);
								cv.put("subcat1", sArray[6]);
								cv.put("sort_order", sArray[8]);
								db.insert("PartSubCat1", null, cv);
							}
						}
					//sub2
						else
						{
							// Values in both fields 6 and 7 make a second-level subcategory.
							if ((!sArray[6].equals(CHAR11)) && (!sArray[7].equals(CHAR11)))
							{
								cv = new ContentValues();
								cv.put("cat", sArray[1]);
								cv.put("subcat1", sArray[6]);
								cv.put("subcat2", sArray[7]);
								cv.put("sort_order", sArray[8]);
								db.insert("PartSubCat2", null, cv);
							}
						}					
					}
				}
				else
				{
					cv = new ContentValues();
					cv.put("part_id", sArray[0]);
					cv.put("part_desc", sArray[1]);
					cv.put("category", sArray[2]);
					cv.put("price", sArray[3]);
					cv.put("tax_flag", sArray[4]);
					cv.put("est_price", sArray[5]);
					cv.put("subcat1", sArray[6]);
					cv.put("subcat2", sArray[7]);
					cv.put("bin", sArray[9]);
					// A survey value that is not numeric is stored as 0.
					cv.put("survey", (!Globals.isNumeric(sArray[10]) ? "0" : sArray[10]));
					cv.put("length", sArray[11]);
					cv.put("width", sArray[12]);
					cv.put("Length_uofm", sArray[13]);
					cv.put("Width_uofm", sArray[14]);
					cv.put("part_type", sArray[15]);
					cv.put("sort_order", sArray[16]);
					cv.put("labor_time", sArray[17]);
					cv.put("dont_discount_flag", sArray[18]);
					cv.put("Price_UD_Number", sArray[19]);
					cv.put("Price_Sub_Line", sArray[20]);
					cv.put("EstPrice_UD_Number", sArray[21]);
					cv.put("EstPrice_Sub_Line", sArray[22]);

					db.insert("Parts", null, cv);

				}
				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doPartsInventory(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Inventory lines need 4 fields: part, inventory part, sort order and quantity.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("parts_inventory", inputLine, true);
			}
			else
			{
				publishProgress("Building the Inventory Parts Table...\n" + lCount);

				cv = new ContentValues();
				cv.put("part_number", sArray[0]);
				cv.put("inventory_part_number", sArray[1]);
				cv.put("sort_order", sArray[2]);
				cv.put("quantity", sArray[3]);

				db.insert("parts_inventory", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	private boolean doPartTimes(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Field 1 picks the record kind: 'S' for a time punch with 10 fields, 'P' for a previous
		// part with 16 fields. Other kinds pass through as success. Time punches also rebuild the
		// CrewTime rows that checkTimeRecs reads on the next sync.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			cv = new ContentValues();
			
			//check to see if this is a time record
			if (sArray[1].equals("S"))
			{
				//verify all fields are present
				if (sArray.length != 10)
				{ 
					sMessage = getErrorMsg("Part Times", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the PartsTimes Table...");
				
				// Work order 0 is admin time. It is stored with a fixed scheduled date and status
				// 'I', and added to crew time using field 5 as the extra value and 'P' as the
				// flag.
				if (sArray[2].equals("0"))
				{
					cv.put("work_order", "0");
					cv.put("datetime_scheduled", "1900-01-01");
					cv.put("crew_id", sArray[4]);
					cv.put("status_id", "I");
					cv.put("datetime_stamp", Globals.sFormatYYYY(webConnect, sArray[6], true, true));
					cv.put("work_category", sArray[7]);
					cv.put("previous_history", "Y");
					db.insert("times", null, cv);
					
					Globals.addCrewTime(webConnect, "0", sArray[4], sArray[7], 
							Globals.sFormatYYYY(webConnect, sArray[6], true, true), 
									sArray[5], "P", sArray[9], db);
				}
				else
				{
					cv.put("work_order", sArray[2]);
					cv.put("datetime_scheduled", Globals.sFormatYYYY(webConnect, sArray[3], true, true));
					cv.put("crew_id", sArray[4]);
					cv.put("status_id", sArray[5]);
					cv.put("datetime_stamp", Globals.sFormatYYYY(webConnect, sArray[6], true, true));
					cv.put("work_category", sArray[7]);
					cv.put("previous_history", "Y");
					cv.put("helper_flag", sArray[8]);
					db.insert("times", null, cv);

					//add the crew to the crew time table for the send time dialog
					if (sArray[5].equals("I"))
					{
						Globals.addCrewTime(webConnect, sArray[2], sArray[4], sArray[7], 
								Globals.sFormatYYYY(webConnect, sArray[6], true, true), 
										Globals.getSingleValueString(" SELECT service_id FROM WorkOrders" + 
												" WHERE work_order = " + Globals.addQuotes(sArray[2])), sArray[8], sArray[9], db);
					}
					//remove this crew from the crew time table for the send time dialog
					else if (sArray[5].equals("O"))
					{
						db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sArray[2]) +
								" AND crew_id = " + Globals.addQuotes(sArray[4]) + ";");
					}
				}
			}
			else if (sArray[1].equals("P"))
			{
				//verify all fields are present
				if (sArray.length != 16)
				{ 
					sMessage = getErrorMsg("Part Times", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Building the previous parts and times table.");
				
				cv.put("work_order", sArray[2]);
				cv.put("datetime_scheduled", Globals.sFormatYYYY(webConnect, sArray[3], true, true));
				cv.put("part_id", sArray[4]);
				cv.put("part_desc", sArray[5]);
				cv.put("datetime_stamp", Globals.sFormatYYYY(webConnect, sArray[6], true, true));
				cv.put("warranty_flag", sArray[7]); 
				cv.put("price", sArray[8]);
				cv.put("quantity", sArray[9]);
				// A row counts as history only when its quantity is numeric and above zero. A
				// quantity of 2 stores 'Y'; 0 or blank stores 'N', which buildMaterialRecords
				// picks up on the next sync like a row entered on the device.
				if (Globals.isNumeric(sArray[9]) && Double.parseDouble(sArray[9]) > 0)
					cv.put("previous_history", "Y");
				else
					cv.put("previous_history", "N");
				cv.put("part_type", sArray[10]);
				cv.put("length", sArray[11]);
				cv.put("length_uofm", sArray[12]);
				cv.put("width", sArray[13]);
				cv.put("width_uofm", sArray[14]);

				db.insert("Materials", null, cv);
			}

			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doPhase(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'P' lines from the download date file, with 4 fields: marker, phase id,
		// description and display order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("P"))
			{
				//verify all category fields are present
				if (sArray.length != 4)
				{ 
					sMessage = getErrorMsg("Phases", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Phase Table...\n" + lCount + " phases");
				
				cv = new ContentValues();
				cv.put("phase_id", sArray[1]);
				cv.put("phase_description", sArray[2]);
				cv.put("display_order", sArray[3]);

				db.insert("phase", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doPriceLevel(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Price level lines need 3 fields: level, part and price.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 3)
			{
				sMessage = getErrorMsg("Price Levels", inputLine, true);
			}
			else
			{
				publishProgress("Building the Price Level Table...\n" + lCount + " Price Levels");
				
				cv = new ContentValues();
				cv.put("price_level", sArray[0]);
				cv.put("part_id", sArray[1]);
				cv.put("price", sArray[2]);
				db.insert("PriceLevel", null, cv);
				
				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	private boolean doPriceOverride(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Applies 'E' lines with 3 fields by setting price_override on the work order named in
		// field 1. It runs after WorkOrders is loaded; an unknown work order updates no rows and
		// still counts as success.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("E"))
			{
				//verify all category fields are present
				if (sArray.length != 3)
				{ 
					sMessage = getErrorMsg("Price Override", inputLine, true);
					return bSuccess;
				}				
				publishProgress("Updating price overrides");
				
				cv = new ContentValues();
				cv.put("price_override", sArray[2]);
				db.update("WorkOrders", cv, "work_order = ?", new String[] {sArray[1]});
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doPunchList(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Punch list lines need 4 fields. The timestamp is stored as received, without formatting.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("Punch List", inputLine, true);
			}
			else
			{
				publishProgress("Building the Punch List Table...\n" + lCount + " Records");

				cv = new ContentValues();
				cv.put("punch_id", sArray[0]);
				cv.put("peachtree_id", sArray[1]);
				cv.put("task_note", sArray[2]);
				cv.put("datetime_stamp", sArray[3]);

				db.insert("punchlist", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doRecipients(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Loads only 'I' lines with 3 fields from the download date file into Recipient.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("I"))
			{
				//verify all category fields are present
				if (sArray.length != 3)
				{ 
					sMessage = getErrorMsg("Recipients", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Recipient Table..");

				cv = new ContentValues();
				cv.put("Recipient_ID", sArray[1]);
				cv.put("Recipient_Name", sArray[2]);

				db.insert("Recipient", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doRemarkCats(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'S' lines with 12 fields, each field a category property or flag. The
		// lowercase table name refers to the same table cleared as RemarkCats.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("S"))
			{
				//verify all category fields are present
				if (sArray.length != 12)
				{ 
					sMessage = getErrorMsg("Remarks Category", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Remarks Category Table...\n" + lCount + " Categories");

				cv = new ContentValues();
				cv.put("sort_order", sArray[1]);
				cv.put("cat_description", sArray[2]);
				cv.put("all_use_flag", sArray[3]);
				cv.put("remark_flag", sArray[4]);
				cv.put("part_flag", sArray[5]);
				cv.put("ud_flag", sArray[6]);
				cv.put("assess_flag", sArray[7]);
				cv.put("estimates_flag", sArray[8]);
				cv.put("incomplete_flag", sArray[9]);
				cv.put("notes_flag", sArray[10]);
				cv.put("assets_flag", sArray[11]);

				db.insert("remarkcats", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doRemarks(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'R' lines with 4 fields: marker, remark text, category and sort order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("R"))
			{
				//verify all category fields are present
				if (sArray.length != 4)
				{ 
					sMessage = getErrorMsg("Remarks", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Remarks Table...\n" + lCount + " Remarks");

				cv = new ContentValues();
				cv.put("remark", sArray[1]);
				cv.put("category", sArray[2]);
				cv.put("sort_order", sArray[3]);

				db.insert("Remarks", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doReminders(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Each reminder line needs 5 fields. The row is stored as a reminder for the current owner
		// with empty completion fields. A popup is also added whose text joins the customer id and
		// note, so customer C100 with note Call first gives Customer ID: C100~~Call first.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 5)
			{
				sMessage = getErrorMsg("Reminders", inputLine, true);
			}
			else
			{
				publishProgress("Building the Reminders Table...\n" + lCount + " Reminders");

				cv = new ContentValues();
				cv.put("peachtree_id", sArray[0]);
				cv.put("datetime_entered", Globals.sFormatYYYY(webConnect, sArray[1], true, true));
				cv.put("entered_by", sArray[2]);
				cv.put("note", sArray[3]);
				cv.put("reminder_for", Globals.gOwner);
				cv.put("remind_date", Globals.sFormatYYYY(webConnect, sArray[4], true, true));
				cv.put("completed_by", "");
				cv.put("completed_date", "");

				db.insert("reminders", null, cv);

				//add the reminder to the popups
				StringBuilder sTemp = new StringBuilder();
				sTemp.setLength(0);
				sTemp.append("Customer ID: ");
				sTemp.append(sArray[0]);
				sTemp.append("~~");
				sTemp.append(sArray[3]);

				cv.clear();

				cv.put("popup_sender", sArray[2]);
				cv.put("popup", sTemp.toString());
				cv.put("from_table", "R");
				db.insert("popups", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doRoute(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Route lines need exactly 50 fields, mapped by position. The last field is the work order
		// list title.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 50)
			{
				sMessage = getErrorMsg("Route Data", inputLine, true);
			}
			else
			{
				publishProgress("Building the Route Table...\nRoute Number " + sArray[0]);

				cv = new ContentValues();
				cv.put("route_id", sArray[0]);
				cv.put("route_name", sArray[1]);
				cv.put("peachtree_id", sArray[2]);
				cv.put("service_id", sArray[3]);
				cv.put("route_order", sArray[4]);
				cv.put("length_requested", sArray[5]);
				cv.put("office_comments", sArray[6]);
				cv.put("first_name", sArray[7]);
				cv.put("last_name", sArray[8]);
				cv.put("service_address", sArray[9]);
				cv.put("service_address_2", sArray[10]);
				cv.put("service_city", sArray[11]);
				cv.put("service_state", sArray[12]);
				cv.put("service_zip_code", sArray[13]);
				cv.put("phones", sArray[14]);
				cv.put("map_code", sArray[15]);
				cv.put("company_name", sArray[16]);
				cv.put("customer_notes", sArray[17]);
				cv.put("security_notes", sArray[18]);
				cv.put("part_discount", sArray[19]);
				cv.put("labor_discount", sArray[20]);
				cv.put("tax_rate", sArray[21]);
				cv.put("ud1", sArray[22]);
				cv.put("ud2", sArray[23]);
				cv.put("ud3", sArray[24]);
				cv.put("ud4", sArray[25]);
				cv.put("ud5", sArray[26]);
				cv.put("ud6", sArray[27]);
				cv.put("ud7", sArray[28]);
				cv.put("ud8", sArray[29]);
				cv.put("ud9", sArray[30]);
				cv.put("ud10", sArray[31]);
				cv.put("ud11", sArray[32]);
				cv.put("ud12", sArray[33]);
				cv.put("ud13", sArray[34]);
				cv.put("ud14", sArray[35]);
				cv.put("ud15", sArray[36]);
				cv.put("ud16", sArray[37]);
				cv.put("ud17", sArray[38]);
				cv.put("ud18", sArray[39]);
				cv.put("ud19", sArray[40]);
				cv.put("balance", sArray[41]);
				cv.put("price_level", sArray[42]);
				cv.put("contact_status", sArray[43]);
				cv.put("install_date", sArray[44]);
				cv.put("managed_by", sArray[45]);
				cv.put("map_number", sArray[46]);
				cv.put("special_needs", sArray[47]);
				cv.put("AcctNum", sArray[48]);
				cv.put("WO_list_title", sArray[49]);

				db.insert("Route", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doRouteHeader(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Route header lines need 3 fields: route id, name and sort order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 3)
			{
				sMessage = getErrorMsg("Route Header", inputLine, true);
			}
			else
			{
				publishProgress("Building the Route Header Table...\n" + lCount + " Categories");

				cv = new ContentValues();
				cv.put("route_id", sArray[0]);
				cv.put("route_name", sArray[1]);
				cv.put("sort_order", sArray[2]);

				db.insert("Route_Header", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doServiceCats(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Service category lines need 3 fields: id, description and sort order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 3)
			{
				sMessage = getErrorMsg("Service Cateogory", inputLine, true);
			}
			else
			{
				publishProgress("Building the Service Cats. Table...\n" + lCount + " Categories");

				cv = new ContentValues();
				cv.put("cat_id", sArray[0]);
				cv.put("cat_description", sArray[1]);
				cv.put("sort_order", sArray[2]);

				db.insert("ServiceCats", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doServices(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Service lines need exactly 31 fields. After the insert, every already loaded work order
		// with this service id takes the service's colour from field 11.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 31)
			{
				sMessage = getErrorMsg("Services", inputLine, true);
			}
			else
			{
				publishProgress("Building the Services Table...\n" + lCount + " Services");

				cv = new ContentValues();
				cv.put("service_id", sArray[0]);
				cv.put("rate", sArray[1]);
				cv.put("tax_flag", sArray[2]);
				cv.put("fixed_rate_flag", sArray[3]);
				cv.put("min_rate", sArray[4]);
				cv.put("service_desc", sArray[5]);
				cv.put("trip_charge", sArray[6]);
				cv.put("trip_min", sArray[7]);
				cv.put("discount_flag", sArray[8]);
				cv.put("fuel_surcharge", sArray[9]);
				cv.put("category_id", sArray[10]);
				cv.put("color_value", sArray[11]);
				cv.put("sort_order", sArray[12]);
				cv.put("schedule_type", sArray[13]);
				cv.put("man_rate_flag", sArray[14]);
				cv.put("pre_work_survey", sArray[15]);
				cv.put("complete_survey", sArray[16]);
				cv.put("incomplete_survey", sArray[17]);
				cv.put("ud_number", sArray[18]);
				cv.put("sub_line", sArray[19]);
				cv.put("ud_flag", sArray[20]);
				cv.put("emp_discount_flag", sArray[21]);
				cv.put("trip_charge_by_trip", sArray[22]);
				cv.put("trip_rate", sArray[23]);
				cv.put("trip_ud_flag", sArray[24]);
				cv.put("trip_ud_number", sArray[25]);
				cv.put("trip_sub_line", sArray[26]);
				cv.put("BillParts", sArray[27]);
				cv.put("DontTaxParts", sArray[28]);
				cv.put("ShowDollars", sArray[29]);
				cv.put("labor_id", sArray[30]);

				db.insert("Services", null, cv);

				//update the color of the work orders for this service
				ContentValues woColor = new ContentValues();
				woColor.put("service_color", sArray[11]);
				db.update("workOrders", woColor, "service_id=?", new String[] {sArray[0]});

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doServices2(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Applies 'Z' lines with 3 fields by setting workcat_id on the Services row named in field
		// 1, so it must follow the Services load.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("Z"))
			{
				//verify all category fields are present
				if (sArray.length != 3)
				{ 
					sMessage = getErrorMsg("Services", inputLine, true);
					return bSuccess;
				}

				publishProgress("Updating the Services Table...\n" + lCount + " Services");

				cv = new ContentValues();
				cv.put("workcat_id", sArray[2]);

				db.update("Services", cv, "service_id=?", new String[] {sArray[1]});
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
 	* Resets the snow event work order count and sets the snow event flag from the download file
 	* */
    private boolean doSnowEvent(String[] sArray)
    {
        // Each call resets the snow event count to 0 and saves it before checking the line. A 'J'
        // line with 2 fields and the value SNOW turns the event on and records the current tech.
        // Any other non-empty value turns it off. A blank value changes nothing, and a wrong field
        // count turns it off.
        boolean bSuccess = false;
    	
		try
    	{
	    	bSuccess = true;
	    	
			Globals.giSnowEventWOCount = 0;
			Globals.setPreferenceInt(webConnect, "SNOWEVENTWOCOUNT", Globals.giSnowEventWOCount, "Options");
    	
	    	if (sArray[0].equals("J"))
			{
				if (sArray.length != 2)
				{
					Globals.gbSnowEvent = false;
				}
				else
				{
					if (!Globals.isNullOrEmpty(sArray[1]))
					{
						if (sArray[1].equals("SNOW"))
						{
							Globals.gbSnowEvent = true;
							Globals.setPreferenceString(webConnect, "SNOWEVENTTECH", Globals.fCurrentTech, "Options");
							Globals.gsSnowEventTech = Globals.fCurrentTech;
						}
						else //remove snow event
						{
							Globals.gbSnowEvent = false;
							Globals.setPreferenceString(webConnect, "SNOWEVENTTECH", "", "Options");
							Globals.gsSnowEventTech = "";
						}
					}
				}
			}
		}
    	catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
    }

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doContractStatus(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Applies 'F' lines with 4 fields to the work order in field 1. When both hour values are
		// non-numeric, both are stored as -1. When either one is numeric, both raw values are
		// stored, so 12 and blank give 12 and an empty string.
		boolean bSuccess = false;
    	ContentValues woCV;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("F"))
			{
				//verify all category fields are present
				if (sArray.length != 4)
				{ 
					sMessage = getErrorMsg("Contract Status", inputLine, true);
					return bSuccess;
				}

				publishProgress("Updating Contract Status...\n" + lCount);
				
				woCV = new ContentValues();

				if (!Globals.isNumeric(sArray[2]) && (!Globals.isNumeric(sArray[3])))
				{
					woCV.put("budget_hours", "-1");
					woCV.put("actual_hours", "-1");
				}
				else
				{
					woCV.put("budget_hours", sArray[2]);
					woCV.put("actual_hours", sArray[3]);

				}
				
				db.update("workOrders", woCV, "work_order=?", new String[] {sArray[1]});
			}
			bSuccess = true;
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doSubLines(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Sub-line lines need 4 fields: UD number, sub-line, description and sort order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("SubLines", inputLine, true);
			}
			else
			{
				publishProgress("Building the SubLines Table...\n" + lCount + " Records");

				cv = new ContentValues();
				cv.put("UDNumber", sArray[0]);
				cv.put("SubLine", sArray[1]);
				cv.put("description", sArray[2]);
				cv.put("sort_order", sArray[3]);

				db.insert("SubLines", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	private boolean doSurveys(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Survey lines need 19 fields, one question per line with its options, directions and
		// notify flags.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 19)
			{
				sMessage = getErrorMsg("Assessments", inputLine, true);
			}
			else
			{
				publishProgress("Building the Survey Table...\n" + lCount + " Questions");

				cv = new ContentValues();
				cv.put("survey_id", sArray[0]);
				cv.put("survey_name", sArray[1]);
				cv.put("question_id", sArray[2]);
				cv.put("question", sArray[3]);
				cv.put("question_type", sArray[4]);
				cv.put("type_options", sArray[5]);
				cv.put("req_flag", sArray[6]);
				cv.put("sort_order", sArray[7]);
				cv.put("ud_number", sArray[8]);
				cv.put("subline", sArray[9]);
				cv.put("append_flag", sArray[10]);
				cv.put("text_type", sArray[11]);
				cv.put("text_length", sArray[12]);
				cv.put("yes_direction", sArray[13]);
				cv.put("no_direction", sArray[14]);
				cv.put("dollar_value", sArray[15]);
				cv.put("office_notify_yes", sArray[16]);
				cv.put("office_notify_no", sArray[17]);
				cv.put("send_to_invoice", sArray[18]);

				db.insert("Survey", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
 	* Reset the syncPrompt value in the global object
 	* */
    private boolean doSyncPrompt(String[] sArray)
    {
        // Only a '!' line with exactly 2 fields changes the global prompt setting. An empty value
        // becomes 'N', and other field counts leave the setting as it was.
        boolean bSuccess = false;
    	
		try
    	{
	    	bSuccess = true;
	    	
	    	if (sArray[0].equals("!"))
			{
				if (sArray.length == 2)
				{
					if (Globals.isNullOrEmpty(sArray[1]))
						Globals.gsSyncPrompt = "N";
					else
						Globals.gsSyncPrompt = sArray[1];
				}
			}
		}
    	catch(Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
    }

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doTasks(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Task lines need 4 fields: task id, job number, code and description.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("Tasks", inputLine, true);
			}
			else
			{
				publishProgress("Building the Tasks Table...\n" + lCount + " Records");

				cv = new ContentValues();
				cv.put("task_id", sArray[0]);
				cv.put("job_number", sArray[1]);
				cv.put("task_code", sArray[2]);
				cv.put("description", sArray[3]);

				db.insert("tasks", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doTaxCodes(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'X' lines with 7 fields into the tax code table: code, description, the two
		// rates, taxable flag and the PST-on-GST flag.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("X"))
			{
				//verify all category fields are present
				if (sArray.length != 7)
				{ 
					sMessage = getErrorMsg("Tax Codes", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Tax Codes Table...\n" + lCount);
				
				cv = new ContentValues();
				cv.put("tax_code", sArray[1]);
				cv.put("tax_desc", sArray[2]);
				cv.put("GST", sArray[3]);
				cv.put("PST", sArray[4]);
				cv.put("taxable_flag", sArray[5]);
				cv.put("PSTonGST", sArray[6]);

				db.insert("tax_codes", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doTemplates(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads only 'U' lines with 5 fields: template name, part, quantity and sort order.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("U"))
			{
				//verify all category fields are present
				if (sArray.length != 5)
				{ 
					sMessage = getErrorMsg("Templates", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Estimate Templates Table...\n" + lCount + " Templates");

				cv = new ContentValues();
				cv.put("template_name", sArray[1]);
				cv.put("part_id", sArray[2]);
				cv.put("quantity", sArray[3]);
				cv.put("sort_order", sArray[4]);

				db.insert("templates", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doUDSubs(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// UD sub lines need 4 fields: customer id, UD number, sub-line and value.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 4)
			{
				sMessage = getErrorMsg("UD Subs", inputLine, true);
			}
			else
			{
				publishProgress("Building the UDSubs Table...\n" + lCount + " Records");

				cv = new ContentValues();
				cv.put("peachtree_id", sArray[0]);
				cv.put("UDNumber", sArray[1]);
				cv.put("SubLine", sArray[2]);
				cv.put("field_value", sArray[3]);

				db.insert("UDSubs", null, cv);

				bSuccess = true;
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doUpdate(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Loads 'D' lines with 3 fields into update_table. buildUpdateFile reports these stamps
		// back to the server on the next sync.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("D"))
			{
				//verify all category fields are present
				if (sArray.length != 3)
				{ 
					sMessage = getErrorMsg("Update Dates", inputLine, true);
					return bSuccess;
				}

				publishProgress("Building the Update Dates Table...\n" + lCount + " Dates");

				cv = new ContentValues();
				cv.put("table_name", sArray[1]);
				cv.put("datetime_stamp", Globals.sFormatYYYY(webConnect, sArray[2], true, true));

				db.insert("update_table", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doVehicles(String[] sArray, String inputLine, SQLiteDatabase db)
	{
        // Loads 'V' lines with 3 fields. Vehicles is not in any clearing batch, so the count check
        // keeps a vehicle already on the device from being inserted twice.
        boolean bSuccess = false;
        ContentValues cv;

        try
        {
            //determine what category these fields belong to
            if (sArray[0].equals("V"))
            {
                //verify all category fields are present
                if (sArray.length != 3)
                {
                    sMessage = getErrorMsg("Vehicles", inputLine, true);
                    return bSuccess;
                }

                publishProgress("Building the Vehicle Table..");

                if (Globals.getSingleValueLong("SELECT COUNT(*) FROM Vehicles WHERE vehicle_id = " +
                        Globals.addQuotes(sArray[1]), db) == 0)
                {
                    cv = new ContentValues();
                    cv.put("Vehicle_ID", sArray[1]);
                    cv.put("Vehicle_Description", sArray[2]);

                    db.insert("Vehicles", null, cv);
                }
            }
            bSuccess = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bSuccess;
    }

	private boolean doVersion(String[] sArray, SQLiteDatabase db)
	{
		// A VERSION line with 2 fields whose number is higher than the app's triggers a download
		// of the new package and opens the installer. False is returned so the sync stops there.
		// Local 45 against server 46 downloads; 45 against 45 continues. A non-numeric version
		// throws and also returns false.
		boolean bSuccess = false;
		
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("VERSION"))
			{
				if (sArray.length == 2)
				{
					//download and install a newer version
					if ((!sArray[1].equals(Globals.APPVERSION)) && 
							((Integer.parseInt(Globals.APPVERSION)) < (Integer.parseInt(sArray[1]))))
					{
						publishProgress("Downloading " + sArray[1] + " update...");
						
						String filename = "HindSite" + sArray[1] + ".apk";
						
						URL url = new URL("https://www.vendor.example/android/downloadfile.cfm?filename=app" + sArray[1] + ".apk");

						URLConnection connection = url.openConnection();
						connection.connect();
						
						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = null;
						try
						{
							// The file goes into the app's private files area but is opened
							// world-readable, so the installer, which runs in another process, can
							// read it through the file URI below.
							output = webConnect.openFileOutput(filename, Context.MODE_WORLD_READABLE);
							
							byte data[] = new byte[1024];
							
							int count;
							// Copies in 1 KB chunks until read returns -1 at the end of the
							// stream.
							while ((count = input.read(data)) != -1)
							{
								output.write(data, 0, count);
							}
							
							output.flush();
						}
						finally
						{
							if (output != null)
								output.close();
							input.close();
						}
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(webConnect.getFilesDir() + "/" + filename)), "application/vnd.android.package-archive");
						webConnect.startActivity(intent);
						
						sMessage = getErrorMsg("", "The update was unsuccessful", false);
						
						return bSuccess;
					}
				}
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
	}

	/**
	 * Loads only 'W' lines with 6 fields into workcat. WorkCats2 and WorkCats3 later update these
	 * rows by category_id.
	 */
	private boolean doWorkCats(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		boolean bSuccess = false;
    	ContentValues cv;

		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("W"))
			{
				//verify all category fields are present
				if (sArray.length != 6)
				{ 
					sMessage = getErrorMsg("Work Cats", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Building the Work Category Table...\n" + lCount + " Categories");
				
				cv = new ContentValues();
				cv.put("category_id", sArray[1]);
				cv.put("category_description", sArray[2]);
				cv.put("billable_flag", sArray[3]);
				cv.put("display_order", sArray[4]);
				cv.put("Shop_Flag", sArray[5]);

				db.insert("workcat", null, cv);
			}
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doWorkCats2(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
    {
    	// Applies 'Y' lines with 11 fields to an existing workcat row, adding its first two
    	// billing setups and labor id. A category not yet loaded updates nothing.
    	boolean bSuccess = false;
    	ContentValues cv;

		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("Y"))
			{
				//verify all category fields are present
				if (sArray.length != 11)
				{ 
					sMessage = getErrorMsg("Work Category", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Re-Building the Work Category Table...\n" + lCount + " Categories");
				
				cv = new ContentValues();
				cv.put("Bill_Type1", sArray[2]);
				cv.put("Rate1", sArray[3]);
				cv.put("UDNumber1", sArray[4]);
				cv.put("SubLine1", sArray[5]);
				cv.put("Bill_Type2", sArray[6]);
				cv.put("Rate2", sArray[7]);
				cv.put("UDNumber2", sArray[8]);
				cv.put("SubLine2", sArray[9]);
				cv.put("Labor_id", sArray[10]);
				
				db.update("workcat", cv, "category_id = ?", new String[] {sArray[1]});
			}
			
			bSuccess = true;
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doWorkCats3(String[] sArray, String inputLine, int lCount, SQLiteDatabase db)
	{
		// Applies 'G' lines with 13 fields, adding billing setups 3 and 4 and the extra labor ids
		// to an existing workcat row.
		boolean bSuccess = false;
    	ContentValues cv;
		
		try
		{
			//determine what category these fields belong to
			if (sArray[0].equals("G"))
			{
				//verify all category fields are present
				if (sArray.length != 13)
				{ 
					sMessage = getErrorMsg("Work Category", inputLine, true);
					return bSuccess;
				}
				
				publishProgress("Re-Building the Work Category Table...\n" + lCount + " Categories");
				
				cv = new ContentValues();
				cv.put("Bill_Type3", sArray[2]);
				cv.put("Rate3", sArray[3]);
				cv.put("UDNumber3", sArray[4]);
				cv.put("SubLine3", sArray[5]);
				cv.put("Bill_Type4", sArray[6]);
				cv.put("Rate4", sArray[7]);
				cv.put("UDNumber4", sArray[8]);
				cv.put("SubLine4", sArray[9]);
				cv.put("Labor_id2", sArray[10]);
				cv.put("Labor_id3", sArray[11]);
				cv.put("Labor_id4", sArray[12]);
				
				db.update("workcat", cv, "category_id = ?", new String[] {sArray[1]});
			}
			
			bSuccess = true;
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Take individual record split up by tabs from the string array and copy it to the database
	 * */
	private boolean doWorkOrders(String[] sArray, String inputLine, SQLiteDatabase db)
	{
		// Work order lines need exactly 66 fields, mapped by position. A null _id lets SQLite
		// assign the row id. The install date is formatted with both flags false, unlike the
		// scheduled date. Non-numeric asset number and coordinates are stored as 0.
		boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 66)
			{
				sMessage = getErrorMsg("Work Orders", inputLine, true);
			}
			else
			{
				publishProgress("Building the Work Order Table...\nWork Order " + sArray[0]);
				
				cv = new ContentValues();
				cv.putNull("_id");
				cv.put("work_order", sArray[0]);
				cv.put("first_name", sArray[1]);
				cv.put("service_address", sArray[2]);
				cv.put("service_address_2", sArray[3]);
				cv.put("service_city", sArray[4]);
				cv.put("service_state", sArray[5]);
				cv.put("service_zip_code", sArray[6]);
				cv.put("phones", sArray[7]);
				cv.put("map_code", sArray[8]);
				cv.put("service_id", sArray[9]);
				cv.put("length_requested", sArray[10]);
				cv.put("office_comments", sArray[11]);
				cv.put("datetime_scheduled", Globals.sFormatYYYY(webConnect, sArray[12], true, true));
				cv.put("last_name", sArray[13]);
				cv.put("company_name", sArray[14]);
				cv.put("time_scheduled", sArray[15]);
				cv.put("customer_notes", sArray[16]);
				cv.put("security_notes", sArray[17]);
				cv.put("notify_flag", sArray[18]);
				cv.put("part_discount", sArray[19]);
				cv.put("labor_discount", sArray[20]);
				cv.put("tax_rate", sArray[21]);
				cv.put("ud1", sArray[22]);
				cv.put("ud2", sArray[23]);
				cv.put("ud3", sArray[24]);
				cv.put("ud4", sArray[25]);
				cv.put("ud5", sArray[26]);
				cv.put("ud6", sArray[27]);
				cv.put("ud7", sArray[28]);
				cv.put("ud8", sArray[29]);
				cv.put("ud9", sArray[30]);
				cv.put("ud10", sArray[31]);
				cv.put("ud11", sArray[32]);
				cv.put("ud12", sArray[33]);
				cv.put("ud13", sArray[34]);
				cv.put("ud14", sArray[35]);
				cv.put("ud15", sArray[36]);
				cv.put("ud16", sArray[37]);
				cv.put("ud17", sArray[38]);
				cv.put("ud18", sArray[39]);
				cv.put("ud19", sArray[40]);
				cv.put("service_description", sArray[41]);
				cv.put("estimate_list", sArray[42]);
				cv.put("peachtree_id", sArray[43]);
				cv.put("balance", sArray[44]);
				cv.put("history", sArray[45]);
				cv.put("status", sArray[46]);
				cv.put("field_remarks", sArray[47]);
				cv.put("est_remarks", sArray[48]);
				cv.put("price_level", sArray[49]);
				cv.put("po_number", sArray[50]);
				cv.put("contact_status", sArray[51]);
				cv.put("install_date", Globals.sFormatYYYY(webConnect, sArray[52], false, false));
				cv.put("managed_by", sArray[53]);
				cv.put("WO_list_title", sArray[54]);
				cv.put("associated_files", sArray[55]);
				cv.put("map_number", sArray[56]);
				cv.put("special_needs", sArray[57]);
				cv.put("tech_id", sArray[58]);
				cv.put("job_number", sArray[59]);
				cv.put("AcctNum", sArray[60]);
				cv.put("AssetNum", (!Globals.isNumeric(sArray[61]) ? "0" : sArray[61]));
				cv.put("lat", (!Globals.isNumeric(sArray[62]) ? "0" : sArray[62]));
				cv.put("lon", (!Globals.isNumeric(sArray[63]) ? "0" : sArray[63]));
				cv.put("AssetList", sArray[64]);
				cv.put("scheduled_by", sArray[65]);

				db.insert("WorkOrders", null, cv);

				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

    /**
     * Take individual record split up by tabs from the string array and copy it to the database
     * */
    private boolean doWorkOrders(String[] sArray, String inputLine, SQLiteDatabase db, Integer snowCount)
    {
    	// Same mapping as the other doWorkOrders. During a snow event it also stores the running
    	// count passed in from splitData as snow_sort_order, so work orders keep the order of the
    	// file.
    	boolean bSuccess = false;
    	ContentValues cv;
    	
		try
		{
			//verify that the right number of fields is present
			if (sArray.length != 66)
			{
				sMessage = getErrorMsg("Work Orders", inputLine, true);
			}
			else
			{
				publishProgress("Building the Work Order Table...\nWork Order " + sArray[0]);
				
				cv = new ContentValues();
				cv.putNull("_id");
				cv.put("work_order", sArray[0]);
				cv.put("first_name", sArray[1]);
				cv.put("service_address", sArray[2]);
				cv.put("service_address_2", sArray[3]);
				cv.put("service_city", sArray[4]);
				cv.put("service_state", sArray[5]);
				cv.put("service_zip_code", sArray[6]);
				cv.put("phones", sArray[7]);
				cv.put("map_code", sArray[8]);
				cv.put("service_id", sArray[9]);
				cv.put("length_requested", sArray[10]);
				cv.put("office_comments", sArray[11]);
				cv.put("datetime_scheduled", Globals.sFormatYYYY(webConnect, sArray[12], true, true));
				cv.put("last_name", sArray[13]);
				cv.put("company_name", sArray[14]);
				cv.put("time_scheduled", sArray[15]);
				cv.put("customer_notes", sArray[16]);
				cv.put("security_notes", sArray[17]);
				cv.put("notify_flag", sArray[18]);
				cv.put("part_discount", sArray[19]);
				cv.put("labor_discount", sArray[20]);
				cv.put("tax_rate", sArray[21]);
				cv.put("ud1", sArray[22]);
				cv.put("ud2", sArray[23]);
				cv.put("ud3", sArray[24]);
				cv.put("ud4", sArray[25]);
				cv.put("ud5", sArray[26]);
				cv.put("ud6", sArray[27]);
				cv.put("ud7", sArray[28]);
				cv.put("ud8", sArray[29]);
				cv.put("ud9", sArray[30]);
				cv.put("ud10", sArray[31]);
				cv.put("ud11", sArray[32]);
				cv.put("ud12", sArray[33]);
				cv.put("ud13", sArray[34]);
				cv.put("ud14", sArray[35]);
				cv.put("ud15", sArray[36]);
				cv.put("ud16", sArray[37]);
				cv.put("ud17", sArray[38]);
				cv.put("ud18", sArray[39]);
				cv.put("ud19", sArray[40]);
				cv.put("service_description", sArray[41]);
				cv.put("estimate_list", sArray[42]);
				cv.put("peachtree_id", sArray[43]);
				cv.put("balance", sArray[44]);
				cv.put("history", sArray[45]);
				cv.put("status", sArray[46]);
				cv.put("field_remarks", sArray[47]);
				cv.put("est_remarks", sArray[48]);
				cv.put("price_level", sArray[49]);
				cv.put("po_number", sArray[50]);
				cv.put("contact_status", sArray[51]);
				cv.put("install_date", Globals.sFormatYYYY(webConnect, sArray[52], false, false));
				cv.put("managed_by", sArray[53]);
				cv.put("WO_list_title", sArray[54]);
				cv.put("associated_files", sArray[55]);
				cv.put("map_number", sArray[56]);
				cv.put("special_needs", sArray[57]);
				cv.put("tech_id", sArray[58]);
				cv.put("job_number", sArray[59]);
				cv.put("AcctNum", sArray[60]);
				cv.put("AssetNum", (!Globals.isNumeric(sArray[61]) ? "0" : sArray[61]));
				cv.put("lat", (!Globals.isNumeric(sArray[62]) ? "0" : sArray[62]));
				cv.put("lon", (!Globals.isNumeric(sArray[63]) ? "0" : sArray[63]));
				cv.put("AssetList", sArray[64]);
				cv.put("scheduled_by", sArray[65]);
				
				if (Globals.gbSnowEvent)
					cv.put("snow_sort_order", snowCount);
					

				db.insert("WorkOrders", null, cv);
				
				bSuccess = true;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}

    /**
     * Takes string and inserts it into the trans table
     * */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3,
			String asField4, String asField5, String asField6, String asField7, String asField8,
			String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause)
	{
		// Records one transaction. Some types first apply a local change: 'S' time in or out, 'R'
		// field remarks, 'O' PO number, 'B' service change, 'T' removal of an earlier T row, '@'
		// an assessment answer. Each call that gets past those steps appends a numbered line to
		// both backup files. All types except 'Z' and '@' are then inserted into trans. Returns
		// false if a one-time-in check blocks a clock-in or anything throws.
		boolean bSuccess = false;
		StringBuilder sSQL = new StringBuilder();
		String sWorkOrder = "", sServiceID = ""; 
						
		try
		{	
			// The current work order preferences are used by the remarks, PO and service updates
			// and by the admin clock-out filter.
			sWorkOrder = Globals.getPreferenceString(webConnect, "WORK_ORDER", "CurrentWorkOrder");
			sServiceID = Globals.getPreferenceString(webConnect, "SERVICE_ID", "CurrentWorkOrder");

			DBHelper dbHelper = new DBHelper(webConnect);			
			

			sSQL.setLength(0);
			
		//update the crew time table with the correct information
			if (asType.equals("S"))
			{
			//handle Clock In or Out after a status update
				if (asField3.equals("I"))
				{
	//stop if the employee is already timed into another work order
						if ((!abForceOut) && (Globals.gsOneTimeIn.equals("Y")))
						{
							// A crew counts as timed in elsewhere when it has a crewtime row not
							// flagged 'P'. With the one-time-in setting on, such a crew cannot
							// clock in again unless abForceOut is set.
							sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
							if ((Globals.getSingleValueLong(webConnect, sSQL.toString())) > 0)
							{
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
								new AlertDialog.Builder(webConnect)
								.setTitle("Warning!")
								.setMessage(Globals.getSingleValueString(sSQL.toString()) + 
											" is already timed into another work order. " +
											"Please time them out of that work order before continuing.")
											.setPositiveButton(android.R.string.ok, null)
											.show();
								return false;
							}
						}
						
					//prompt for remarks for ot and record in the remarks field of the crew time table
						if ((sWorkOrder.equals("0")) && (Globals.gbRemarksOpt) && (!abForceOut))
						{
							// An admin clock-in (work order 0) with remarks enabled opens the
							// remarks screen and copies gsEntry into Field11, blank when it reads
							// ENTRY CANCELLED or is empty.
							Intent i = new Intent();
							i.setClass(webConnect, RemarksEntry.class);
							i.putExtra("Title", "Admin Time Reason");
							i.putExtra("Text", 
									Globals.getPreferenceString(webConnect, "FIELD_REMARKS", "CurrentWorkOrder"));
							i.putExtra("From", "Times");
							i.putExtra("Type", "Remarks");
							webConnect.startActivity(i);
							
							if ((Globals.gsEntry.equals("ENTRY CANCELLED")) || (Globals.gsEntry.trim().equals("")))
							{
								asField11 = "";
							}
							else
							{
								asField11 = Globals.gsEntry;
							}
				    	}
					}
				else if (asField3.equals("O"))
				{
					// A clock-out that is not part of a pause removes the crew's crewtime row. For
					// admin time only the row whose admin_type matches the current service id is
					// removed.
					if (!bFromPause)
					{
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						
						if (asField1.equals("0"))
						{
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(asField1) +
								" AND crew_id = " + Globals.addQuotes(asField2) +
								" AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
						}
						else
						{
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(asField1) +
								" AND crew_id = " + Globals.addQuotes(asField2) + ";");
						}

						db.setTransactionSuccessful();
						db.endTransaction();
						db.close(); 
					}
				}
				
				if ((asField3.equals("I")) || (asField3.equals("O")) )
				{
					// Both clock-ins and clock-outs add a times row: Field7 becomes the scheduled
					// date, Field5 the stamp, Field6 the work category and Field9 the helper flag,
					// with previous_history 'N' and blank coordinates.
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					
					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(webConnect, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(webConnect, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', '', '');");
					db.execSQL(sSQL.toString());

					db.setTransactionSuccessful();
					db.endTransaction();
					db.close(); 
				}
			}
		//update WOs info with current field remarks
			else if (asType.equals("R"))
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				// Remarks are written to the work order held in the current-work-order preference,
				// not the one passed in Field1.
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close(); 
			}
		//update WOs info with current PO number
			else if (asType.equals("O"))
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");

				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close(); 
			}
		//update WOs info with new service id
			else if (asType.equals("B"))
			{
				// The new service's description is looked up first so the work order row and the
				// current-work-order preferences get both the id and the description.
				String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");

				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close(); 

				Globals.setPreferenceString(webConnect, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(webConnect, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
			}
		//remove work order from trans table
			else if (asType.equals("T"))
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				// Removes an earlier 'T' row with the same first three fields. The new 'T' row is
				// still added further down.
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3) + ";");
				
				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();  
			}
		//add assessment data to the assessments table
			else if (asType.equals("@"))
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ");
				sSQL.append(" datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ");");

				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close(); 
			}

			//clean up characters that will blow and up the upload file
			asField1 = Globals.sConvertBadChars(asField1);
			// The conversion runs after the local changes above, so those changes use the raw
			// values while the backup files and trans get the converted ones.
			asField2 = Globals.sConvertBadChars(asField2);
			asField3 = Globals.sConvertBadChars(asField3);
			asField4 = Globals.sConvertBadChars(asField4);
			asField5 = Globals.sConvertBadChars(asField5);
			asField6 = Globals.sConvertBadChars(asField6);
			asField7 = Globals.sConvertBadChars(asField7);
			asField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			asField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);
			
		//add records to the backup file		
			sSQL.setLength(0);
			// The line number is the current trans row count plus one, counted before the insert.
			// With 4 rows the line starts with 5; a 'Z' or '@' call adds no row, so the next line
			// reuses the same number.
			sSQL.append((Globals.getSingleValueLong(webConnect, "SELECT COUNT(*) FROM trans") + 1) + "\t");
		    sSQL.append(asType + "\t");
		    sSQL.append(asField1 + "\t");
		    sSQL.append(asField2 + "\t");
		    sSQL.append(asField3 + "\t");
		    sSQL.append(asField4 + "\t");
		    sSQL.append(asField5 + "\t");
		    sSQL.append(asField6 + "\t");
		    sSQL.append(asField7 + "\t");
		    sSQL.append(asField8 + "\t");
		    sSQL.append(asField9 + "\t");
		    sSQL.append(asField10 + "\t");
		    sSQL.append(asField11 + "\r\n");

		    // Both backup files are appended before the trans insert. transbackup.txt is the file
		    // processUploadTasks uploads or substitutes and then deletes; the complete backup is
		    // not touched elsewhere in this class.
		    Globals.saveDataToFile(webConnect, TRANSBACKUP, sSQL.toString(), true);
		    Log.v("WebFunctions.saveDataToFile", TRANSBACKUP);
		    Globals.saveDataToFile(webConnect, "Completebackup.txt", sSQL.toString(), true);
		    Log.v("WebFunctions.saveDataToFile", "Completebackup.txt");
		    // Types 'Z' and '@' are recorded only in the backup files and never reach the trans
		    // table.
		    if ((asType.equals("Z")) || (asType.equals("@")))
		    {
		    	return true;
		    }
			
		//add the record to the trans table
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			sSQL.setLength(0);
			sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
			sSQL.append(Globals.addQuotes(asType) + ", ");
			sSQL.append(Globals.addQuotes(asField1) + ", ");
			sSQL.append(Globals.addQuotes(asField2) + ", ");
			sSQL.append(Globals.addQuotes(asField3) + ", ");
			sSQL.append(Globals.addQuotes(asField4) + ", ");
			sSQL.append(Globals.addQuotes(asField5) + ", ");
			sSQL.append(Globals.addQuotes(asField6) + ", ");
			sSQL.append(Globals.addQuotes(asField7) + ", ");
			sSQL.append(Globals.addQuotes(asField8) + ", ");
			sSQL.append(Globals.addQuotes(asField9) + ", ");
			sSQL.append(Globals.addQuotes(asField10) + ", ");
			sSQL.append(Globals.addQuotes(asField11) + "); ");
			db.execSQL(sSQL.toString());
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close(); 
			
			bSuccess = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			bSuccess = false;
		}
		
		return bSuccess;
	}
	
	/**
	 * Sends each .jpg or .JPG file in the app's files folder to the server as a JPEG at quality
	 * 100. Full size is used when full-size sync is set; otherwise inSampleSize 2 halves each
	 * side, so a 2000x1500 picture goes out as 1000x750. Failures are logged per file and the loop
	 * continues.
	 */
	private void uploadAssessmentPictures()
	{
		try
		{

			Bitmap bm;
			
    		publishProgress("Uploading Assessment Pictures");

			File dir = webConnect.getFilesDir();
			
			File[] files = dir.listFiles();
			
			if (files != null)
			{
				for (File aFile : files)
				{
					if ((aFile.getName().endsWith(".jpg")) || (aFile.getName().endsWith(".JPG")))
					{
						try
						{
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							if (Globals.gbSyncFullSizePics)
							{
								bm = BitmapFactory.decodeFile(aFile.getPath());
							}
							else
							{
								//reduce size by half
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 2;
								bm = BitmapFactory.decodeFile(aFile.getPath(), options);
							}
							// The bitmap is recycled right after compressing to free its pixel
							// memory before the next picture is decoded.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							bm.recycle();

							byte[] imageData = baos.toByteArray();

							// A picture is deleted only after the server confirms receipt. Unsent
							// pictures stay in place and are tried again on the next sync.
							if (g_webService.sendFilex(imageData, "/" + aFile.getName()))
							{
								File file = new File(dir.getAbsolutePath(), aFile.getName());

								//delete the pictures from the data dir
								boolean bDeleted = file.delete();
								Log.v("WebFunctions.uploadAssessmentPictures", "Delete " + aFile.getName() + "? " + bDeleted);
							}
							else
							{
								Log.v("sendFilex", "Could not send file: " + aFile.getName());
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
