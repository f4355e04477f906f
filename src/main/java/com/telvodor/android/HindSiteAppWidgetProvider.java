/*
 * Home-screen widget with two buttons that broadcast back to this provider to upload a saved text
 * file to a web service, and a third button that opens the sync settings screen. onUpdate wires
 * the buttons, and onReceive matches the broadcast action and calls sendFile. sendFile tries the
 * stored servers in turn until one answers, then reads the file from app storage and sends its
 * bytes.
 */
package com.telvodor.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HindSiteAppWidgetProvider extends AppWidgetProvider {
	/**
	 * These strings are both the intent actions set in onUpdate and the ones matched in onReceive,
	 * so a button only works while the two sides agree.
	 */
	public static String ACTION_WIDGET_RECEIVER		= "ActionReceiverWidget";
	public static String ACTION_SEND_COMPLETEBACKUP	= "SendCompleteBackup";
	public static String ACTION_SEND_WORKORDERS		= "SendWorkOrders";
	public static String ACTION_WEBSYNC_SETTINGS	= "WebSyncSettings";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base call sends the standard widget broadcasts, such as update, on to onUpdate; the
		// custom button actions fall through to the checks below.
		super.onReceive(context, intent);
		
		if(intent.getAction().equals(ACTION_SEND_COMPLETEBACKUP)) {
			sendFile(context, "Completebackup.txt");
		}
		else if(intent.getAction().equals(ACTION_SEND_WORKORDERS)) {
			sendFile(context, "workords.txt");
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.emergency_widget);

		// Register an onClickListener for when a specific widget is clicked
		//Complete Backup Button
		Intent completeBackupIntent = new Intent(context, HindSiteAppWidgetProvider.class);
		completeBackupIntent.setAction(ACTION_SEND_COMPLETEBACKUP);

		// Both broadcasts use request code 0 but different actions, so the system keeps them as
		// separate pending intents instead of one replacing the other.
		PendingIntent completeBackupPendingIntent = PendingIntent.getBroadcast(context, 0, completeBackupIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.emergency_btnComplete, completeBackupPendingIntent);

		//Work Orders Button
		Intent workordsIntent = new Intent(context, HindSiteAppWidgetProvider.class);
		workordsIntent.setAction(ACTION_SEND_WORKORDERS);

		PendingIntent workordsPendingIntent = PendingIntent.getBroadcast(context, 0, workordsIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.emergency_btnWorkOrders, workordsPendingIntent);
		
		//Settings Button
		Intent settingsIntent = new Intent(context, WebSyncSetup.class);
		settingsIntent.setAction(ACTION_WEBSYNC_SETTINGS);
		settingsIntent.putExtra("from", "WOList");

		// Opens the settings activity directly instead of broadcasting to this provider.
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0,settingsIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.emergency_btnSettings, settingsPendingIntent);           

		// Applies the same layout and click wiring to every placed instance of the widget.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
	
	private void sendFile(Context context, String fileName) {
		try {
			//Dim
			String sFileName;
						
			//Check if the file exists, if not then alert user
			if(Globals.fileExists(context, fileName) == true) {
				DatabaseWebService webServer = null;
				
				try {
					// The leading slash lets the name be appended to getFilesDir() when the file
					// is read, as in .../workords.txt, and the same string is sent as the remote
					// name.
					sFileName = "/" + fileName;

					if (Globals.getPreferenceString(context, "LastServer", "IniFile").equals("...")) {
						//Do Nothing
					}

					//Web Service Call
					webServer = new DatabaseWebService(context, Globals.getPreferenceString(context, "LastServer", "IniFile"), Globals.getPreferenceString(context, "Port", "IniFile"), 
							"WebDataAccess2005.asmx");

					// Fallback order is LastServer, then Server, Server2 and Server3, each with
					// the saved port; a stored "..." in the last three becomes "". If all four are
					// offline, the method returns before the file is read.
					if(webServer.isServerOnline() == false) {
						Toast.makeText(context, "Trying last known server...", Toast.LENGTH_SHORT).show();

						//Web Service Call
						String sTempIP = Globals.getPreferenceString(context, "Server", "IniFile");

						if(sTempIP.equals("...")) {
							sTempIP = "";
						}

						// Verify we can connect
						webServer = new DatabaseWebService(context, sTempIP, Globals.getPreferenceString(context, "Port", "IniFile"),
								"WebDataAccess2005.asmx");

						if(webServer.isServerOnline() == false) {
							Toast.makeText(context, "Trying server 1...", Toast.LENGTH_SHORT).show();

							sTempIP = Globals.getPreferenceString(context, "Server2", "IniFile");

							if (sTempIP.equals("...")) {
								sTempIP = "";
							}

							// Verify we can connect
							webServer = new DatabaseWebService(context, sTempIP, Globals.getPreferenceString(context, "Port", "IniFile"), 
									"WebDataAccess2005.asmx");

							if(webServer.isServerOnline() == false) {
								Toast.makeText(context, "Trying server 2...", Toast.LENGTH_SHORT).show();

								sTempIP = Globals.getPreferenceString(context, "Server3", "IniFile");

								if (sTempIP.equals("...")) {
									sTempIP = "";
								}

								// Verify we can connect
								webServer = new DatabaseWebService(context, sTempIP, Globals.getPreferenceString(context, "Port", "IniFile"), 
										"WebDataAccess2005.asmx");

								if(webServer.isServerOnline() == false) {
									Toast.makeText(context, "Trying server 3...", Toast.LENGTH_SHORT).show();
									
									Toast.makeText(context, "Cannot establish a connection...", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
					}

					//Get File
					FileInputStream fin = new FileInputStream(context.getFilesDir() + sFileName);
					try {

						//If we can connect then send
						byte[] bytes;
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

						// Copies in 1024-byte chunks until read returns -1, so a 2500-byte file
						// takes reads of 1024, 1024 and 452 before the end.
						while(true) {
							int len = fin.read(buffer);

							if(len != -1) {
								byteBuffer.write(buffer, 0, len);
							} 
							else {
								break;
							}
						}

						// The whole file is collected into one array and sent in a single call, so
						// it is held fully in memory first.
						bytes = byteBuffer.toByteArray();

						//write the byte array		
						webServer.sendFilex(bytes, sFileName);

						//Status Update
						Toast.makeText(context, fileName + " sent", Toast.LENGTH_SHORT).show();

						byteBuffer.flush();
						byteBuffer.close();
					}
					finally {
						// Runs even if reading or sending throws, so the stream is released before
						// the catches below report.
						fin.close();
					}
				} 
				catch(FileNotFoundException fnfe) {
					Log.v("Send Completebackup.FileNotFoundException", fnfe.toString());

					//Status Update
					Toast.makeText(context, fileName + " not found", Toast.LENGTH_SHORT).show();
				} 
				catch(IOException ioe) {
					// Other I/O failures are shown to the user with the same not-found message.
					Log.v("Send Completebackup.IOException", ioe.toString());
					
					//Status Update
					Toast.makeText(context, fileName + " not found", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				//Alert
				Toast.makeText(context, fileName + " not found", Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e) {
			//Alert
			e.printStackTrace();
		}
	}
}
