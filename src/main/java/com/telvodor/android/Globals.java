/*
 * Holds the app's shared static state and the helpers around it for a field-service work-order
 * app. Settings come from the Options preferences and a tab-separated download_date.txt, and the
 * current work order comes from the CurrentWorkOrder preference file. Helpers cover preferences,
 * files, dates, phone numbers, arrays and SQLite queries. Time-ins, time-outs and other records go
 * through addTrans, which updates the crewtime, times, WorkOrders, Materials_Survey and trans
 * tables and appends each record to two backup text files; bTimeOutCrew and timeOutAll call it to
 * time crews out. Callers must set the CurrentWorkOrder preferences before calling these helpers,
 * because most of them read the work order and service id from there instead of taking them as
 * arguments. validateData reloads every static setting whenever gOwner is empty.
 */
package com.telvodor.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every member shown is static and is called through the class name with a Context passed in.
 * MODE_PRIVATE and MODE_APPEND are used without qualification, so they come in through the
 * superclass chain from Context.
 */
public class Globals  extends HSActivity
{
	/**
	 * Request and result codes for activity round trips. Together with ADMINTIME_REMARKS (4)
	 * below, the values 3 to 12 are all different, so a result handler can tell them apart by
	 * number alone.
	 */
	public static final int SURVEY_RESULT_CODE = 7;
	public static final int TECHLIST_RESULT = 6;
	public static final int SURVEYGRID_RESULT = 10;
	public static final int SURVEY_REMARKS = 11;
	public static final int ASSET_SURVEY = 9;
	public static final int FILE_PATH = 8;
	public static final int WORKCATS_PREWORK=3;
	public static final int US_LAWNS_LMR=12;
	
	/**
	 * Theme index written by changeToTheme and read by onActivityCreateSetTheme. It starts at 0
	 * (THEME_DEFAULT) and, being a static field, is lost when the process ends.
	 */
	private static int sTheme;
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_HSMIDNIGHT = 1;
	public static final int THEME_LIGHT = 2;
	public static final int THEME_BIG = 3;
	public static String gsEntry;
	public static final int ADMINTIME_REMARKS = 4;
	
	/**
	 * A 12-hour timestamp with an AM/PM marker, pinned to Locale.US so the stored text does not
	 * follow the device language. One instance is shared by getCurrentDateTime and sFormatYYYY.
	 * SimpleDateFormat keeps internal state while formatting, so callers should use it from one
	 * thread.
	 */
	public static final SimpleDateFormat DATETIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd h:mm:ss aa", Locale.US);
	/**
	 * Reloaded from the CurrentTech key of the Options preferences by validateData.
	 */
	public static String fCurrentTech = "";
	
	/**
	 * Single-tech mode. getDownloadData also forces it to true when the ProfitMax column is Y.
	 * While it is true, addTrans gives every time-in the helper flag P without looking up crew
	 * rates.
	 */
	public static boolean gbSingle = false;
	public static boolean gbSingleDriveOnly = false;
	/**
	 * Names of SharedPreferences files, passed as the fileName argument of the get/set helpers.
	 * CURRENTWORKORDER holds the work order being worked on, and OPTIONS holds the device's
	 * switches, user and tech.
	 */
	public static final String MILEAGE = "Mileage";
	public static final String CURRENTWORKORDER = "CurrentWorkOrder";
	public static final String OPTIONS = "Options";
	public static final String UDPATE = "Update";

	public static final String INIFILE = "IniFile";
	public static final String LMR_REPORT = "LMRReport";
	
	public static final String APPREVISION = "05";
	public static final String APPVERSION = "097901";
	/**
	 * Placeholder for an empty date. clear_preferences_currentWO writes it into the dispatch,
	 * arrive and diag time keys, and setDownloadDateDefaults uses it for gsDownloadDate. It parses
	 * with the MM/dd/yyyy HH:mm:ss pattern, so isDate accepts it.
	 */
	public static final String NULL_DATE = "01/01/1900 00:00:00";
	public static final String REMOTING_SERVER_IP = "192.168.1.1";
	public static final String REMOTING_SERVER_PORT = "2875";
	
	/**
	 * Survey grids start with zero rows. The String[][] resizeArray returns its fresh array at
	 * once for zero rows, so growing from this start copies nothing.
	 */
	public static String[][] gsSurvey = new String[0][0];
	public static String[][] gsAssSurvey = new String[0][0];
	/**
	 * Pending entries read by bTimeOutCrew. Element 0 of each inner list is a crew id; when a list
	 * has three elements, element 1 is a category and element 2 is the answer sent at time-out. An
	 * entry is removed once used, and null or an empty list means nothing is pending.
	 */
	public static List<List<String>> glistDepthList = null;


	/**
	 * Option switches that validateData reloads from the Options preferences. getPreferenceBoolean
	 * returns false for an absent key, so each one is false until it has been saved.
	 */
	public static boolean gbSigRequired = false;
	public static boolean gbPartOpt = false;
	public static boolean gbServiceOpt = false;
	public static boolean gbIncompleteSig = false;
	public static boolean gbRemarksOpt = false;
	public static boolean gbOverrideTax = false;
	public static boolean gbSurveyGrid = false;
	public static boolean gbRestock = false;
	public static boolean gbHideSigScreen = false;
	
	public static boolean gbUseAddress = false;
	public static boolean gbUseGPS = false;
	public static boolean gbPrintTimes = false;
	public static boolean gbPrintCrew = false;
	public static boolean gbPrintAssess = false;
	public static boolean gbRoutesStartNow = false;
	public static boolean gbSendEmptyRoute = false;
	public static boolean gbDoNotShowAddressOnWOList = false;
	public static boolean gbSyncFullSizePics = false;
	public static boolean gbSnowEvent = false;
	public static boolean gbDoNotShowPunchList = false;
	/**
	 * validateData reloads this with getPreferenceInt, so a missing key gives -1, not this initial
	 * 0.
	 */
	public static int giSnowEventWOCount = 0;
	public static String gsSnowEventTech;
	public static String gsHeldId;
	
	/**
	 * Values parsed from download_date.txt by getDownloadData and reset by
	 * setDownloadDateDefaults. Most of the flag fields are coerced to exactly Y or N during a
	 * successful load, but after a reset to defaults they are empty strings.
	 */
	public static String gsDownloadDate = "";
	public static String gsDownloadDays = "";
	public static String gsBillingIncrement = "";
	public static String gsTaxFlag = "";
	public static String gsDefaultTax = "";
	public static String gsCompanyName = "";
	public static String gsCompanyAddress1 = "";
	public static String gsCompanyAddress2 = "";
	public static String gsCompanyCity = "";
	public static String gsCompanyState = "";
	public static String gsCompanyZip = "";
	public static String gsCompanyPhone = "";
	public static String gsCountry = "";
	public static String gsShowDollars = "";
	public static String gsShowDollarsOnInvoice = "";
	public static String gsTaxEstimates = "";
	public static String gsRouteFlag = "";
	/**
	 * Nineteen user-defined values, filled from columns 13 to 31 of the download line (index plus
	 * 13).
	 */
	public static String[] gsUD = new String[19];
	public static String gsProfitMax = "";
	public static String gsPMAC = "";
	public static String gsOfficePath = "";
	/**
	 * Starts as N and changes only when the download file has a line whose first tab field is "!".
	 * setDownloadDateDefaults does not reset it.
	 */
	public static String gsSyncPrompt = "N";
	/**
	 * Three phone values from columns 33 to 35 of the download line.
	 */
	public static String[] gsPhones = new String[3];
	public static String gsAllowWO = "";
	public static String gsAllowOver = "";
	public static String gsTotalOnly = "";
	public static String gsShopTime = "";
	public static String gsLunch = "";
	public static String gsWorkCats = "";
	public static String gsTravel = "";
	public static String gsSurchargeName = "";
	public static String gsRemarksReq = "";
	public static String gsIncRemarksReq = "";
	public static String gsSigRequired = "";
	public static String gsTransmit = "";
	public static String gsTransmitIO = "";
	public static String gsMileageOpt = "";
	public static String gsForceAssessment = "";
	public static String gsPartDesc = "";
	public static String gsOneTimeIn = "";
	public static String gsOneSchedule = "";
	public static String gsSendHistory = "";
	public static String gsMgrPDA = "";
	public static String gsMileageAssess = "";
	public static String gsDriveTimeBill = "";
	public static String gsSurchargeTax = "";
	public static String gsPostScript = "";
	public static String gsPause = "";
	public static String gsAutoTime = "";
	public static String gsAutoPassword = "";
	/**
	 * Set only from the optional third ~-separated part of column 3. setDownloadDateDefaults does
	 * not reset it, so it keeps a value from an earlier load.
	 */
	public static String gsUSLawnsLMR = "";
	
	/**
	 * Column 62 of the download line, copied without coercion to Y or N and not reset by the
	 * defaults routine.
	 */
	public static String gsSendCrewTimes = "";
	
	public static String gsScanner = "";
	public static String gDataDirectory = "";
	public static String gSDDirectory = "";
	public static String gOwner = "";
	/**
	 * Computed once, when the class loads, from the external storage root. INTERNAL_DIRECTORY is
	 * the app-private counterpart and stays empty until validateData performs a reload.
	 */
	public static final String EXTERNAL_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HindSite/Contact Folders/";
	public static String INTERNAL_DIRECTORY = "";

	
	public static Date gSelectedDate;
	
	public enum editOpenModes
	{
		NONE,
		ADD,
		EDIT,
		DELETE
	}
	
	/**
	 * getGPSCoordinates reads locListener only after checking that locMan is non-null, so the two
	 * are expected to be assigned together.
	 */
	public static LocationManager locMan;
	public static HSLocationListener locListener;
	public static boolean gbHasGPS = false;

  	/**
  	 * Last coordinates, copied as text from locListener. addTrans writes them into times rows and,
  	 * when both are non-empty, adds an extra ^ transaction for time-ins and time-outs.
  	 */
  	public static String gGPSLat = "";
   	public static String gGPSLon = "";
   	
   	public static int iKey;
   	
   	/**
   	 * Key names for SharedPreferences entries. The class is an inner class, but every member is a
   	 * compile-time constant, so the keys are reached as Globals.PreferenceFields.X without any
   	 * Globals instance.
   	 */
   	public class PreferenceFields
   	{
   		public static final String CURRENT_TECH = "CurrentTech";
   		public static final String FIRST_NAME = "FIRST_NAME";
   		public static final String LAST_NAME = "LAST_NAME";
   		public static final String COMPANY = "COMPANY";
   		public static final String ADDRESS1 = "ADDRESS1";
   		public static final String ADDRESS2 = "ADDRESS2";
   		public static final String CITY = "CITY";
   		public static final String STATE = "STATE";
   		public static final String ZIP_CODE = "ZIP_CODE";
   		public static final String PHONE = "PHONE";
   		public static final String MAP_CODE = "MAP_CODE";              
   		public static final String SERVICE_ID = "SERVICE_ID";
   		public static final String HOURS = "HOURS";
   		public static final String NOTES = "NOTES";
   		public static final String CONTACT_NOTE = "CONTACT_NOTE";
   		public static final String SECURITY_NOTE = "SECURITY_NOTE";
   		public static final String DATETIME_SCHEDULED = "DATETIME_SCHEDULED";
   		public static final String PRIORITY = "PRIORITY";
   		public static final String WO_STATUS = "WO_STATUS";
   		public static final String FIELD_REMARKS = "FIELD_REMARKS";
   		public static final String PART_DISCOUNT = "PART_DISCOUNT";
   		public static final String LABOR_DISCOUNT = "LABOR_DISCOUNT";
   		public static final String TAX_FLAG = "TAX_FLAG";
   		/**
   		 * Nineteen keys for the user-defined fields of a work order; getUDArrayName maps the
   		 * indexes 0 to 18 onto them.
   		 */
   		public static final String UDARRAY_0 = "UDARRAY[0]";
   		public static final String UDARRAY_1 = "UDARRAY[1]";
   		public static final String UDARRAY_2 = "UDARRAY[2]";
   		public static final String UDARRAY_3 = "UDARRAY[3]";
   		public static final String UDARRAY_4 = "UDARRAY[4]";
   		public static final String UDARRAY_5 = "UDARRAY[5]";
   		public static final String UDARRAY_6 = "UDARRAY[6]";
   		public static final String UDARRAY_7 = "UDARRAY[7]";
   		public static final String UDARRAY_8 = "UDARRAY[8]";
   		public static final String UDARRAY_9 = "UDARRAY[9]";
   		public static final String UDARRAY_10 = "UDARRAY[10]";
   		public static final String UDARRAY_11 = "UDARRAY[11]";
   		public static final String UDARRAY_12 = "UDARRAY[12]";
   		public static final String UDARRAY_13 = "UDARRAY[13]";
   		public static final String UDARRAY_14 = "UDARRAY[14]";
   		public static final String UDARRAY_15 = "UDARRAY[15]";
   		public static final String UDARRAY_16 = "UDARRAY[16]";
   		public static final String UDARRAY_17 = "UDARRAY[17]";
   		public static final String UDARRAY_18 = "UDARRAY[18]";
   		public static final String SERVICE_DESCRIPTION = "SERVICE_DESCRIPTION";
   		public static final String ESTIMATE_REMARKS = "ESTIMATE_REMARKS";
   		public static final String CUST_ID = "CUST_ID";
   		public static final String BALANCE = "BALANCE";
   		public static final String PRICE_LEVEL = "PRICE_LEVEL";
   		public static final String PO_NUMBER = "PO_NUMBER";
   		public static final String CONTACT_STATUS = "CONTACT_STATUS";
   		public static final String INSTALL_DATE = "INSTALL_DATE";
   		public static final String MANAGED_BY = "MANAGED_BY";
   		public static final String ASSOCIATED_FILES = "ASSOCIATED_FILES";
   		public static final String TIMEGRID_INDEX = "TIMEGRID_INDEX";
   		public static final String OFFICE_WORK_ORDER = "OFFICE_WORK_ORDER";
   		
   		public static final String DISPATCH_TIME = "DISPATCH_TIME";
   		public static final String ARRIVE_TIME = "ARRIVE_TIME";
   		public static final String DIAG_TIME = "DIAG_TIME";
		public static final String MAP_NUMBER = "MAP_NUMBER";
		public static final String SPECIAL_NEEDS = "SPECIAL_NEEDS";
		public static final String TECH_ID = "TECH_ID";
   		
   		public static final String WORK_ORDER = "WORK_ORDER";
   		public static final String REMARKS_PICKED = "REMARKS_PICKED";
   		
   		/**
   		 * Keys for connection settings: three server entries, the last server used, the port and
   		 * the unit id.
   		 */
   		public static final String PORT = "Port";
   		public static final String SERVER = "Server";
   		public static final String SERVER2 = "Server2";
   		public static final String SERVER3 = "Server3";
   		public static final String LAST_SERVER = "LastServer";
   		public static final String UNIT_ID = "UnitID";
   		public static final String ENTRY_DATE = "EntryDate";
   		
   		public static final String DISPLAY_LINE = "DISPLAY_LINE";
   		public static final String SCHEDULED_TIME = "SCHEDULED_TIME";
   		public static final String G_SELECTED_DATE = "G_SELECTED_DATE";

   		public static final String BTN_TIME_IN_TEXT = "BTN_TIME_IN_TEXT";
   		public static final boolean B_UPDATED = false;
   		
   		public static final String USER = "USER";
   		
   		public static final String BID_LINES = "BID_LINES";
   		public static final String HISTORY_LINES = "HISTORY_LINES";

   		public static final String LAST_SERVICE_ID = "LastServiceID";

   		public static final String PRINT_IN_FRENCH = "PRINT_IN_FRENCH";
   		
   		public static final String USE_HST = "USE_HST";
   		
   		public static final String CONTRACT_STATUS = "CONTRACT_STATUS";
   		
   		public static final String JOB_NUMBER = "JOB_NUMBER";
   		
   		public static final String HASDEPTHQUESTION = "N";
   		public static final String DEPTH_ANSWER = "DEPTH_ANSWER";
   		
   		public static final String MATERIALS_SHOWN = "N";
   		public static final String USEADDRESS = "USEADDRESS";
   		public static final String USEGPS = "USEGPS";
   		public static final String PRINTTIMES = "PRINTTIMES";
   		public static final String SINGLETECH = "SINGLETECH";
   		public static final String SINGLETECHDRIVEONLY = "SINGLETECHDRIVEONLY";
   		public static final String SHOWCREWIDS = "SHOWCREWIDS";
   		public static final String PARTID = "PARTID";
   		public static final String SERVICEID = "SERVICEID";
   		public static final String INCOMPLETESIG = "INCOMPLETESIG";
   		public static final String OVERRIDETAX = "OVERRIDETAX";
   		public static final String REMARKSOPT = "REMARKSOPT";
   		
   		public static final String RESTOCK = "RESTOCK";
   		public static final String SURVEYGRID = "SURVEYGRID";
   		public static final String HIDESIGSCREEN = "HIDESIGSCREEN";
   		public static final String SIGREQUIRED = "SIGREQUIRED";
   		public static final String MILEAGE = "Mileage";
   		public static final String PRINTCREW = "PRINTCREW";
   		public static final String PRINTASSESS = "PRINTASSESS";
   		
   		
   		public static final String PUNCHLIST_ISMULTIADD = "PUNCHLIST_ISMULTIADD";
   		public static final String PHASE = "PHASE";
   		public static final String ACCTNUM = "ACCTNUM";
   		
   		public static final String LAT = "LAT";
   		public static final String LON = "LON";
   		public static final String INCOMPLETE_REASON = "INCOMPLETE_REASON";
   		public static final String ASSET_ID = "ASSET_ID";
   		public static final String ASSET_LIST = "ASSET_LIST";
   		public static final String SCANNER = "SCANNER";
   		public static final String SCHEDULED_BY = "SCHEDULED_BY";
   		public static final String USLAWNSLMRGROUPCOUNT = "USLAWNSLMRGROUPCOUNT";   			
   		
   		public static final String SEND_EMPTY_ROUTE = "SEND_EMPTY_ROUTE";
		public static final String ROUTESSTARTNOW = "ROUTESSTARTNOW";
		public static final String DONOTSHOWADDRESSONWOLIST = "DONOTSHOWADDRESSONWOLIST";
		public static final String SYNCFULLSIZEPICS = "SYNCFULLSIZEPICS";
		
		public static final String AUTOSYNCTIME = "AUTOSYNCTIME";
		public static final String AUTOSYNCPASSWORD = "AUTOSYNCPASSWORD";
		
		//Snow Event
		public static final String SNOWEVENT = "SNOWEVENT";
		public static final String DONOTSHOWPUNCHLIST = "DONOTSHOWPUNCHLIST";
		public static final String SNOWEVENTWOCOUNT = "SNOWEVENTWOCOUNT";
		public static final String SNOWEVENTTECH = "SNOWEVENTTECH";
		
		public static final String HELDID = "HELDID";
   	}
   	/**
   	 * Makes a value fit on one tab-separated backup line. Null or empty becomes "", the line feed
   	 * (char 10) becomes ~, and chars 1 to 30 become spaces. Example: "a" tab "b" LF "c" becomes "a
   	 * b~c", because tab is char 9. Char 0 and char 31 are left as they are, as is every printable
   	 * character.
   	 */
   	public static String sConvertBadChars(String sHoldStr)
   	{
   		try
   		{
   			if (isNullOrEmpty(sHoldStr))
   			{
   				sHoldStr = "";
   			}
   			
   			// Line feeds become '~', other control characters become spaces.
   			for (int lPos = 1; lPos < 31;lPos++)		
   			{
   				if (lPos == 10)
   				{
   					sHoldStr = sHoldStr.replace((char)lPos, '~');
   				}
   				else
   				{	
   					sHoldStr = sHoldStr.replace((char)lPos, ' ');
   				}	
   			}	
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return sHoldStr;
   	}
   	
   	/**
   	 * The name is resolved inside the app's private files directory. The result is false when the
   	 * file is absent, when the delete fails, or when an exception is caught.
   	 */
   	public static boolean deleteFile(Context context, String aFileName)
   	{
   		boolean bDeleted = false;
   		try
   		{
   			File dir = context.getFilesDir();
   			String filePath = dir.getAbsolutePath() + "/" + aFileName;
   			File file = new File(filePath);
   			bDeleted = file.delete();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return bDeleted;
   	}
   	
   	/**
   	 * Both names are relative to the private files directory. File.renameTo reports failure with
   	 * false rather than an exception, and that false is returned unchanged.
   	 */
   	public static boolean renameFile(Context context, String oldFileName, String newFileName)
   	{
   		boolean bRenamed = false;
   		
   		try
   		{
   			File dir = context.getFilesDir();
   			String filePath = dir.getAbsolutePath() + "/";
   			File file = new File(filePath + oldFileName);
   			File file2 = new File(filePath + newFileName);
   			bRenamed = file.renameTo(file2);
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return bRenamed;
   	}
   	
   	/**
   	 * Returns the File for aFileName inside the private files directory, not the directory itself.
   	 * The file does not have to exist; getDownloadData opens it for reading only after fileExists
   	 * has confirmed it.
   	 */
   	public static File getFileDirectory(Context context, String aFileName)
   	{
   		File file = null;
   		
   		try
   		{
   			File dir = context.getFilesDir();
   			String filePath = dir.getAbsolutePath() + "/" + aFileName;
   			file = new File(filePath);
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return file;
   	}
   	
   	/**
   	 * Uses the last path segment of the URL as the name prefix of a temp file in the cache
   	 * directory. A null suffix makes File.createTempFile add ".tmp". Only an IOException is
   	 * caught, and in that case the method returns null.
   	 */
   	public static File getTempFile(Context context, String url) 
   	{
   		File file = null;
   		try 
   		{
   			String fileName = Uri.parse(url).getLastPathSegment();
   			file = File.createTempFile(fileName, null, context.getCacheDir());
   		}
   		catch (IOException e)
   		{
   			// Error while creating file
   			e.printStackTrace();
   		}
   		
   		return file;
   	}

   	/**
   	 * File.length returns 0 for a missing file, so a result of 0 means either an empty file or no
   	 * file.
   	 */
   	public static long fileLength(Context context, String aFileName)
   	{
   		long lFileLength = 0;
   		
   		try
   		{
   			File dir = context.getFilesDir();
   			String filePath = dir.getAbsolutePath() + "/";
   			File file = new File(filePath + aFileName);
   			lFileLength = file.length();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return lFileLength;
   	}
   	
   	/**
   	 * getFileStreamPath resolves the name in the same private directory that openFileOutput writes
   	 * to, so this finds files saved by saveDataToFile and read through getFileDirectory.
   	 */
   	public static boolean fileExists(Context context, String aFileName)
   	{
   		boolean bExist = false;
   		
   		try
   		{
   			File file = context.getFileStreamPath(aFileName);
   			bExist = file.exists();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   		return bExist;
   	}
   	
   	/**
   	 * MODE_APPEND adds to the end of an existing file and MODE_PRIVATE replaces its contents; both
   	 * create the file if it is missing. The writer uses the platform's default charset. Errors are
   	 * printed and never reported to the caller, so addTrans continues even if its backup line was
   	 * not written.
   	 */
   	public static void saveDataToFile(Context context, String a_fileName, String a_saveData, boolean a_appendData)
   	{
   		 try {
    	         FileOutputStream os;
    	         
    	         if (a_appendData)
    	        	 os = context.openFileOutput(a_fileName, MODE_APPEND);
    	         else
    	        	 os = context.openFileOutput(a_fileName, MODE_PRIVATE);
    	           
    	         OutputStreamWriter ow = new OutputStreamWriter(os);
    	           ow.write(a_saveData);
    	           ow.close();
    	           os.close();
    	        } catch (Exception e) {
    	        	e.printStackTrace();
    	        }
   	}
   	
   	/**
   	 * Takes a full path, unlike the Context-based helpers above, and reads 1024 characters at a
   	 * time into a buffer. A missing or unreadable file returns "", the same result as an empty
   	 * file.
   	 */
   	public static String readFileAsString(String filePath)
   	{ 
   		try
   		{
   			StringBuffer fileData = new StringBuffer(); 
   			BufferedReader reader = new BufferedReader(new FileReader(filePath));    
   			char[] buf = new char[1024]; 
   			int numRead = 0; 
   			while((numRead=reader.read(buf)) != -1) 
   			{ 
   				String readData = String.valueOf(buf, 0, numRead); 
   				fileData.append(readData); 
   			} 
   		
   			reader.close(); 
   			return fileData.toString();     
   		 }
   		 catch (Exception e) 
   		 { 
   			e.printStackTrace();
   		 } 
   		
   		 return ""; 
   	}
   	
   	/**
   	 * Times out every crew row on the current work order by calling bTimeOutCrew with
   	 * abShowComplete false, so the status screen is never opened from here. It then stores the
   	 * Time In button as enabled and the Time Out button as disabled. The method opens one writable
   	 * connection, shares it with the button update, and closes it in the finally.
   	 */
   	public static void timeOutAll(Context context)
   	{
   		DBHelper dbHelper = new DBHelper(context);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		
	    try
	    {
	    	StringBuilder sSQL = new StringBuilder();
	    	
	    	String sData = getPreferenceString(context, PreferenceFields.WORK_ORDER, CURRENTWORKORDER);
			String sServiceID = getPreferenceString(context, PreferenceFields.SERVICE_ID, CURRENTWORKORDER);
			
			// Work order 0 stands for admin time. Its crewtime rows are told apart by admin_type,
			// so only the rows for the current service id are selected.
			if (sData.equals("0"))
			{
				sSQL.append(" SELECT crew_id, category FROM CrewTime WHERE wo_id = " + addQuotes(sData));
				sSQL.append(" AND admin_type = " + addQuotes(sServiceID) + ";");
			}
			else
			{
				sSQL.append(" SELECT crew_id FROM CrewTime WHERE wo_id = " + addQuotes(sData) + ";");  //select all actively timed in techs from wo
			}
		
			cursor = db.rawQuery(sSQL.toString(), null); 
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) 
				{
					// bTimeOutCrew opens its own connections and, through addTrans, deletes the
					// crew's crewtime row while this cursor is still moving over the earlier query
					// result.
					bTimeOutCrew(context, cursor.getString(cursor.getColumnIndex("crew_id")), false);
					cursor.moveToNext();
				}
				
			}
			
			// Uses the overload that takes db, which neither opens nor closes a connection, so the
			// finally below closes this connection once.
			Globals.changeButtonEnable(context, sData, "btnTimeIn", "true", db); 
			Globals.changeButtonEnable(context, sData, "btnTimeOut", "false", db); 
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if (cursor != null && !cursor.isClosed())
	    	{
	    		cursor.close();
	    	}
	    	if (db != null && db.isOpen()) db.close();
	    }
   	}
   	
   	/**
   	 * gOwner doubles as a marker that the static settings are loaded. When it is null or empty,
   	 * everything is reloaded from download_date.txt and the Options preferences; otherwise the
   	 * call does nothing. If the stored USER value is itself empty, every later call reloads again.
   	 */
   	public static void validateData(Context context)
   	{
   		try
   		{
   			if (isNullOrEmpty(gOwner))
   			{
   				Log.e("Globals.validateData", "Validating Data - Memory Got Cleared!");
   				
   				getDownloadData(context);
   				fCurrentTech = getPreferenceString(context, PreferenceFields.CURRENT_TECH, OPTIONS);
   		        gOwner = getPreferenceString(context, PreferenceFields.USER, OPTIONS);
   		        gbSingle = getPreferenceBoolean(context, PreferenceFields.SINGLETECH, OPTIONS);
   		        gbSingleDriveOnly = getPreferenceBoolean(context, PreferenceFields.SINGLETECHDRIVEONLY, OPTIONS);
   		        gbPartOpt = getPreferenceBoolean(context, PreferenceFields.PARTID, OPTIONS);
   		        gbServiceOpt = getPreferenceBoolean(context, PreferenceFields.SERVICEID,OPTIONS);
   		        gbIncompleteSig = getPreferenceBoolean(context, PreferenceFields.INCOMPLETESIG, OPTIONS);
   		        gbRemarksOpt = getPreferenceBoolean(context, PreferenceFields.REMARKSOPT, OPTIONS);
   		        gbOverrideTax = getPreferenceBoolean(context, PreferenceFields.OVERRIDETAX, OPTIONS);
   		        gbSurveyGrid = getPreferenceBoolean(context, PreferenceFields.SURVEYGRID, OPTIONS);
   		        gbRestock = getPreferenceBoolean(context, PreferenceFields.RESTOCK, OPTIONS);
   		        gbHideSigScreen = getPreferenceBoolean(context, PreferenceFields.HIDESIGSCREEN, OPTIONS);
   		        gbSigRequired = getPreferenceBoolean(context, PreferenceFields.SIGREQUIRED, OPTIONS);
   		        gbPrintTimes = getPreferenceBoolean(context, PreferenceFields.PRINTTIMES, OPTIONS);
   		        gbUseAddress = getPreferenceBoolean(context, PreferenceFields.USEADDRESS, OPTIONS);
   		        gbUseGPS = getPreferenceBoolean(context, PreferenceFields.USEGPS, OPTIONS);
   		        gbPrintCrew = getPreferenceBoolean(context, PreferenceFields.PRINTCREW, OPTIONS);
   		        gbPrintAssess = getPreferenceBoolean(context, PreferenceFields.PRINTASSESS, OPTIONS);
   		        gbRoutesStartNow = getPreferenceBoolean(context, PreferenceFields.ROUTESSTARTNOW, OPTIONS);
   		        gbSendEmptyRoute = getPreferenceBoolean(context, PreferenceFields.SEND_EMPTY_ROUTE, OPTIONS);
   		        gbDoNotShowAddressOnWOList = getPreferenceBoolean(context, PreferenceFields.DONOTSHOWADDRESSONWOLIST, OPTIONS);
   		        gbSyncFullSizePics = getPreferenceBoolean(context, PreferenceFields.SYNCFULLSIZEPICS, OPTIONS);
   		        gbSnowEvent = getPreferenceBoolean(context, PreferenceFields.SNOWEVENT, OPTIONS);
   		        gbDoNotShowPunchList = getPreferenceBoolean(context, PreferenceFields.DONOTSHOWPUNCHLIST, OPTIONS);
   		        giSnowEventWOCount = getPreferenceInt(context, PreferenceFields.SNOWEVENTWOCOUNT, OPTIONS);
   		        gsSnowEventTech = getPreferenceString(context, PreferenceFields.SNOWEVENTTECH, OPTIONS);
   		        gsHeldId = getPreferenceString(context, PreferenceFields.HELDID, OPTIONS);
   		        
   		     	// This is the only place INTERNAL_DIRECTORY is set, so it stays empty until a
   		     	// reload has run here.
   		     	INTERNAL_DIRECTORY = context.getFilesDir().getAbsolutePath() + "/Contact Folders/";
   			}
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		
   	}
      	
   	/**
   	 * Text made only of spaces is not counted as empty.
   	 */
   	public static boolean isNullOrEmpty(String str) 
   	{
   	    if(str == null || str.length() == 0) 
   	    {
   	        return true;
   	    }
   	    
   	    return false;
   	}
   	
   	/**
   	 * Accepts an optional sign, then digits, then an optional fraction with at least one digit
   	 * after the point. "-12.5" and "+7" pass; "12.", ".5", "1e3" and "" do not. Null returns
   	 * false.
   	 */
   	public static boolean isNumeric(String inputData) 
   	{
   		return inputData != null && inputData.matches("[-+]?\\d+(\\.\\d+)?"); 
   	}
   	
   	/**
   	 * The four setters open the named file in MODE_PRIVATE and commit one key. commit writes to
   	 * disk synchronously, and its success result is ignored here.
   	 */
   	public static void setPreferenceInt(Context context, String prefId, int value, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		SharedPreferences.Editor edit = sp.edit();
   		edit.putInt(prefId, value);
   		edit.commit();
   	}
   	
   	public static void setPreferenceLong(Context context, String prefId, long value, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		SharedPreferences.Editor edit = sp.edit();
   		edit.putLong(prefId, value);
   		edit.commit();
   	}
   	  
   	public static void setPreferenceString(Context context, String prefId, String value, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		SharedPreferences.Editor edit = sp.edit();
   		edit.putString(prefId, value);
   		edit.commit();
   	}

   	public static void setPreferenceBoolean(Context context, String prefId, boolean value, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		SharedPreferences.Editor edit = sp.edit();
   		edit.putBoolean(prefId, value);
   		edit.commit();
   	}
 	   
   	/**
   	 * Resets the current work order in a single commit: text keys become "" and the three time
   	 * keys become NULL_DATE. Keys not listed here keep their values, for example DEPTH_ANSWER,
   	 * REMARKS_PICKED, BTN_TIME_IN_TEXT and the connection keys.
   	 */
   	public static void clear_preferences_currentWO(Context context)
   	{
   		try
   		{
   			SharedPreferences sp = context.getSharedPreferences(CURRENTWORKORDER, MODE_PRIVATE);
   			SharedPreferences.Editor edit = sp.edit();
   			edit.putString(PreferenceFields.WORK_ORDER, "");
   			edit.putString(PreferenceFields.SCHEDULED_TIME, "");
   			edit.putString(PreferenceFields.DISPLAY_LINE, "");
   			edit.putString(PreferenceFields.COMPANY, "");
   			edit.putString(PreferenceFields.FIRST_NAME, "");
   			edit.putString(PreferenceFields.LAST_NAME, "");
   			edit.putString(PreferenceFields.ADDRESS1, "");
   			edit.putString(PreferenceFields.ADDRESS2, "");
   			edit.putString(PreferenceFields.CITY, "");
   			edit.putString(PreferenceFields.STATE, "");
   			edit.putString(PreferenceFields.ZIP_CODE, "");
   			edit.putString(PreferenceFields.PHONE, "");
   			edit.putString(PreferenceFields.MAP_CODE, "");
   			edit.putString(PreferenceFields.SERVICE_ID, "");
   			edit.putString(PreferenceFields.HOURS, "");
   			edit.putString(PreferenceFields.NOTES, "");
   			edit.putString(PreferenceFields.CONTACT_NOTE, "");
   			edit.putString(PreferenceFields.SECURITY_NOTE, "");
   			edit.putString(PreferenceFields.DATETIME_SCHEDULED, "");
   			edit.putString(PreferenceFields.PRIORITY, "");
   			edit.putString(PreferenceFields.WO_STATUS, "");
   			edit.putString(PreferenceFields.FIELD_REMARKS, "");
   			edit.putString(PreferenceFields.PART_DISCOUNT, "");
   			edit.putString(PreferenceFields.LABOR_DISCOUNT, "");	
   			edit.putString(PreferenceFields.TAX_FLAG, "");	
   			
   			// clear the UDARRAY fields
   			for (int indx=0; indx<19;indx++) 
   			{
   				// Indexes 0 to 18 cover all nineteen UDARRAY keys returned by getUDArrayName.
   				edit.putString(Globals.getUDArrayName(indx), "");
   			}
   		
   			edit.putString(PreferenceFields.SERVICE_DESCRIPTION, "");
   			edit.putString(PreferenceFields.ESTIMATE_REMARKS, "");
   			edit.putString(PreferenceFields.BID_LINES, "");
   			edit.putString(PreferenceFields.HISTORY_LINES, "");
   			edit.putString(PreferenceFields.CUST_ID, "");
   			edit.putString(PreferenceFields.BALANCE, "");
   			edit.putString(PreferenceFields.PRICE_LEVEL, "");
   			edit.putString(PreferenceFields.PO_NUMBER, "");
   			edit.putString(PreferenceFields.CONTACT_STATUS, "");
   			edit.putString(PreferenceFields.INSTALL_DATE, "");
   			edit.putString(PreferenceFields.MANAGED_BY, "");
   			edit.putString(PreferenceFields.ASSOCIATED_FILES, "");
   			edit.putString(PreferenceFields.TIMEGRID_INDEX, "");
   			edit.putString(PreferenceFields.OFFICE_WORK_ORDER, "");
   			
   			// These keys get NULL_DATE rather than "", so isDate and sFormatYYYY still accept the
   			// reset value; an empty string matches none of their patterns.
   			edit.putString(PreferenceFields.DIAG_TIME, NULL_DATE);	
   			edit.putString(PreferenceFields.ARRIVE_TIME, NULL_DATE);
   			edit.putString(PreferenceFields.DISPATCH_TIME, NULL_DATE);
   			edit.putString(PreferenceFields.MAP_NUMBER, "");
   			edit.putString(PreferenceFields.SPECIAL_NEEDS, "");

   			edit.putString(PreferenceFields.TECH_ID, "");   			
   			edit.putString(PreferenceFields.JOB_NUMBER, "");
   			edit.putString(PreferenceFields.PHASE, "");
   			edit.putString(PreferenceFields.ACCTNUM, "");
   			
   			edit.putString(PreferenceFields.LAT, "");
   			edit.putString(PreferenceFields.LON, "");
   			edit.putString(PreferenceFields.INCOMPLETE_REASON, "");
   			edit.putString(PreferenceFields.ASSET_ID, "");
   			edit.putString(PreferenceFields.ASSET_LIST, "");
   			edit.putString(PreferenceFields.SCHEDULED_BY, "");
   			
   			edit.commit();
   		}
   		catch (Exception e)
   		{
   			Log.v("clear_preferences_currentWO", "Uh oh: ", e);
   		}
   		
   	}
   	   	
   	/**
   	 * A missing key returns "", so callers cannot tell an unset key from an empty one. Of the
   	 * other getters, the int and long ones return -1 and the boolean one returns false for a
   	 * missing key.
   	 */
   	public static String getPreferenceString(Context context, String prefId, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		return sp.getString(prefId, "");
   	}
   	
   	public static int getPreferenceInt(Context context, String prefId, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		return sp.getInt(prefId, -1);
   	}
   	
   	public static long getPreferenceLong(Context context, String prefId, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		return sp.getLong(prefId, -1);
   	}
   	
   	public static boolean getPreferenceBoolean(Context context, String prefId, String fileName)
   	{
   		SharedPreferences sp = context.getSharedPreferences(fileName, MODE_PRIVATE);
   		return sp.getBoolean(prefId, false);
   	}
   	
   	/**
   	 * Removes "*Field - " and, if "- " remains, keeps the text before it minus one more character,
   	 * trimmed. Example: "*Field - AB12 - Lawn" becomes "AB12 - Lawn"; "- " is at index 5, so
   	 * substring(0, 4) gives "AB12". Without "- " the original aID is returned with its prefix
   	 * still in place. "- " at index 0, or a null aID, ends in the catch and returns "".
   	 */
   	public static String cleanUpID(String aID)
   	{
   		String sTemp = aID;
   		
   		try
   		{
   			// Strip the field reference prefix and keep the ID before the dash.
   			sTemp = sTemp.replace("*Field - ", "");
   			if (sTemp.indexOf("- ") != -1)
   			{
   				aID = sTemp.substring(0, sTemp.indexOf("- ") - 1).toString().trim();
   			}
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   			aID = "";
   		}
   		
   		return aID;
   	}
   	
   	/**
   	 * Opens its own readable connection, runs a query that yields one row and one column, and
   	 * closes the connection. The result is 0 on any error, including a query with no rows, which
   	 * simpleQueryForLong reports by throwing. COUNT(*) always returns one row, so the count checks
   	 * in this class never reach that case.
   	 */
   	public static long getSingleValueLong(Context context, String sql)
   	{
   		DBHelper dbHelper = new DBHelper(context);
   		SQLiteDatabase db = dbHelper.getReadableDatabase();
   		
   		try
   		{
   			SQLiteStatement stmt = db.compileStatement(sql);
   			return stmt.simpleQueryForLong();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if (db != null && db.isOpen()) db.close();
   		}
   		
   		return 0;
   	}
   	
   	/**
   	 * Same query on the caller's open connection, which is left open. A query with no rows or any
   	 * failure returns 0.
   	 */
   	public static long getSingleValueLong(String sql, SQLiteDatabase aDb)
   	{
   		long lRetVal = 0;
   		
   		try
   		{
   			SQLiteStatement stmt = aDb.compileStatement(sql);
   			lRetVal = stmt.simpleQueryForLong();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   			lRetVal = 0;
   		}
   		
   		return lRetVal;
   	}
   	
   	/**
   	 * Reads through a shared database handle obtained from a static getDatabase call and closes
   	 * only its own cursor. It returns column 0 of the first row, "" when there are no rows or an
   	 * error occurs, and null when that column holds SQL NULL.
   	 */
   	public static String getSingleValueString(String sql)
   	{
   		Cursor cursor = null;
   		
   		try
   		{
   			cursor = HindSite.getDatabase().rawQuery(sql, null);
   			
   			if (cursor.moveToFirst())
   				return cursor.getString(0);
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   		finally
   		{
   			if (cursor != null && !cursor.isClosed())
   			{
   				cursor.close();
   			}
   		}
   		
   		return "";
   	}
   	
   	/**
   	 * On the caller's connection. simpleQueryForString throws when there is no row, and this
   	 * method turns that into "".
   	 */
   	public static String getSingleValueString(String sql, SQLiteDatabase aDb)
   	{
   		String sRetVal = "";
   		
   		try
   		{
   			SQLiteStatement stmt = aDb.compileStatement(sql);
   			sRetVal = stmt.simpleQueryForString();
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   			sRetVal = "";
   		}
   		
   		return sRetVal;
   	}
   	
   	/**
   	 * Stores the theme, finishes the activity and starts a new instance of the same class. The new
   	 * instance picks up the theme when it calls onActivityCreateSetTheme, and that call must come
   	 * before setContentView for setTheme to take effect.
   	 */
   	public static void changeToTheme(Activity activity, int theme) 
   	{
   		sTheme = theme;
   		activity.finish();

   		activity.startActivity(new Intent(activity, activity.getClass()));
   	}

   	/** Apply the selected theme to the Activity. */
   	public static void onActivityCreateSetTheme(Activity activity) 
   	{
   		// THEME_LIGHT and THEME_BIG make no setTheme call and keep the theme the activity already
   		// has. THEME_DEFAULT and any unknown value fall through to MyTheme.
   		switch (sTheme) 
   		{
   		case THEME_HSMIDNIGHT:
   			activity.setTheme(R.style.HSThemeDark);
   			break;
		case THEME_LIGHT:
			break;
		case THEME_BIG:
			break;
		default:
			activity.setTheme(R.style.MyTheme);
		}
   	}
   
   	public static String constructPhotoPath(Context context, String picName)
    // Photos are kept in internal storage, not on the SD card.
    {
   		try
   		{
   			// Returns the absolute path of picName under getFilesDir; the file does not have to
   			// exist. Null is returned only when building the path throws.
   			return new File(context.getFilesDir(), picName).getAbsolutePath();
   		}
   		catch (Exception e)
   		{
   		}
   		
   		return null;
    }
    
   	/**
   	 * Wraps a value as an SQL string literal and doubles each single quote inside it: O'Neil
   	 * becomes 'O''Neil'. A null value throws inside, is caught and returned as null, so string
   	 * concatenation then puts the bare word null into the SQL, which SQLite reads as NULL.
   	 */
   	public static String addQuotes(String aValue)
	{
		try
		{
			aValue = "'" + aValue.replace("'", "''") + "'";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return aValue;
	}
	
   	/**
   	 * Sets the status of the current work order with bound parameters, then copies the same status
   	 * into the WO_STATUS preference so screens that read preferences see the new value.
   	 */
   	public static void update_WO_Status(Context context, String aStatus)
	{
		SQLiteDatabase db = null;
		
		try
		{
			DBHelper dbHelper = new DBHelper(context);
		    db = dbHelper.getWritableDatabase();
		    
		    // An empty WORK_ORDER preference matches no row. The UPDATE then changes nothing, yet
		    // the preference still receives the new status.
		    String sData = getPreferenceString(context, Globals.PreferenceFields.WORK_ORDER, Globals.CURRENTWORKORDER);
		    
		    StringBuilder sSQL = new StringBuilder();
			db.beginTransaction();
			sSQL.setLength(0);
			sSQL.append("UPDATE WorkOrders SET status = ? ");
			sSQL.append("WHERE work_order = ?");
			SQLiteStatement stmt = db.compileStatement(sSQL.toString());
			
			stmt.bindString(1, aStatus);
			stmt.bindString(2, sData);
			
			stmt.execute();
			db.setTransactionSuccessful();
			
			setPreferenceString(context, Globals.PreferenceFields.WO_STATUS, aStatus, Globals.CURRENTWORKORDER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
			
    /**
     * Picks an inSampleSize for BitmapFactory from the outWidth and outHeight of a bounds-only
     * decode. Example: a 4000x3000 image with an 800x600 request has halves 2000 and 1500;
     * 2000>800 and 1500>600 give 2, then 1000>800 and 750>600 give 4, and 375 is not above 600, so
     * the result is 4 and the decoded bitmap is 1000x750. An image already within the request
     * gives 1.
     */
    public static int calculateSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
    {
    	// Raw height and width for image
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;

    	if (height > reqHeight || width > reqWidth) 
    	{
	    	// Half of the height and width
	    	final int heightRatio = height / 2;
	    	final int widthRatio = width / 2;
    	
	    	// Choose the largest power of 2 that keeps both halved dimensions
	    	// larger than the requested height and width.
	    	while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) 
	    	{
	    		inSampleSize *= 2;
	    	}
    	}

    	return inSampleSize;
    }
		
    /**
     * Returns the current local time in one of three Locale.US forms: yyyy-MM-dd h:mm:ss aa,
     * yyyy-MM-dd HH:mm:ss or yyyy-MM-dd. bMilitary matters only when bShowTime is true. Failures
     * return "".
     */
    public static String getCurrentDateTime(boolean bShowTime, boolean bMilitary)  // build sql datetime format
    {
    	// !!!  SimpleDateFormat needs to specify format so this doesn't build based on the user's phone / tablet settings.
    	
    	try
    	{
    		String date;
	    	if (bShowTime)
	    	{
	    		if (!bMilitary)
	    		{
	    			date = DATETIMESTAMP_FORMATTER.format(Calendar.getInstance().getTime());
	    		}
	    		else
	    		{
	    			// The 24-hour form shows 15:05:09 where the 12-hour form shows 3:05:09 PM.
	    			// addTrans and bTimeOutCrew ask for this form for the times they record.
	    			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
	    		}
	    	}
	    	else
	    		date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
	     	
	    	return date;
    	}
    	catch (Exception e)
    	{
    		Log.v("getCurrentDateTime()", "Something happened: ", e);
    	}
    	
    	return "";
    }
    
    /**
     * Works on a copy, so aDate is never changed. Only Calendar.DATE and Calendar.MINUTE are
     * applied; any other interval returns the unchanged copy. Negative increments move back in
     * time; for example, MINUTE with -90 gives 1.5 hours earlier. A null aDate throws, and the
     * catch returns that null.
     */
    public static Calendar dateAdd(Calendar aDate, int dateInterval, int increment)
    {
    	Calendar aNewDate = null;
    	
    	try
    	{
    		aNewDate = Calendar.getInstance();
    		aNewDate.setTime(aDate.getTime());
    		
    		if (dateInterval == Calendar.DATE)
    		{
    			aNewDate.add(Calendar.DATE, increment);
    		}
    		else if (dateInterval == Calendar.MINUTE)
    		{
    			aNewDate.add(Calendar.MINUTE, increment);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		aNewDate = aDate;
    	}
    	
    	return aNewDate;
    }
	     
    /**
     * Rewrites any text that isDate accepts into year-first form, with a 12-hour or 24-hour time
     * or with the date only. Text that is not a date, including "" and null, comes back unchanged.
     * The context argument is not used. isDate and parseDate try the same patterns in the same
     * order, so the value is parsed with the pattern that isDate accepted.
     */
    public static String sFormatYYYY(Context context, String dateIn, boolean bShowTime, boolean bMilitary )
    {
    	try
    	{
    		if (isDate(dateIn))
    		{
    			Date dTemp = parseDate(dateIn);

    			if (bShowTime)
    			{
    				if (bMilitary)
    				{
    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    					dateIn = sdf.format(dTemp);
    				}
    				else
    				{
    					dateIn = DATETIMESTAMP_FORMATTER.format(dTemp);
    				}
    			}
    			else
    			{
	    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    	    	dateIn = sdf.format(dTemp);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return dateIn;
    }
       
    /**
     * The date part follows the device's date-format setting and the time part follows its
     * 12/24-hour setting, so this output suits display, while the yyyy helpers produce fixed text
     * for storage. Only the time patterns are pinned to Locale.US. If formatting fails,
     * Date.toString is used instead.
     */
    public static String sFormatDate(Context context, Date dateIn, boolean bShowTime )
    {
    	String sRetVal;
    	
    	try  
        {  
        	DateFormat df = android.text.format.DateFormat.getDateFormat(context);
            if (bShowTime)
            {
            	SimpleDateFormat sdf;
            	
        		if (!android.text.format.DateFormat.is24HourFormat(context))
        		{
        			sdf = new SimpleDateFormat("h:mm a", Locale.US);
        		}
        		else
        		{
        			sdf = new SimpleDateFormat("HH:mm", Locale.US);
        		}
        		
        		sRetVal = df.format(dateIn ) + " " + sdf.format(dateIn);
            }
            else
            	sRetVal = df.format(dateIn );
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        	sRetVal = dateIn.toString();
        }
        
        return sRetVal;
    }
    
    public static String ifNullMakeEmpty(String aValue)
    {
    	if (aValue == null)
    	{
    		aValue = "";
    	}
    	
    	return aValue;
    }
    
    /**
     * Returns true whenever an active network exists, even one that is still connecting.
     * getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) 
    {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    /**
     * Appends a line with the date, Lat, Lon and accuracy, separated by tabs and ending in CRLF,
     * to GPSTest/GPS_Data.txt on external storage, but only while that storage is mounted. A null
     * location still opens and closes the writer, which creates an empty file if none exists.
     */
    public static void writeGPSData(Context context, Location mLocation)
    {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
      	{   
    		File root = Environment.getExternalStorageDirectory();            
	        File dataDir = new File (root,"GPSTest");
	        
	        if(!dataDir.exists()) 
	        {    
	        	// The result of mkdirs is not checked; if the directory cannot be created, the
	        	// FileWriter below throws an IOException that is printed.
	        	dataDir.mkdirs();      
	        }      
	        
	        File gpsFile = new File(dataDir,"GPS_Data.txt");
	        
	        FileWriter writer;
	        
			try
			{
				// The second argument true opens the file in append mode, so earlier readings are
				// kept and each call adds at most one line.
				writer = new FileWriter(gpsFile, true);
				
				if (mLocation != null)
	    	   	{
					try
					{
						String sTemp = "Date: " + DateUtils.formatDateTime(context, mLocation.getTime(),
									   DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE) + "\t";
						
						sTemp = sTemp + "Lat: " + mLocation.getLatitude() + "\t";
						sTemp = sTemp + "Lon: " + mLocation.getLongitude() + "\t";
						sTemp = sTemp + "acc: " + mLocation.getAccuracy() + "\r\n";
						
						writer.append(sTemp);
						writer.flush();
						
						Log.v("Globals.writeGPSData", "Saved Coordinates:\nLat: " + mLocation.getLatitude() + " Lon: " + mLocation.getLongitude());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						writer.close();
					}
	    	   	}
	    	   	else
	    	   	{
	    	   		writer.close();
	    	   	}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}	        
      }
    }
    
    /**
     * Formats a minute count as H:MM with no upper limit on hours. Example: 135 gives dTot 2.25,
     * iHours 2 and iMins 135 - 120 = 15, so the result is "2:15"; 90 gives "1:30" and 1500 gives
     * "25:00".
     */
    public static String MinutesToHours(long lMinutes)
  	{
    	double dTot;
 		int iHours;
 		int iMins;
 		
 		String sMins;
 		
 		String time;
    	
     	dTot = (double) lMinutes/ 60;
     	iHours = (int) dTot;
     	iMins = (int) (dTot*60) - (iHours*60);	

     	try
     	{
     		sMins = String.valueOf(iMins).trim();
     		
     		// A single-digit minute remainder gets a leading 0 so the minutes always show two
     		// digits.
     		if (sMins.length() == 1)
	     	{
	     		time = iHours + ":0" + iMins;
	     	}
	     	else
	     	{
	     		time = iHours + ":" + iMins;
	     	}
     	}
     	catch (Exception e)
     	{
     		e.printStackTrace();
     		time = ":00";
     	}
  		
 		return time;
  	}
    /**
     * Creates or updates the Buttons row for this work order and button name. A missing row is
     * inserted as enabled with the colour; an existing row gets the colour and its button_enabled
     * value set back to the text 'true'.
     */
    public static void changeButtonColor(Context context, String aWorkOrder, String aBtnName, String aColor)
    // Will change Color for a WO Button
    {
    	DBHelper dbHelper = new DBHelper(context);
 	    SQLiteDatabase db = dbHelper.getWritableDatabase();
 	    ContentValues cv = new ContentValues();
    
 	   try
       {
 		   	// getSingleValueLong opens a second connection for the count while db is open. A count
 		   	// of 0 leads to an insert; any other count leads to an update, which changes every
 		   	// matching row if there are duplicates.
 		   	if (Globals.getSingleValueLong(context, "SELECT COUNT(*) FROM Buttons WHERE work_order = " + Globals.addQuotes(aWorkOrder) + " AND button_name = " + Globals.addQuotes(aBtnName)) == 0)
 		   	// If button does not exist then add button.
 		   	{
 		   		cv.put("work_order", aWorkOrder);
 		   		cv.put("button_name", aBtnName);
 		   		cv.put("button_enabled", "true");
 		   		cv.put("button_color", aColor);
 		   		db.insert("Buttons", null, cv);
 		   	}
 		   	else
 			{
 		   		String whereWorkOrder = " work_order = " + Globals.addQuotes(aWorkOrder);
				String whereButton = " AND button_name = " + Globals.addQuotes(aBtnName);
					
				cv.put("button_enabled", "true");
				cv.put("button_color", aColor);
			   		
				db.update("Buttons", cv, whereWorkOrder + whereButton, null);
 			}
       }
       catch (Exception e)
       {
 	   		e.printStackTrace();
       }
 	   finally
 	   {
 		  db.close();
 	   }
 	 }
    
    /**
     * The same create-or-update logic for the enabled state, which is stored as the text 'true' or
     * 'false'. A newly inserted row gets an empty colour; an existing row keeps its colour and
     * only button_enabled changes.
     */
    public static void changeButtonEnable(Context aContext, String aWO, String aBtnName, String aEnable)
//Will enable or disable a WO button.
    {
    	DBHelper dbHelper = new DBHelper(aContext);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    
	   	try
	    {
	   		if (Globals.getSingleValueLong(aContext, "SELECT COUNT(*) FROM Buttons WHERE work_order = " + Globals.addQuotes(aWO) + " AND button_name = " + Globals.addQuotes(aBtnName)) == 0)
	   		// If button does not exist then add button.
	   		{
	   			cv.put("work_order", aWO);
	   			cv.put("button_name", aBtnName);
	   			cv.put("button_enabled", aEnable);
	   			cv.put("button_color", "");
	   			db.insert("Buttons", null, cv);   
	   		}
	   		else
			{
	   			StringBuilder sSQLWhere = new StringBuilder();
	    		sSQLWhere.setLength(0);
	    		sSQLWhere.append(" work_order = " + Globals.addQuotes(aWO));
	    		sSQLWhere.append(" AND button_name = " + Globals.addQuotes(aBtnName));
	    			
				cv.put("button_enabled", aEnable);
			   		
			   	db.update("Buttons", cv, sSQLWhere.toString(), null);   
			}	
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if (db != null && db.isOpen()) db.close();
	    }
 	}
    
    /**
     * Variant that works on the caller's open connection. The count uses that same connection, and
     * the connection is left open for the caller to close, as timeOutAll does. Each branch wraps
     * its single write in its own transaction.
     */
    public static void changeButtonEnable(Context aContext, String aWO, String aBtnName, String aEnable, SQLiteDatabase db)
    //Will enable or disable a WO button.
        {
    	   	ContentValues cv = new ContentValues();
    	    
    	   	try
    	    {
    	   		if (Globals.getSingleValueLong("SELECT COUNT(*) FROM Buttons WHERE work_order = " + Globals.addQuotes(aWO) + " AND button_name = " + Globals.addQuotes(aBtnName), db) == 0)
    	   		// If button does not exist then add button.
    	   		{
    	   			db.beginTransaction();
    	   			cv.put("work_order", aWO);
    	   			cv.put("button_name", aBtnName);
    	   			cv.put("button_enabled", aEnable);
    	   			cv.put("button_color", "");
    	   			db.insert("Buttons", null, cv);    			
    	   			db.setTransactionSuccessful();
					db.endTransaction();
    	   		}
    	   		else
    			{
    	   			db.beginTransaction();
    	   			StringBuilder sSQLWhere = new StringBuilder();
    	    		sSQLWhere.setLength(0);
    	    		sSQLWhere.append(" work_order = " + Globals.addQuotes(aWO));
    	    		sSQLWhere.append(" AND button_name = " + Globals.addQuotes(aBtnName));
    	    			
    				cv.put("button_enabled", aEnable);
    			   		
    			   	db.update("Buttons", cv, sSQLWhere.toString(), null);
    			   	db.setTransactionSuccessful();
					db.endTransaction();
    			}	
    	    }
    	    catch (Exception e)
    	    {
    	    	e.printStackTrace();
    	    }
 	 }
    
    /**
     * Formats only text that passes isNumeric; anything else, such as "123-4567" or null, is
     * returned unchanged. Seven digits: 1234567 becomes 123-4567. Ten digits: 1234567890 becomes
     * (123) 456-7890.
     */
    public static String formatPhone(String aPhone)
    {
    	String phone = aPhone;
    	
    	try
    	{
	    	if (isNumeric(aPhone)) 
	    	{
	    	   if (aPhone.length() == 7)
	    	   {
	    	      phone = aPhone.substring(0, 3) + "-" +
	    	              aPhone.substring(3);
	    	   }   
	    	   else if (aPhone.length() == 10)
	    	   { 
	    	      phone = "(" + aPhone.substring(0, 3) + ") " +
	    	              aPhone.substring(3, 6) + "-" +
	    	              aPhone.substring(6);
	    	   }   
	    	   else if (aPhone.length() == 11 && aPhone.startsWith("1"))
	    	   { 
	    	      aPhone = aPhone.substring(1); 
	    	      
	    	   	  phone = "(" + aPhone.substring(0, 3) + ") " +
	    	              aPhone.substring(3, 6) + "-" +
	    	              aPhone.substring(6);
	    	   }  
	    	   else 
	    	   {
	    		   // Lengths that match none of the rules above: under 4 characters unchanged, 4
	    		   // to 6 split after three (12345 becomes 123-45), and 8 or more split after
	    		   // three and six (123456789 becomes 123-456-789).
	    		   if (aPhone.length() < 4)
	    		   {
	    			  phone = aPhone;  
	    		   }	  
	    		   else if (aPhone.length() < 7)
		    	   {
		    	      phone = aPhone.substring(0, 3) + "-"
		    	              + aPhone.substring(3); 
		    	   }
	    		   else
	    		   {
	    			   phone = aPhone.substring(0, 3) + "-" + aPhone.substring(3, 6) + "-" + aPhone.substring(6); 
	    		   }
	    	   }	
	    	}	
    	}
    	catch (Exception e)
    	{
    	}
    	
    	
    	return phone;
    }
    
    // set default download date values
	public static void setDownloadDateDefaults()
	{
		Log.v("setDownloadDateDefaults", "Setting Defaults!!!");
		
		// set all download date fields to the default value
		gsDownloadDate = NULL_DATE;
		gsDownloadDays = "";
		gsBillingIncrement = "";
		gsTaxFlag = "";
		gsDefaultTax = "";
		gsCompanyName = "";
		gsCompanyAddress1 = "";
		gsCompanyAddress2 = "";
		gsCompanyCity = "";
		gsCompanyState = "";
		gsCompanyZip = "";
		gsCompanyPhone = "";
		gsShowDollars = "";
		gsTaxEstimates = "";

		for (int lCount = 0; lCount < 19; lCount++) 
		{
			gsUD[lCount] = "";
		}
		
		gsProfitMax = "";
		
		for (int lCount = 0; lCount < 3; lCount++) 
		{
			gsPhones[lCount] = "";
		}
		
		gsAllowWO = "";
		gsAllowOver = "";
		gsTotalOnly = "";
		gsShopTime = "";
		gsLunch = "";
		gsWorkCats = "";
		gsTravel = "";
		gsSurchargeName = "";
		gsRemarksReq = "";
		gsIncRemarksReq = "";
		gsSigRequired = "";
		gsTransmit = "";
		gsTransmitIO = "";
		gsMileageOpt = "";
		gsForceAssessment = "";
		gsPartDesc = "";
		gsRouteFlag = "";
		gsOneTimeIn = "";
		gsOneSchedule = "";
		gsSendHistory = "";
		gsMgrPDA = "";
		gsMileageAssess = "";
		gsDriveTimeBill = "";
		gsSurchargeTax = "";
		gsPostScript = "";
		gsCountry = "";
		gsPause = "";
		gsProfitMax = "";
	}
	
	 // retrieves the current download data values.
	public static void getDownloadData(Context context)
	{		
		try
		{
			// check if download date file exists
			if (!fileExists(context, "download_date.txt"))
			{
				setDownloadDateDefaults();
			}	
			else
			{
				File file = getFileDirectory(context, "download_date.txt");
				BufferedReader instream = new BufferedReader(new FileReader(file));
				String sAllData = instream.readLine();
				instream.close();
				// The -1 limit keeps trailing empty fields. Without it, a line whose last columns
				// are blank would split into fewer than 63 parts and be rejected.
				String[] sArray = sAllData.split("\\t", -1);

				// Column layout: 0 date, 1 days, 2 billing increment, 3 tax parts joined by ~, 4
				// to 10 company name, address, city, state, zip and phone, 11 and 12 flags, 13 to
				// 31 user-defined values, 32 ProfitMax, 33 to 35 phones, 37 to 62 flags and
				// settings. Column 36 is never read.
				if (sArray.length == 63) 
				{
					// Column 0 is rewritten as yyyy-MM-dd when it is a recognizable date;
					// otherwise it is kept as is.
					gsDownloadDate = sFormatYYYY(context, sArray[0], false, false);
					gsDownloadDays = sArray[1];
					
					// A non-numeric day count, including an empty one, becomes "0".
					if (isNumeric(gsDownloadDays) == false)
					{
						gsDownloadDays = "0";
					}
					
					gsBillingIncrement = sArray[2];
					// Column 3 must contain at least one ~: tax flag, default tax and an optional
					// third value. Without a ~, sTax has one element, reading sTax[1] throws, and
					// the catch applies the defaults.
					String[] sTax = sArray[3].split("~",-1);
					gsTaxFlag = sTax[0];
					gsDefaultTax = sTax[1];
					if (sTax.length == 3) gsUSLawnsLMR = sTax[2];
					gsCompanyName = sArray[4];
					gsCompanyAddress1 = sArray[5];
					gsCompanyAddress2 = sArray[6];
					gsCompanyCity = sArray[7];
					gsCompanyState = sArray[8];
					gsCompanyZip = sArray[9];
					gsCompanyPhone = sArray[10];
					gsShowDollars = sArray[11];
					
					// For this flag and the others like it, anything but Y, including "", is
					// stored as N.
					if (!gsShowDollars.equals("Y")) gsShowDollars = "N";
					
					gsTaxEstimates = sArray[12];
					
					if (!gsTaxEstimates.equals("Y")) gsTaxEstimates = "N";
					int lCount;
					
					for (lCount = 0; lCount < 19; lCount++) 
					{
						gsUD[lCount] = sArray[lCount + 13];
					}
					
					gsProfitMax = sArray[32];
					
					for (lCount = 0; lCount < 3; lCount++) 
					{
						gsPhones[lCount] = sArray[lCount + 33];
					}
					
					// User Allow/deny work orders flag
					gsAllowWO = sArray[37];
					
					if (!gsAllowWO.equals("Y")) gsAllowWO = "N";
					
					// User Allow Overbilling flag
					gsAllowOver = sArray[38];
					
					if (!gsAllowOver.equals("Y")) gsAllowOver = "N";
					
					// Billing Increment is total flag
					gsTotalOnly = sArray[39];
					
					if (!gsTotalOnly.equals("Y")) gsTotalOnly = "N";
					
					// Internal Shop Time Work Order flag
					gsShopTime = sArray[40];
					
					if (!gsShopTime.equals("Y")) gsShopTime = "N";
					
					// Lunch Work Order flag
					gsLunch = sArray[41];
					
					if (!gsLunch.equals("Y")) gsLunch = "N";
					
					// Work Categories flag
					gsWorkCats = sArray[42];
					
					if (!gsWorkCats.equals("Y")) gsWorkCats = "N";
					
					// Travel Work Order flag
					gsTravel = sArray[43];
					
					if (!gsTravel.equals("Y")) gsTravel = "N";
					
					// SurchargeName
					gsSurchargeName = sArray[44];
					
					// An empty surcharge name gets the fixed label Fuel Surcharge.
					if (gsSurchargeName.equals("")) gsSurchargeName = "Fuel Surcharge";
					
					// Remarks required before transmit of work of order flag
					String[] sTemp = sArray[45].split("~",-1);
					// Column 45 must hold two ~-separated parts. A missing ~ throws when sTemp[1]
					// is read, and the defaults are applied.
					gsRemarksReq = sTemp[0];
					
					// These flags default the other way: anything but N, including "", becomes Y.
					if (!gsRemarksReq.equals("N")) gsRemarksReq = "Y";
					
					// Remarks required for incomplete flag
					gsIncRemarksReq = sTemp[1];
					
					if (!gsIncRemarksReq.equals("N")) gsIncRemarksReq = "Y";
					
					// Signature Required flag
					gsSigRequired = sArray[46];
					
					if (!gsSigRequired.equals("N")) gsSigRequired = "Y";
					
					// TransmitOutAfterSave
					String[] sTransmit = sArray[47].split("~",-1);
					// Column 47 must also hold two ~-separated parts, transmit first and
					// transmit-IO second; each is coerced to Y or N.
					gsTransmit = sTransmit[0];
					
					if (!gsTransmit.equals("Y")) gsTransmit = "N";
					
					gsTransmitIO = sTransmit[1];
					
					if (!gsTransmitIO.equals("Y")) gsTransmitIO = "N";
					
					// Have mileage.txt flag
					gsMileageOpt = sArray[48];
					
					if (!gsMileageOpt.equals("N")) gsMileageOpt = "Y";
					
					// PDA Forces Assessment for visit flag
					gsForceAssessment = sArray[49];
					
					if (!gsForceAssessment.equals("N")) gsForceAssessment = "Y";
					
					// PartDesc is Manufacturer + Part
					gsPartDesc = sArray[50];
					
					if (!gsPartDesc.equals("Y")) gsPartDesc = "N";

					// Use Real Time Routes
					gsRouteFlag = sArray[51];
					
					if (!gsRouteFlag.equals("Y")) gsRouteFlag = "N";
					
					// Allow Techs to Time In/Out Only One Time flag
					gsOneTimeIn = sArray[52];
					
					if (!gsOneTimeIn.equals("N")) gsOneTimeIn = "Y";
					
					// Send Schedule for One WO Only
					gsOneSchedule = sArray[53];
					
					if (!gsOneSchedule.equals("N")) gsOneSchedule = "Y";
					
					// Send History Text flag
					gsSendHistory = sArray[54];
					
					if (!gsSendHistory.equals("N")) gsSendHistory = "Y";
					
					// Manager can use PDA flag
					gsMgrPDA = sArray[55];
					
					if (!gsMgrPDA.equals("Y")) gsMgrPDA = "N";
					
					// Accumulated Drive Time Condition
					gsMileageAssess = sArray[56].trim();
					
					// Bill Drive Time flag
					gsDriveTimeBill = sArray[57];
					
					if (!gsDriveTimeBill.equals("Y")) gsDriveTimeBill = "N";
					
					// Surcharge Taxed flag
					gsSurchargeTax = sArray[58];
					
					// Post Script
					gsPostScript = sArray[59].replace("~", "\n");
					
					// Country
					gsCountry = sArray[60];
					
					// Pause
					gsPause = sArray[61];
					if (!gsPause.equals("N")) gsPause = "Y";
					
					// Send Crew Times
					gsSendCrewTimes = sArray[62];
				
					// ProfitMax Y forces single-tech mode and turns work categories off. Because
					// this check runs after column 42 has been parsed, it overrides that column.
					if (!gsProfitMax.equals("Y")) gsProfitMax = "N"; 
					else 
					{
						gsWorkCats = "N";
						gbSingle = true;
					}	
					
					// A second pass over the whole file, first line included. Every line whose
					// first tab field is "!" sets gsSyncPrompt, so the last such line decides the
					// value.
					BufferedReader instream1 = new BufferedReader(new FileReader(file));
					
					while (true) 
					{
						sAllData = instream1.readLine();
						
						if (sAllData == null) 
						{
							break;
						}
						
						sArray = sAllData.split("\t",-1);
						
						
						if (sArray[0].equals("!"))
						{
							gsSyncPrompt = sArray[1];
						}
					}
					instream1.close();
				}
				else 
				{
					Log.v("get_download_data", "Download data has " + sArray.length + " fields. This is incorrect. This is probably a version issue.");
					setDownloadDateDefaults();
				}
			}
		}
		catch (Exception e)
		{
			// Most fields assigned before the failure are reset here. gsUSLawnsLMR,
			// gsSendCrewTimes and gbSingle keep whatever was already set.
			setDownloadDateDefaults();
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps 0 to 18 to the UDARRAY keys. Any other index returns "".
	 */
	public static String getUDArrayName(int udNumber)
	{
		String name = "";
		
		switch (udNumber)
		{
			case 0:
				name = PreferenceFields.UDARRAY_0; break; 
			case 1:
				name = PreferenceFields.UDARRAY_1; break;
			case 2:
				name = PreferenceFields.UDARRAY_2; break;
			case 3:
				name = PreferenceFields.UDARRAY_3; break;
			case 4:
				name = PreferenceFields.UDARRAY_4; break;
			case 5:
				name = PreferenceFields.UDARRAY_5; break;
			case 6:
				name = PreferenceFields.UDARRAY_6; break;
			case 7:
				name = PreferenceFields.UDARRAY_7; break;
			case 8:
				name = PreferenceFields.UDARRAY_8; break;
			case 9:
				name = PreferenceFields.UDARRAY_9; break;
			case 10:
				name = PreferenceFields.UDARRAY_10; break;
			case 11:
				name = PreferenceFields.UDARRAY_11; break;
			case 12:
				name = PreferenceFields.UDARRAY_12; break;
			case 13:
				name = PreferenceFields.UDARRAY_13; break;
			case 14:
				name = PreferenceFields.UDARRAY_14; break;
			case 15:
				name = PreferenceFields.UDARRAY_15; break;
			case 16:
				name = PreferenceFields.UDARRAY_16; break;
			case 17:
				name = PreferenceFields.UDARRAY_17; break;
			case 18:
				name = PreferenceFields.UDARRAY_18; break;
		}
		
		return name;
	}
	
	/**
	 * The Date constructor takes years since 1900 and a 0-based month, hence the offsets.
	 * Out-of-range values roll over, so month 13 becomes the first month of the following year,
	 * and day 0 becomes the last day of the month before.
	 */
	public static Date parseDate(int aYear, int sMonth, int sDay)
	{
		Date dRetVal = null;
		
		try
		{
			dRetVal = new Date(aYear-1900, sMonth-1, sDay);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return dRetVal;
	}
    
    /**
     * Tries each pattern in order with strict parsing and returns the first success, or null when
     * none match. A first number above 12 fails the month-first patterns and falls through to the
     * day-first ones; a value valid both ways is always read month first. isDate holds the same
     * list, and the two lists must be kept identical.
     */
    public static Date parseDate(String aDate)
    // Returns the date parsed with the first matching format, or null.
    {
    	try
    	{
		    final String[] DATE_FORMATS = 
		    	{
		    		"yyyy/MM/dd h:mm:ss aa",
		    		"yyyy/MM/dd HH:mm:ss",
		    		"yyyy/MM/dd h:mm aa",
		    		"yyyy/MM/dd HH:mm",
		    		"yyyy/MM/dd",
		    		"yyyy-MM-dd h:mm:ss aa",
		    		"yyyy-MM-dd HH:mm:ss",
		    		"yyyy-MM-dd h:mm aa",
		    		"yyyy-MM-dd HH:mm",
		    		"yyyy-MM-dd",
		    		"MM/dd/yyyy h:mm:ss aa",
		    		"MM/dd/yyyy HH:mm:ss",
		    		"MM/dd/yyyy h:mm aa",
		    		"MM/dd/yyyy HH:mm",
		    		"MM/dd/yyyy",
		    		"MM-dd-yyyy h:mm:ss aa",
		    		"MM-dd-yyyy HH:mm:ss",
		    		"MM-dd-yyyy h:mm aa",
		    		"MM-dd-yyyy HH:mm",
		    		"MM-dd-yyyy",
		    		"dd/MM/yyyy h:mm:ss aa",
		    		"dd/MM/yyyy HH:mm:ss",
		    		"dd/MM/yyyy h:mm aa",
		    		"dd/MM/yyyy HH:mm",
		    		"dd/MM/yyyy",
		    		"dd-MM-yyyy h:mm:ss aa",
		    		"dd-MM-yyyy HH:mm:ss",
		    		"dd-MM-yyyy h:mm aa",
		    		"dd-MM-yyyy HH:mm",
		    		"dd-MM-yyyy",
		    	};
		    		    	
		    Date dRetVal = null;
		    // SimpleDateFormat.parse stops at the end of its pattern and ignores any text after
		    // it. Each time pattern is listed ahead of its date-only form, so a value that has a
		    // time keeps it.
		    for (String format : DATE_FORMATS) 
		    {
		    	try 
	    		{
		    		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		    		sdf.setLenient(false);
		    		dRetVal = sdf.parse(aDate);
		    		break;
	    		} 
	    		catch (ParseException e) 
	    		{
	    		}
	        }

		    return dRetVal;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Uses the same patterns in the same order as parseDate, so sFormatYYYY parses exactly what
     * this accepted. Null input throws outside the ParseException catch, reaches the outer catch,
     * and returns false.
     */
    public static boolean isDate(String aDate)
    // Returns true if the text parses with one of the known date formats.
    {
    	try
    	{
		    final String[] DATE_FORMATS = 
		    	{
		    		"yyyy/MM/dd h:mm:ss aa",
		    		"yyyy/MM/dd HH:mm:ss",
		    		"yyyy/MM/dd h:mm aa",
		    		"yyyy/MM/dd HH:mm",
		    		"yyyy/MM/dd",
		    		"yyyy-MM-dd h:mm:ss aa",
		    		"yyyy-MM-dd HH:mm:ss",
		    		"yyyy-MM-dd h:mm aa",
		    		"yyyy-MM-dd HH:mm",
		    		"yyyy-MM-dd",
		    		"MM/dd/yyyy h:mm:ss aa",
		    		"MM/dd/yyyy HH:mm:ss",
		    		"MM/dd/yyyy h:mm aa",
		    		"MM/dd/yyyy HH:mm",
		    		"MM/dd/yyyy",
		    		"MM-dd-yyyy h:mm:ss aa",
		    		"MM-dd-yyyy HH:mm:ss",
		    		"MM-dd-yyyy h:mm aa",
		    		"MM-dd-yyyy HH:mm",
		    		"MM-dd-yyyy",
		    		"dd/MM/yyyy h:mm:ss aa",
		    		"dd/MM/yyyy HH:mm:ss",
		    		"dd/MM/yyyy h:mm aa",
		    		"dd/MM/yyyy HH:mm",
		    		"dd/MM/yyyy",
		    		"dd-MM-yyyy h:mm:ss aa",
		    		"dd-MM-yyyy HH:mm:ss",
		    		"dd-MM-yyyy h:mm aa",
		    		"dd-MM-yyyy HH:mm",
		    		"dd-MM-yyyy",
		    	};
		    		    	
		    Date dRetVal = null;
		    for (String format : DATE_FORMATS) 
		    {
		    	try 
	    		{
		    		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US); //SimpleDateFormat needs to specify format so this doesn't build based on the user's phone / tablet settings.
		    		sdf.setLenient(false); // strict parsing, impossible dates are rejected
		    		dRetVal = sdf.parse(aDate);
		    		break;
	    		} 
	    		catch (ParseException e) 
	    		{
	    		}
	        }

	        if (dRetVal == null) 
	        {
		    	return false;
	        }
	        
    		return true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return false;
    }
    
    /**
     * Returns a new zero-filled array of sizeOne. With preserve, the first min(old, new) values
     * are copied: [1,2,3] resized to 5 gives [1,2,3,0,0], and resized to 2 gives [1,2]. A negative
     * size throws out of this method, while the String version clamps it to 0.
     */
    public static int[] resizeArray(int[] oldArray, int sizeOne, boolean preserve)
    {
    	int[] newArray = new int[sizeOne];

    	if (preserve) 
    	{
	    	try
	    	{
			    // Moves the contents of the old array into the new.
		    	int columns;
		    	
		    	// columns is the shorter of the two lengths, so the copy stays inside both arrays.
		    	if (oldArray.length < newArray.length) 
		    	{
		    		columns = oldArray.length;  
		    	}
		    	else 
		    	{
		    		columns = newArray.length;  
		    	}
		    	
		    	for (int x = 0; x < columns; x++) 
		    	{
		    		newArray[x] = oldArray[x];  
		    	}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		newArray = oldArray;
	    	}
    	}   
    	
    	return newArray;
	}
    
    /**
     * New slots are null. A negative sizeOne is clamped to an empty array. A null oldArray with
     * preserve ends in the catch, which returns that null.
     */
    public static String[] resizeArray(String[] oldArray, int sizeOne, boolean preserve)
    {
    	String[] newArray = new String[sizeOne < 0 ? 0 : sizeOne];

    	if (preserve) 
    	{
	    	try
	    	{
			    // Moves the contents of the old array into the new.
		    	int columns;
		    	
		    	if (oldArray.length < newArray.length) 
		    	{
		    		columns = oldArray.length;  
		    	}
		    	else 
		    	{
		    		columns = newArray.length;  
		    	}
		    	
		    	for (int x = 0; x < columns; x++) 
		    	{
		    		newArray[x] = oldArray[x];  
		    	}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		newArray = oldArray;
	    	}
    	}   
    	
    	return newArray;
	}
    
    /**
     * Copies the overlapping top-left block. Row widths come from row 0 of each array. An old
     * array with no rows, like the initial gsSurvey, gives the new array with nothing copied. A
     * sizeOne of 0 ends in the catch, which returns oldArray itself.
     */
    public static String[][] resizeArray(String[][] oldArray, int sizeOne, int sizeTwo, boolean preserve)
    {
    	// Example: a 2x3 grid resized to 4x2 with preserve copies columns 0 and 1 of rows 0 and 1;
    	// rows 2 and 3 and every other cell stay null.
    	String[][] newArray = new String[sizeOne][sizeTwo];

    	if (preserve) 
    	{
	    	try
	    	{
			    // Moves the contents of the old array into the new.
		    	int rows;
		    	int columns;
		    	
		    	rows = oldArray.length;
		    	if (rows == 0) return newArray;
		    	columns = oldArray[0].length;
		    	if (oldArray.length < newArray.length) 
		    	{
		    		rows = oldArray.length;  
		    	}
		    	else 
		    	{
		    		rows = newArray.length;  
		    	}
		    	if (oldArray[0].length < newArray[0].length) 
		    	{
		    		columns = oldArray[0].length;  
		    	}
		    	else 
		    	{
		    		columns = newArray[0].length;  
		    	}
		    	for (int x = 0; x < rows; x++) 
		    	{
		    		for (int y = 0; y < columns; y++) 
		    		{
		    			newArray[x][y] = oldArray[x][y];  
		    		}
		    	}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		newArray = oldArray;
	    	}
    	}   
    	
    	return newArray;
	}
   	     
    /**
     * Trims the value and uppercases it. It is taxable when it starts with T, Y, X or A, or is
     * exactly 1 or -1. So "true", " yes ", "x", "All" and "-1" give true, while "0", "N", "01", ""
     * and null give false.
     */
    public static boolean valTaxBoolean(String a_value)
    {
 	   boolean result = false;
 	   
 	   try
 	   {
	 	   if (!isNullOrEmpty(a_value))
	 	   {
	 		   String s = a_value.trim().toUpperCase();
	 		   
	 		   if (     s.startsWith("T")
	 				 || s.equals("1")
	 		     	 || s.startsWith("Y")
	 		     	 || s.startsWith("X") // X marks taxable
	 		     	 || s.startsWith("A") // A marks taxable
	 		     	 || s.equals("-1")  // -1 is a checked box
	 		     	)
	 		      {
	 		         result = true;
	      	   }
     	   }
 	   }
 	   catch (Exception e)
 	   {
 		   e.printStackTrace();
 	   }
 	   
       return result;
    }
    
    /**
     * Copies the listener's latest latitude and longitude as text. When locMan is null, the
     * earlier values stay, which can be empty strings or an old fix.
     */
    public static void getGPSCoordinates()
    {
    	if (locMan != null)
    	{
    		gGPSLat = String.valueOf(locListener.latitude);
    		gGPSLon = String.valueOf(locListener.longitude);
        }
    }
   
    /**
     * Inserts one crewtime row on the caller's connection and leaves that connection open. The
     * time in is stored in 24-hour, year-first form, and pause_flag is always N.
     */
    public static void addCrewTime(Context context, String aWO, String aCrew, String aCat, String aTime, String aAdmin, String aHelper, String aTech, SQLiteDatabase aDb)
	{
		try
        {
		    StringBuilder sSQL = new StringBuilder();
		    
		    aDb.beginTransaction();
	   		sSQL.setLength(0);
	   		
	   		sSQL.append(" INSERT INTO CrewTime(wo_id, crew_id, category, timein, admin_type, helper_flag, pause_flag, tech_id) VALUES(");
	   		sSQL.append(Globals.addQuotes(aWO) + ", ");
	   		sSQL.append(Globals.addQuotes(aCrew) + ", ");
	   		sSQL.append(Globals.addQuotes(aCat) + ", ");
	   		sSQL.append(Globals.addQuotes(sFormatYYYY(context, aTime, true, true)) + ", ");
	   		sSQL.append(Globals.addQuotes(aAdmin) + ", ");
	   		sSQL.append(Globals.addQuotes(aHelper) + ", 'N', ");
	   		sSQL.append(Globals.addQuotes(aTech) + ");");
	   		aDb.setTransactionSuccessful();
			aDb.endTransaction();
			Log.v("addCrewTime" , sSQL.toString());
	   		aDb.execSQL(sSQL.toString());	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
    
    /**
     * The same insert on a connection of its own. The finally ends any transaction still open
     * before closing; when execSQL throws, setTransactionSuccessful is never reached, so the
     * insert is rolled back.
     */
    public static void addCrewTime(Context context, String aWO, String aCrew, String aCat, String aTime, String aAdmin, String aHelper, String aTech)
   	{
    	SQLiteDatabase db = null;
    	
   		try
        {
   		    StringBuilder sSQL = new StringBuilder();
   		    DBHelper dbHelper = new DBHelper(context);
   		    db = dbHelper.getWritableDatabase();
   		    
   		    db.beginTransaction();
   	   		sSQL.setLength(0);
   	   		
   	   		sSQL.append(" INSERT INTO CrewTime(wo_id, crew_id, category, timein, admin_type, helper_flag, pause_flag, tech_id) VALUES(");
   	   		sSQL.append(Globals.addQuotes(aWO) + ", ");
   	   		sSQL.append(Globals.addQuotes(aCrew) + ", ");
   	   		sSQL.append(Globals.addQuotes(aCat) + ", ");
   	   		sSQL.append(Globals.addQuotes(sFormatYYYY(context, aTime, true, true)) + ", ");
   	   		sSQL.append(Globals.addQuotes(aAdmin) + ", ");
   	   		
   	   		// The pause flag is fixed at N; the one-time-in check in addTrans counts crewtime rows
   	   		// whose pause_flag is not P, so every row added here counts.
   	   		sSQL.append(Globals.addQuotes(aHelper) + ", 'N', ");
   		    
   	   		sSQL.append(Globals.addQuotes(aTech) + ");");
   	   		db.execSQL(sSQL.toString());
   	   		db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
   		finally
   		{
   			if (db != null && db.isOpen())
   			{
   				if (db.inTransaction())
   				{
   					db.endTransaction();
   				}
   				db.close();
   			}
   		}
   	}
    
    /**
     * Returns true when any crewtime row on admin work order 0 has this admin type, limited to one
     * crew when sCrew is given. Query failures return false.
     */
    public static boolean bAdminTimeIn(Context context, String sCrew, String sType)
    {
    	boolean bRetVal = false;
    	
    	try
    	{
    		StringBuilder sSQL = new StringBuilder();
    		sSQL.append(" SELECT COUNT(*) FROM CrewTime ");
    		sSQL.append(" WHERE wo_id = 0 ");
    		sSQL.append(" AND admin_type = " + Globals.addQuotes(sType));
    		
    		if (!isNullOrEmpty(sCrew))
    		{
    			sSQL.append(" AND crew_id = " + Globals.addQuotes(sCrew));
    		}
    		
    		if (getSingleValueLong(context, sSQL.toString()) > 0)
    		{
    			bRetVal = true;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return bRetVal;
    }
    
    /**
     * The same check for the current work order from preferences. An empty sCrew counts rows for
     * any crew.
     */
    public static boolean bWOTimeIn(Context context, String sCrew)
    {
    	boolean bRetVal = false;
    	
    	try
    	{
    		StringBuilder sSQL = new StringBuilder();
    		sSQL.append(" SELECT COUNT(*) FROM CrewTime ");
    		sSQL.append(" WHERE wo_id = " + Globals.addQuotes(getPreferenceString(context, PreferenceFields.WORK_ORDER, CURRENTWORKORDER)));
    		
    		if (!isNullOrEmpty(sCrew))
    		{
    			sSQL.append(" AND crew_id = " + Globals.addQuotes(sCrew) + ";");
    		}
    		
    		if (getSingleValueLong(context, sSQL.toString()) > 0)
    		{
    			bRetVal = true;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return bRetVal;
    }
    
    /**
     * Times one crew out of the current work order by sending an S/O record through addTrans, with
     * field 4 carrying any answer. It returns false if the crew is not timed in. When the status
     * screen is opened for the last crew, it returns true and writes nothing itself. Other paths
     * return abShowComplete, except the status-check path with other crews still in, which returns
     * false after writing the time-out.
     */
    public static boolean bTimeOutCrew(Context context, String aCrew, boolean abShowComplete)
    {
    	try
    	{
    		String sWorkOrder = getPreferenceString(context, PreferenceFields.WORK_ORDER, CURRENTWORKORDER);
    		String sServiceID = getPreferenceString(context, PreferenceFields.SERVICE_ID, CURRENTWORKORDER);
    		String sDateTimeScheduled = getPreferenceString(context, PreferenceFields.DATETIME_SCHEDULED, CURRENTWORKORDER);
    		String sDepthAnswer = getPreferenceString(context, PreferenceFields.DEPTH_ANSWER, CURRENTWORKORDER);
    		
    		// Crew is not timed in on this work order.
    		if (getSingleValueLong(context, "SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";") == 0)
    		{
    			return false;
    		}
    		
    		// Services with schedule type C skip this branch and continue to the depth handling
    		// below; work order 0 skips it as well.
    		if (abShowComplete && !sWorkOrder.equals("0") && !Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";").equals("C"))
    		{
    			// Last crew on the work order: let the user set the work order status.
    			if (getSingleValueLong(context, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1)
    			{
    				Intent i = new Intent(context, WorkOrderStatus.class);
    				context.startActivity(i);
    				return true;
    			}
    			
    			addTrans(context, "S", sWorkOrder, aCrew, "O", "", getCurrentDateTime(true, true), "", sFormatYYYY(context, sDateTimeScheduled, true, true), "", "", "", "", false, false);
    			return false;
    		}
    		
    		// Pending depth entries come before DEPTH_ANSWER. The first entry for this crew
    		// decides the answer and is then removed, so it is used once; the loop stops right
    		// after the removal.
    		if (glistDepthList != null && !glistDepthList.isEmpty())
    		{
    			boolean bFound = false;
    			for (List<String> depth : glistDepthList)
    			{
    				if (!depth.get(0).equals(aCrew))
    				{
    					continue;
    				}
    				
    				// For a three-element entry, element 2 is sent as the answer only when exactly
    				// one crewtime row on the work order has the category in element 1. Otherwise
    				// a blank answer is sent.
    				if (depth.size() == 3 && getSingleValueLong(context, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + "AND category = " + depth.get(1) + ";") == 1)
    				{
    					addTrans(context, "S", sWorkOrder, aCrew, "O", depth.get(2), getCurrentDateTime(true, true), "", sFormatYYYY(context, sDateTimeScheduled, true, true), "", "", "", "", false, false);
    				}
    				else
    				{
    					addTrans(context, "S", sWorkOrder, aCrew, "O", "", getCurrentDateTime(true, true), "", sFormatYYYY(context, sDateTimeScheduled, true, true), "", "", "", "", false, false);
    				}
    				
    				glistDepthList.remove(depth);
    				bFound = true;
    				break;
    			}
    			
    			// A matched entry ends the call here, so DEPTH_ANSWER is neither sent nor cleared
    			// for this time-out.
    			if (bFound) return abShowComplete;
    		}
    		
    		// Last crew out records the depth answer.
    		if (getSingleValueLong(context, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1 && isNumeric(sDepthAnswer))
    		{
    			addTrans(context, "S", sWorkOrder, aCrew, "O", sDepthAnswer, getCurrentDateTime(true, true), "", sFormatYYYY(context, sDateTimeScheduled, true, true), "", "", "", "", false, false);
    			// Cleared after it is sent, so a later time-out on this work order sends a blank
    			// answer unless a new value is stored.
    			setPreferenceString(context, PreferenceFields.DEPTH_ANSWER, "", CURRENTWORKORDER);
    		}
    		else
    		{
    			addTrans(context, "S", sWorkOrder, aCrew, "O", "", getCurrentDateTime(true, true), "", sFormatYYYY(context, sDateTimeScheduled, true, true), "", "", "", "", false, false);
    		}
    		
    		return abShowComplete;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return false;
    }
    
    /**
     * Returns true when no completion survey is pending: the service has no positive numeric
     * survey id, or a T trans row already exists for this work order and survey. A non-empty
     * aPMSurvey always returns false, as does any exception.
     */
    public static boolean checkCompleteSurvey(Context context, String aPMSurvey)
    {
    	boolean bRetVal = true;
    	
    	try
    	{
    		String sWorkOrder = getPreferenceString(context, PreferenceFields.WORK_ORDER, CURRENTWORKORDER);
    		String sServiceID = getPreferenceString(context, PreferenceFields.SERVICE_ID, CURRENTWORKORDER);
    		
    		if (isNullOrEmpty(aPMSurvey))
    		{
    			// A service that is not found returns "", which fails isNumeric and counts as
    			// having no survey.
    			String sSurvey = Globals.getSingleValueString("SELECT copmlete_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
    			
    			// No completion survey for this service.
    			if (!isNumeric(sSurvey) || Integer.parseInt(sSurvey) <= 0)
    			{
    				return bRetVal;
    			}
    			
    			// Completion survey already answered.
    			if (getSingleValueLong(context, "SELECT COUNT(*) FROM Trans WHERE TransType = 'T' AND field1 = " + Globals.addQuotes(sWorkOrder) + " AND field2 = " + sSurvey) != 0)
    			{
    				return bRetVal;
    			}
    		}
    		
    		bRetVal = false;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		bRetVal = false;
    	}
    	
    	return bRetVal;
    }

    /**
     * Records one transaction of type asType. "S" is a time status: asField3 "I" or "O" times crew
     * asField2 in or out and adds a times row. "R", "O" and "B" update the remarks, PO number and
     * service of the current work order. "T" deletes the 'T' rows with the same field1 to field3
     * before the new one is added, so a repeated answer replaces the earlier one. "@" inserts a
     * Materials_Survey row. Every type is appended to transbackup.txt and Completebackup.txt, and
     * all types except "Z" and "@" also get a trans row. Returns false on the one-time-in block, on
     * an admin time in that RemarksEntry finishes, or on an exception.
     */
    private static boolean addTrans(Context context, String asType, String asField1, String asField2, String asField3, String asField4, String asField5,
            						String asField6, String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause)
	{
    	boolean bRetVal = false;
      
		try
		{
			StringBuilder sSQL = new StringBuilder();
			// The crewtime row and the admin_type come from these preference values, while the
			// times, Materials_Survey and trans rows use asField1. Callers therefore pass the
			// current work order as asField1, as bTimeOutCrew does.
			String sWorkOrder = getPreferenceString(context, PreferenceFields.WORK_ORDER,CURRENTWORKORDER);
			String sServiceID = getPreferenceString(context, PreferenceFields.SERVICE_ID,CURRENTWORKORDER);
			
			DBHelper dbHelper = new DBHelper(context);
			
			sSQL.setLength(0);
			
			if (asType.equals("S"))
			{
				// Call Get GPS Data
				getGPSCoordinates();
				
				if (asField3.equals("I"))
				{
					// With gsOneTimeIn set to Y, a crew that already has a crewtime row not
					// flagged P on any work order is refused and nothing is written. abForceOut
					// bypasses this check.
					if (!abForceOut && Globals.gsOneTimeIn.equals("Y"))
					{
						sSQL.setLength(0);
						sSQL.append("SELECT COUNT(*) FROM CrewTime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
						if (getSingleValueLong(context, sSQL.toString()) > 0)
						{
							//Already Been timed in, dont allow another. 
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
						      
							bRetVal=false;
						    return false;
						}
					}	
					
					// Admin time on work order 0 with the remarks option on: all eleven fields go
					// to RemarksEntry in one HashMap, keyed by their parameter names and wrapped
					// in an ArrayList extra, and nothing is written here.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut) 
					{
						Intent i = new Intent();
						i.setClass(context, RemarksEntry.class);
						i.putExtra("Title", "Admin Time Reason");
						i.putExtra("Text", Globals.getPreferenceString(context, Globals.PreferenceFields.FIELD_REMARKS, Globals.CURRENTWORKORDER));
						i.putExtra("From", "Times");
						i.putExtra("Type", "Remarks");
						HashMap<String, String> crewMemberInfo = new HashMap<String, String>();
						ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
						crewMemberInfo.put("asType", asType);
						crewMemberInfo.put("asField1", asField1);
						crewMemberInfo.put("asField2", asField2);
						crewMemberInfo.put("asField3", asField3);
						crewMemberInfo.put("asField4", asField4);
						crewMemberInfo.put("asField5", asField5);
						crewMemberInfo.put("asField6", asField6);
						crewMemberInfo.put("asField7", asField7);
						crewMemberInfo.put("asField8", asField8);
						crewMemberInfo.put("asField9", asField9);
						crewMemberInfo.put("asField10", asField10);
						crewMemberInfo.put("asField11", asField11);
						crewData.add(crewMemberInfo);
						i.putExtra("crewData", crewData);
						context.startActivity(i);    
	    		
						// RemarksEntry writes the time in with the reason typed there
						return false;
					}
					
					// bFromPause skips the helper-flag lookup and the crewtime insert. The times
					// and trans rows below are still written for I.
					if (!bFromPause){
						if (Globals.gbSingle)
						{
							asField9 = "P";
						}
						else
						{
							SQLiteDatabase db = dbHelper.getReadableDatabase();
						    sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
							
							Cursor cursor = db.rawQuery(sSQL.toString(), null);
							
							// Only the first crew_rates row is read. A rate or helper_rate that is
							// not a number makes parseDouble throw, which ends the whole call with
							// false.
							if (cursor.moveToFirst()){  
								if (cursor.getCount()==0)
								{
									asField9 = "P";
								}
								else
								if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate"))))
								{
									asField9 = "P";
								}
								else
								{
									cursor.close();
									db.close();
									
								    db = dbHelper.getReadableDatabase();
									sSQL.setLength(0);
									sSQL.append("SELECT * FROM times ");
									sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
									sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
									sSQL.append(" AND status_id = 'I';");
										
									cursor = db.rawQuery(sSQL.toString(), null);
									
									if (cursor.moveToFirst() == false)
									{
										asField9 = "P";
									}
									else
									{
										if (cursor.getCount() > 0)
										{
											if (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P") || cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H"))
											{
												asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
											}
										}	
									}
								}
							}
							else
							{
								asField9 = "P";
							}
							cursor.close();
							db.close();
							db = null;
						}
						
			    		bRetVal = true;
			    		
						// Category comes from asField6 and the time in from asField5. The current
						// service id goes into admin_type and gOwner into tech_id.
						addCrewTime(context, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9, gOwner);
					}	
				}
				else if (asField3.equals("O") && !bFromPause)
				{ 
					SQLiteDatabase db = dbHelper.getWritableDatabase();
			    	db.beginTransaction();
			   	 	
			    	// Time-out removes the crew's crewtime row. For admin work order 0 only the
			    	// row for the current service's admin_type goes, so other admin types stay
			    	// timed in. The branch is chosen by asField1, while rows are matched on the
			    	// preference work order.
			    	if (asField1.equals("0"))
			    	{	
			    		sSQL.setLength(0);
			    		sSQL.append("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder));
			    		sSQL.append(" AND crew_id = " + Globals.addQuotes(asField2));
			    		sSQL.append(" AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
			    		db.execSQL(sSQL.toString());
			    		db.setTransactionSuccessful();
						db.endTransaction();
					}	
					else
					{  
			    		db.delete("crewtime", "wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2), null);
			    		db.setTransactionSuccessful();
						db.endTransaction();
			    	}
			    	
			    	db.close();
			    	db = null;
				}
				
			    bRetVal = true;
			    if (asField3.equals("I") || asField3.equals("O"))  // insert into times if tech is timing in or out.
				{
			    	SQLiteDatabase db = dbHelper.getWritableDatabase();
			    	db.beginTransaction();
				    sSQL.setLength(0);
				    
				    // Both dates are stored in 24-hour, year-first form through sFormatYYYY.
				    // asField9 goes into helper_flag, previous_history is always N, and lat and
				    // lon come from the fix fetched above.
				    sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
				    sSQL.append(Globals.addQuotes(asField1) + ", ");
				    sSQL.append(Globals.addQuotes(sFormatYYYY(context, asField7, true, true)) + ", ");
				    sSQL.append(Globals.addQuotes(asField2) + ", ");
				    sSQL.append(Globals.addQuotes(asField3) + ", ");
				    sSQL.append(Globals.addQuotes(sFormatYYYY(context, asField5, true, true)) + ", ");
				    sSQL.append(Globals.addQuotes(asField6) + ", ");
				    sSQL.append(Globals.addQuotes(asField9) + ", 'N', ");
				    sSQL.append(Globals.addQuotes(gGPSLat) + ", ");
				    sSQL.append(Globals.addQuotes(gGPSLon) + ");");

				    db.execSQL(sSQL.toString());
				    db.setTransactionSuccessful();
				    db.endTransaction();
				   
				    db.close(); // Shut down database !
			    	db = null;
				}
			}
		    else if (asType.equals("R"))
		    {
		    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	db.beginTransaction();
		    	sSQL.setLength(0);
		    	// R stores asField6 as the field remarks of the current work order.
		    	sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
		    	sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		    	
		    	db.execSQL(sSQL.toString());
		    	db.setTransactionSuccessful();
			    db.endTransaction();
		    	
		    	db.close(); // Shut down database !
		    	db = null;
		    }
			else if (asType.equals("O"))
			{
			   SQLiteDatabase db = dbHelper.getWritableDatabase();
			   db.beginTransaction();
			   sSQL.setLength(0);
			   // O stores asField4 as the PO number of the current work order.
			   sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
			   sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		    	
			   db.execSQL(sSQL.toString());
			   db.setTransactionSuccessful();
			   db.endTransaction();
		    	
			   db.close(); // Shut down database !
			   db = null;
			}
		    else if (asType.equals("B"))
		    {
		    	String sDesc;
		    	// An unknown service id returns "", so the work order is given an empty
		    	// description. The table and both preferences are then set to the same pair.
		    	sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));
		    	
		    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	db.beginTransaction();
		    	sSQL.setLength(0);
		    	sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
		    	sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
		    	sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		    	
		    	db.execSQL(sSQL.toString());
		    	db.setTransactionSuccessful();
			    db.endTransaction();
		    	
		    	db.close(); // Shut down database !
		    	db = null;
			    	
		    	setPreferenceString(context, PreferenceFields.SERVICE_ID, asField4,Globals.CURRENTWORKORDER);
		    	setPreferenceString(context, PreferenceFields.SERVICE_DESCRIPTION, sDesc,Globals.CURRENTWORKORDER);
		    }
		    else if (asType.equals("T"))
		    {   
		    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	db.beginTransaction();
		    	sSQL.setLength(0);
		    	// Only the older rows are deleted here; the new T row is added by the shared trans
		    	// insert further down.
		    	sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
		    	sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
		    	sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
		    	sSQL.append(" AND field3 = " + Globals.addQuotes(asField3) + ";");
		    	
		    	db.execSQL(sSQL.toString());
		    	db.setTransactionSuccessful();
			    db.endTransaction();
		    	
		    	db.close(); // Shut down database !
		    	db = null;
		    }
			else if (asType.equals("@"))
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				// Fields 1 to 10 map in order onto the Materials_Survey columns; field 11 reaches
				// only the backup files, because @ gets no trans row.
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

				db.close(); // Shut down database !
				db = null;
			}
		
		    // After cleaning, no field holds a tab, CR or LF, which keeps each backup record on
		    // one tab-separated line. Fields 9 and 11 are overwritten in place.
		    String sField1 = sConvertBadChars(asField1);
		    String sField2 = sConvertBadChars(asField2);
		    String sField3 = sConvertBadChars(asField3);
		    String sField4 = sConvertBadChars(asField4);
		    String sField5 = sConvertBadChars(asField5);
		    String sField6 = sConvertBadChars(asField6);
		    String sField7 = sConvertBadChars(asField7);
		    String sField8 = sConvertBadChars(asField8);
		    asField9 = sConvertBadChars(asField9);
		    String sField10 = sConvertBadChars(asField10);
		    asField11 = sConvertBadChars(asField11);

			// Tab separated backup line
			sSQL.setLength(0);
			// The first column is the trans row count plus one, read before the insert below. With
			// 41 rows the line starts with 42, and Z and @ records get a number even though they
			// are not inserted.
			sSQL.append((getSingleValueLong(context, "SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(sField1 + "\t");
			sSQL.append(sField2 + "\t");
			sSQL.append(sField3 + "\t");
			sSQL.append(sField4 + "\t");
			sSQL.append(sField5 + "\t");
			sSQL.append(sField6 + "\t");
			sSQL.append(sField7 + "\t");
			sSQL.append(sField8 + "\t");
			sSQL.append(asField9 + "\t");
			sSQL.append(sField10 + "\t");
			sSQL.append(asField11 + "\r\n");
			
			// Both files receive the same line in append mode.
			saveDataToFile(context, "transbackup.txt",sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			saveDataToFile(context, "Completebackup.txt",sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

		    if (!asType.equals("Z") && !asType.equals("@"))
		    {
		    	SQLiteDatabase db = dbHelper.getWritableDatabase();
			    db.beginTransaction();
		    	sSQL.setLength(0);    
			    sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
			    sSQL.append(Globals.addQuotes(asType) + ", ");
			    sSQL.append(Globals.addQuotes(sField1) + ", ");
			    sSQL.append(Globals.addQuotes(sField2) + ", ");
			    sSQL.append(Globals.addQuotes(sField3) + ", ");
			    sSQL.append(Globals.addQuotes(sField4) + ", ");
			    sSQL.append(Globals.addQuotes(sField5) + ", ");
			    sSQL.append(Globals.addQuotes(sField6) + ", ");
			    sSQL.append(Globals.addQuotes(sField7) + ", ");
			    sSQL.append(Globals.addQuotes(sField8) + ", ");
			    sSQL.append(Globals.addQuotes(asField9) + ", ");
			    sSQL.append(Globals.addQuotes(sField10) + ", ");
			    sSQL.append(Globals.addQuotes(asField11) + "); ");
		    	
		    	// The finally ends the transaction and closes the connection even when the insert
		    	// fails. The exception still reaches the outer catch, so the method returns false.
		    	try {
		    		db.execSQL(sSQL.toString());
		    		db.setTransactionSuccessful();
		    	} finally {
		    		db.endTransaction();
		    		db.close(); // Shut down database !
		    	}
		    	db = null;
				
		    	// Extra GPS transaction for time in and time out
		    	if (!Globals.isNullOrEmpty(gGPSLat) && !Globals.isNullOrEmpty(gGPSLon))
		    	{
		    		if (sField3.equals("I") || sField3.equals("O"))
		    		{
				    	db = dbHelper.getWritableDatabase();
					    db.beginTransaction();
				    	
				    	sSQL.setLength(0);
					    sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
					    sSQL.append(Globals.addQuotes("^") + ", ");
					    sSQL.append(Globals.addQuotes(sField1) + ", ");
					    sSQL.append(Globals.addQuotes(sField2) + ", ");
					    sSQL.append(Globals.addQuotes(sField3) + ", ");
					    sSQL.append(Globals.addQuotes(gGPSLat) + ", ");
					    sSQL.append(Globals.addQuotes(sField5) + ", ");
					    sSQL.append(Globals.addQuotes(sField6) + ", ");
					    sSQL.append(Globals.addQuotes(sField7) + ", ");
					    sSQL.append(Globals.addQuotes(sField8) + ", ");
					    sSQL.append(Globals.addQuotes(gGPSLon) + ", ");
					    sSQL.append(Globals.addQuotes(sField10) + ", ");
					    sSQL.append(Globals.addQuotes(asField11) + "); ");
				    	
				    	try {
				    		db.execSQL(sSQL.toString());
				    		db.setTransactionSuccessful();
				    	} finally {
				    		db.endTransaction();
				    		db.close(); // Shut down database !
				    	}
				    	db = null;

				    	sSQL.setLength(0);
						// This count is read after the ^ insert, so it already includes the new
						// row and no 1 is added. Continuing the example, the main line starts with
						// 42 and this one with 43.
						sSQL.append(getSingleValueLong(context, "SELECT COUNT(*) FROM trans") + "\t");
						sSQL.append("^\t");
						sSQL.append(sField1 + "\t");
						sSQL.append(sField2 + "\t");
						sSQL.append(sField3 + "\t");
						sSQL.append(gGPSLat + "\t");
						sSQL.append(sField5 + "\t");
						sSQL.append(sField6 + "\t");
						sSQL.append(sField7 + "\t");
						sSQL.append(sField8 + "\t");
						sSQL.append(gGPSLon + "\t");
						sSQL.append(sField10 + "\t");
						sSQL.append(asField11 + "\r\n");
						
						// Toast.makeText needs a thread with a Looper, so this path needs a caller
						// on such a thread, usually the main thread.
						Toast.makeText(context, "Saved GPS: " + gGPSLat + "\n" + gGPSLon, Toast.LENGTH_SHORT).show();

						saveDataToFile(context, "transbackup.txt", sSQL.toString(), true);
						
						Log.v("saveDataToFile", "transbackup.txt");
						
						saveDataToFile(context, "Completebackup.txt", sSQL.toString(), true);
						
						Log.v("saveDataToFile", "Completebackup.txt");
		    		}
		    	}
		    }

		    bRetVal = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
	   		bRetVal = false;
		}
	
		return bRetVal;
	}	
}
