/*
 * Client for a SOAP web service built on ksoap2. Each public call builds one request holding a
 * security-ticket byte array plus its own parameters, sends it synchronously and turns the reply
 * into a boolean, a string, a string array or a file written on the device. Every request goes to
 * the shared field m_url. openWebConnection and openWebConnectionNew rewrite that field while
 * probing candidate servers with isServerOnline, so they decide where all later calls land. File
 * transfers first check with isInside that local paths stay under their base directory. Two
 * AsyncTask inner classes move connection setup and the dispatch-flag SQL off the calling thread,
 * and most methods swallow exceptions and return a default such as false, "" or null.
 */
package com.telvodor.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * No method is synchronized, and the inner tasks read and rewrite m_url on a background thread, so
 * a call made meanwhile goes to whichever endpoint is current at that moment.
 */
public class DatabaseWebService {
	/**
	 * Sent, encoded as UTF-8 bytes, as the a_securityTicket parameter of every call; MarshalBase64
	 * turns that byte array into base64 text in the envelope.
	 */
	public final static String ANDROID_ENCRYPTION_KEY 	= "YOUR_SECURITY_TICKET";
	private final static String ANDROID_KEY             = "YOUR_ANDROID_KEY";
	/**
	 * Service path paired with each fallback server (Server, Server2, Server3) in
	 * openWebConnection.
	 */
	public final static String REMOTING_SERVICE_ID	 	= "WebDataAccess2005.asmx";
    /**
     * Used as the request element namespace and, joined with a method name, as the SOAP action,
     * e.g. NAMESPACE + EXECUTESQLX.
     */
    private final String NAMESPACE 						= "http://tempuri.org/";
    private final String APPSHELLIMPORTX				= "AppShellImportx";
    private final String COPYFILEFROMPDAX				= "CopyFileFromPDAx";
    private final String COPYFILETOPDABYTESX			= "CopyFileToPDABytesx";
    private final String COPYFILETOPDAX					= "CopyFileToPDAx";
    private final String EXECUTESQLX					= "ExecuteSQLx";
    private final String GETDATASETX					= "GetDataSetx";
    private final String GETFILEX						= "GetFilex";
    private final String GETFILEMODIFYDATEX				= "GetFileModifyDatex";
    private final String GETSINGLEVALUESTRINGX			= "GetSingleValueStringx";
    private final String IS_SERVER_ONLINEX				= "IsServerOnlinex";
    private final String SENDFILEX						= "SendFilex";
    /**
     * Milliseconds given to HttpTransportSE, i.e. 100 seconds; isServerOnline passes its own 20000
     * (20 seconds) so probing an unreachable server gives up sooner.
     */
    private final int TIMEOUT 							= 100000;
    /**
     * Used for preference reads and writes, including from the background tasks.
     */
    private final Context context;
    private final String m_portNumber;
    private String m_serviceID;
    private String m_serverAddress;
    /**
     * Endpoint read by every call; built here by the constructor and rebuilt by openWebConnection
     * and openWebConnectionNew.
     */
    private String m_url;
    
    public DatabaseWebService(Context aContext, String a_serverAddress, String a_portNumber, String a_serviceID){
        context         	= aContext;
        m_serverAddress 	= a_serverAddress;
        m_portNumber    	= a_portNumber;
        m_serviceID     	= a_serviceID;
        // Joins scheme, server, port and service path; the port can never change afterwards
        // because m_portNumber is final, so every later endpoint shares it.
        m_url           	= "http://" + m_serverAddress + ":" + m_portNumber + "/" + m_serviceID;
        new IsServerOnline();
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD    AppShell_Import() AS BOOLEAN
    // ***************************************************************************
    public boolean appShell(){
        // Stays false unless the reply text parses as true; Boolean.parseBoolean accepts only
        // "true" ignoring case, so any other text, a null reply (NullPointerException in the
        // catch) or a transport error all give false.
        boolean b = false;
        try{
            SoapObject request = new SoapObject(NAMESPACE, APPSHELLIMPORTX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket");
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_owner");//Owner
            pinfo.setValue(Globals.gOwner);
            request.addProperty(pinfo);
            // Registering MarshalBase64 on the envelope lets the byte[] ticket be written as
            // base64 text.
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            // dotNet makes ksoap2 write parameters in the namespace-qualified form that an ASMX
            // service expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + APPSHELLIMPORTX, soapEnvelope);
            SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
            b = Boolean.parseBoolean(soapResult.toString());
            Log.e("AppShell", String.valueOf(b));
            }
        catch(Exception e){
            e.printStackTrace();
        }
        return b;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD    COPY_FILE_FROM_PDA() AS BOOLEAN
    // ***************************************************************************
    public boolean copyFileFromPDAx(Context context, String aFileName){
        // Reads a text file from the app's private files directory and uploads it; false when the
        // name escapes that directory, the file is missing, or the server does not answer true.
        boolean b = false;
        try{
            SoapObject request = new SoapObject(NAMESPACE, COPYFILEFROMPDAX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
	        BufferedReader reader;
	        String sFileContents = "";
	        String sLine;
	        File dir = context.getFilesDir();
			// aFileName may hold subfolders or "..", which is why the canonical check below is
			// needed before opening it.
			String sPath = dir.getAbsolutePath() + "/" + aFileName;
            File file = new File(sPath);
            try {
                // Treated like a missing file, so the catch below returns false before any request
                // is sent; e.g. "../shared_prefs/x.xml" resolves outside the files directory and
                // is rejected.
                if(!isInside(dir, file)){
                    throw new FileNotFoundException(sPath);
                }
                reader = new BufferedReader(new FileReader(file));
                try {
                    // readLine drops line terminators, so each line is re-terminated with "\n":
                    // "a\r\nb" is sent as "a\nb\n", every line including the last ends with \n,
                    // and an empty file sends "".
                    while((sLine = reader.readLine()) != null){
                        if(sLine != null){
                            sFileContents += sLine + "\n";
                        }
                    }
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                } finally {
                    if(reader != null){
                        reader.close();
                    }
                }
            } catch (FileNotFoundException e){
				// Only FileNotFoundException aborts here; other read errors are logged by the
				// inner catch and whatever text was read so far is still uploaded.
				e.printStackTrace();
				return b;
			} 
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket");
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_FileData");
            // File content goes out as a plain string, not as base64 bytes.
            pinfo.setValue(sFileContents);
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_fileName");
            pinfo.setValue(aFileName);
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_owner");//Owner
            pinfo.setValue(Globals.gOwner);
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + COPYFILEFROMPDAX, soapEnvelope);
            SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
            b = Boolean.parseBoolean(soapResult.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
        return b;
    }
 // ***************************************************************************
 // Downloads a file from the server and writes it to sDeviceFilePath; returns true unless an error occurs
 // ***************************************************************************
    public boolean copyFileToPDABytesx(String sFileName, String sOfficeFilePath, String sDeviceFilePath){
	    // An empty reply, or a file name that resolves outside sDeviceFilePath, writes nothing yet
	    // still reaches return true; only exceptions (transport, cast, bad base64, I/O) give
	    // false.
	    try {
	        SoapObject request = new SoapObject(NAMESPACE, COPYFILETOPDABYTESX); //important! put "x".
	        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
	        PropertyInfo pinfo = new PropertyInfo();
	        pinfo.setName("a_securityTicket");
	        pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
	        request.addProperty(pinfo);
	        pinfo = new PropertyInfo();
	        pinfo.setName("sFileName");
	        pinfo.setValue(sFileName);
	        request.addProperty(pinfo);
	        pinfo = new PropertyInfo();
	        // sOfficeFilePath is sent as aPathToFile; the device path sDeviceFilePath never leaves
	        // the device.
	        pinfo.setName("aPathToFile");
	        pinfo.setValue(sOfficeFilePath);
	        request.addProperty(pinfo);
	        MarshalBase64 marshal = new MarshalBase64();
	        marshal.register(soapEnvelope);
	        soapEnvelope.dotNet = true;
	        soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + COPYFILETOPDABYTESX, soapEnvelope);
	        SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
	        // The reply text is treated as base64 and decoded with Base64.DEFAULT below; malformed
	        // text throws and the method returns false.
	        String sResult = soapResult.toString();
	        if(!Globals.isNullOrEmpty(sResult)){
                File filePath = new File(sDeviceFilePath);
                File file = new File(sDeviceFilePath, sFileName);
                // mkdirs creates missing folders; exists() is checked instead of its result
                // because mkdirs also returns false when the folder already existed.
                filePath.mkdirs();
	            // Rejects names such as "../x" that would land outside sDeviceFilePath; an empty
	            // name resolves to the folder itself and is rejected too.
	            if(filePath.exists() && isInside(filePath, file)){
		            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		            try {
		                // Overwrites any existing file of that name; the finally closes the stream
		                // even when writing throws.
		                out.write(Base64.decode(sResult, Base64.DEFAULT));
		            } finally {
		                out.close();
		            }
	            }
	        }
	    } catch(Exception e){
	        e.printStackTrace();
            Log.v("DatabaseWebService.copyFileToPDAx", sFileName);
            return false;
        }
	    return true;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD    COPY_FILE_TO_PDA() AS BOOLEAN
    // ***************************************************************************
	public boolean copyFileToPDAx(Context context, String aFile){
		// aFile is both the value sent to the server and the local name under getFilesDir where
		// the decoded reply is stored.
		boolean success = false;
		SoapObject request = new SoapObject(NAMESPACE, COPYFILETOPDAX); //important! put "x".
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
		try {
			// debug keeps requestDump and responseDump filled so the catch can print the exchanged
			// XML on failure.
			androidHttpTransport.debug = true;
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket");
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_FileData"); //important! use a_FileData instead of aFile
            pinfo.setValue(aFile);
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_owner");//Owner
            pinfo.setValue(Globals.gOwner);
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + COPYFILETOPDAX, soapEnvelope);
        // Set as soon as the call returns, so a reply that is null or not a primitive still counts
        // as success.
        success = true;
        SoapPrimitive soapResult;
			try {
			// A complex (SoapObject) reply throws ClassCastException here and returns true without
			// writing any file.
			soapResult = (SoapPrimitive)soapEnvelope.getResponse();
		} catch (ClassCastException e){
			return success;
		}
		// A null or empty reply also writes nothing and ends with true.
		if(soapResult != null){
			String sResult = soapResult.toString();
			if(!Globals.isNullOrEmpty(sResult)){
				File file = new File(context.getFilesDir(), aFile);
				if(!isInside(context.getFilesDir(), file)){
					// Thrown into the outer catch so a name escaping the files directory yields
					// false and prints the dumps.
					throw new IOException(aFile);
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					out.write(Base64.decode(sResult, Base64.DEFAULT));
				} finally {
					out.close();
				}
			}
		}
            success = true;
        } catch(Exception e){
			e.printStackTrace();
			System.out.println(androidHttpTransport.requestDump);
			System.out.println(androidHttpTransport.responseDump);
			Log.v("DatabaseWebService.copyFileToPDAx", aFile);
			success = false;
        }
		return success;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD EXECUTE_SQL(sSQL$) AS BOOLEAN
    // ***************************************************************************
    public boolean executeSQL(String aSQL){
        // True only when the server replies with text parsing as true; a false reply, a null or
        // complex reply and any transport error all return false, with no way for the caller to
        // tell them apart.
        boolean success = false;
        try{
            SoapObject request = new SoapObject(NAMESPACE, EXECUTESQLX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket"); //important! a_securityTicket may not be the same as a_SecurityTicket
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            pinfo.setName("a_sql");
            // The statement text is sent verbatim as a_sql.
            pinfo.setValue(aSQL);
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + EXECUTESQLX, soapEnvelope);
            SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
            success = Boolean.parseBoolean(soapResult.toString());
            }
        catch(Exception e){
            e.printStackTrace();
        }
        return success;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD GET_DATASET(sSQL$) AS STRING[]
    // ***************************************************************************
    public String[] getDataSetx(String aSQL){
        // Null covers no reply, a reply with zero properties and any error, so callers must check
        // before indexing.
        String[] sValues = null;
        SoapObject request;
        try {
            request = new SoapObject(NAMESPACE, GETDATASETX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket");
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            pinfo = new PropertyInfo();
            // Spelled a_Sql here but a_sql in executeSQL and getSingleValueStringx; each name must
            // match its own service method.
            pinfo.setName("a_Sql");
            pinfo.setValue(aSQL);
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + GETDATASETX, soapEnvelope);
            // A primitive reply fails this cast, lands in the catch and the method returns null.
            SoapObject soapResult = (SoapObject) soapEnvelope.getResponse();
            if((soapResult != null) && (soapResult.getPropertyCount() != 0)){
                // The last child property is not copied: a reply with 4 properties gives a
                // 3-element array of properties 0 to 2, and a reply with 1 property gives an empty
                // array.
                sValues = new String[soapResult.getPropertyCount() - 1];
                for(int i = 0; i < soapResult.getPropertyCount() - 1; i++){
                    sValues[i] = soapResult.getPropertyAsString(i);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return sValues;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD GET_FILE_MODIFY_DATE() AS STRING
    // ***************************************************************************
    public String getFileModifyDatex(String aFilePath){
	    // Returns the server's text unchanged, or "" on an empty reply or any error; no date
	    // parsing happens here.
	    String s = "";
	    try {
	        SoapObject request = new SoapObject(NAMESPACE, GETFILEMODIFYDATEX); //important! put "x".
	        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
	        PropertyInfo pinfo = new PropertyInfo();
	        pinfo.setName("a_securityTicket");
	        pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
	        request.addProperty(pinfo);
	        pinfo = new PropertyInfo();
	        pinfo.setName("aFilePath");
	        pinfo.setValue(aFilePath);
	        request.addProperty(pinfo);
	        MarshalBase64 marshal = new MarshalBase64();
	        marshal.register(soapEnvelope);
	        soapEnvelope.dotNet = true;
	        soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + GETFILEMODIFYDATEX, soapEnvelope);
	        SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
	        s = soapResult.toString();
	        if(Globals.isNullOrEmpty(s)) s = "";
	    } catch(Exception e){
	        e.printStackTrace();
	    }
	    return s;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD GET_FILE() AS STRING
    // ***************************************************************************
    public String getFilex(String aFilePath){
	    // Same flow as getFileModifyDatex, but the path travels as aFullPathToFile and the whole
	    // reply string is returned without base64 decoding.
	    String s = "";
	    try {
	        SoapObject request = new SoapObject(NAMESPACE, GETFILEX); //important! put "x".
	        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
	        PropertyInfo pinfo = new PropertyInfo();
	        pinfo.setName("a_securityTicket");
	        pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
	        request.addProperty(pinfo);
	        pinfo = new PropertyInfo();
	        pinfo.setName("aFullPathToFile");
	        pinfo.setValue(aFilePath);
	        request.addProperty(pinfo);
	        MarshalBase64 marshal = new MarshalBase64();
	        marshal.register(soapEnvelope);
	        soapEnvelope.dotNet = true;
	        soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + GETFILEX, soapEnvelope);
	        SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
	        s = soapResult.toString();
	        if(Globals.isNullOrEmpty(s)) s = "";
	    } catch(Exception e){
	        e.printStackTrace();
	    }
	    return s;
    }
    /**
     * Sends aSQL and returns the single primitive reply as text; unlike the other getters it
     * checks the reply type first, so a complex reply gives "" rather than an exception.
     */
    public String getSingleValueStringx(String aSQL){
	    String s = "";
	    try {
	        SoapObject request = new SoapObject(NAMESPACE, GETSINGLEVALUESTRINGX); //important! put "x".
	        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
	        PropertyInfo pinfo = new PropertyInfo();
	        pinfo.setName("a_securityTicket");
	        pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
	        request.addProperty(pinfo);
	        pinfo = new PropertyInfo();
	        pinfo.setName("a_sql");
	        pinfo.setValue(aSQL);
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
	        marshal.register(soapEnvelope);
	        soapEnvelope.dotNet = true;
	        soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + GETSINGLEVALUESTRINGX, soapEnvelope);
				Object response = soapEnvelope.getResponse();
				if(response instanceof SoapPrimitive){
		        SoapPrimitive soapResult = (SoapPrimitive)response;
					s = soapResult.toString();
				} else {
					s = "";
				}
			if(Globals.isNullOrEmpty(s)) s = "";
	    } catch(Exception e){
	        e.printStackTrace();
	        s = "";
	    }
	    return s;
    }
    /**
     * Returns whichever endpoint the last constructor or connection attempt set, which after a
     * failed search is the last candidate probed.
     */
    public String getURL(){
        return m_url;
    }
    // ***************************************************************************
    // Convenience method for Web Service METHOD    IS_SERVER_ONLINE() AS BOOLEAN
    // ***************************************************************************
    public boolean isServerOnline(){
        // Probes m_url with only the ticket; true needs a reply parsing as true within 20 seconds.
        // openWebConnectionNew relies on this reading m_url, which it sets just before the call.
        boolean b = false;
        try{
            SoapObject request = new SoapObject(NAMESPACE, IS_SERVER_ONLINEX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, 20000);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("a_securityTicket");
            pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
            request.addProperty(pinfo);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(soapEnvelope);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            androidHttpTransport.call(NAMESPACE + IS_SERVER_ONLINEX, soapEnvelope);
            SoapPrimitive soapResult = (SoapPrimitive)soapEnvelope.getResponse();
            b = Boolean.parseBoolean(soapResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
    /**
     * Picks a working endpoint: first the pair saved under LastServer and LastServiceID, then
     * Server, Server2 and Server3 with REMOTING_SERVICE_ID, stopping at the first one whose probe
     * answers true.
     */
    public boolean openWebConnection(){
        try {
            boolean bConnected = false;
            String aServer  = Globals.getPreferenceString(context, "LastServer", "IniFile");
            String aService = Globals.getPreferenceString(context, "LastServiceID", "IniFile");
            if(!Globals.isNullOrEmpty(aServer) && !Globals.isNullOrEmpty(aService)){
                bConnected = openWebConnectionNew(aServer, aService);
            }
            // Reached both when no saved pair existed and when the saved pair failed its probe;
            // empty server entries are skipped without any network call.
            if(bConnected == false){
                // Fall back to the configured servers in order
                for(int i=0; i<3; i++){
                    // Example: Server empty and Server2 answering means only Server2 is probed and
                    // the loop breaks at i=1; if no non-empty candidate answers, m_url is left at
                    // the last one probed.
                    switch(i){
                    case 0:
                        aServer  = Globals.getPreferenceString(context, "Server", "IniFile");
                        aService = REMOTING_SERVICE_ID;
                        break;
                    case 1:
                        aServer  = Globals.getPreferenceString(context, "Server2", "IniFile");
                        aService = REMOTING_SERVICE_ID;
                        break;
                    case 2:
                        aServer  = Globals.getPreferenceString(context, "Server3", "IniFile");
                        aService = REMOTING_SERVICE_ID;
                        break;
                    }
                    if(!Globals.isNullOrEmpty(aServer)){
                        bConnected = openWebConnectionNew(aServer, aService);
                        if(bConnected){
                            break;
                        }
                    }
                }
            }
            else{
                // Only the saved-pair path updates m_serverAddress and m_serviceID here; the
                // fallback path changes m_url alone, inside openWebConnectionNew.
                m_serverAddress = aServer;
                m_serviceID = aService;
                m_url = "http://" + m_serverAddress + ":" + m_portNumber + "/" + m_serviceID;
            }
            return bConnected;
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Points m_url at the candidate before probing because isServerOnline reads that field; on
     * success the pair is saved so the next openWebConnection tries it first. A failed probe
     * leaves m_url at the candidate, and an empty server leaves everything untouched.
     */
    public boolean openWebConnectionNew(String aServer, String aServiceID){
        boolean bRet = false;
        try {
            if(!Globals.isNullOrEmpty(aServer)){
                m_url = "http://" + aServer + ":" + m_portNumber + "/" + aServiceID;
                bRet = isServerOnline();
                if(bRet) {
                    Globals.setPreferenceString(context, "LastServiceID", aServiceID, "IniFile");
                    Globals.setPreferenceString(context, "LastServer", aServer, "IniFile");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }
    // ***************************************************************************
    // Sends the dispatch flag for the current work order to the server in the background
    // ***************************************************************************
    public void sendDispatchFlag(Context context, String sFlag){
			// Returns at once; the outcome is only logged by the task, so callers get no success
			// result.
			new SendDispatchFlag().execute(sFlag);
    }
    // ***************************************************************************
    // Sends byte data to the server under the given file name
    // ***************************************************************************
	public boolean sendFilex(final byte[] data, String aFilePath){
        // Uploads data as base64 under aFilePath together with the owner; true only when the
        // server answers true.
        boolean b = false;
        try{
            SoapObject request = new SoapObject(NAMESPACE, SENDFILEX); //important! put "x".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(m_url, TIMEOUT);
            try {
                PropertyInfo pinfo = new PropertyInfo();
                pinfo.setName("a_securityTicket");
                pinfo.setValue(ANDROID_ENCRYPTION_KEY.getBytes("UTF-8"));
                request.addProperty(pinfo);
                pinfo = new PropertyInfo();
                pinfo.setName("aFileByteArray");
                pinfo.setValue(data);
                request.addProperty(pinfo);
                pinfo = new PropertyInfo();
                pinfo.setName("sFileName");
                pinfo.setValue(aFilePath);
                request.addProperty(pinfo);
                pinfo = new PropertyInfo();
                pinfo.setName("sOwner");
                pinfo.setValue(Globals.gOwner);
                request.addProperty(pinfo);
                MarshalBase64 marshal = new MarshalBase64();
                marshal.register(soapEnvelope);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);
                androidHttpTransport.call(NAMESPACE + SENDFILEX, soapEnvelope);
                SoapPrimitive soapResult = (SoapPrimitive) soapEnvelope.getResponse();
                b = Boolean.parseBoolean(soapResult.toString());
                Log.v("SendFile", String.valueOf(b));
            } catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, and appends a
     * separator so a sibling like files2 does not pass as inside files. Example: base /a/files and
     * file /a/files/../x become /a/files and /a/x; /a/x lacks the prefix /a/files/ so the result
     * is false. The base itself is also not inside; getCanonicalPath may throw IOException, which
     * callers treat as failure.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    /**
     * Background task whose doInBackground runs openWebConnection off the UI thread, ignoring its
     * parameters and the connection result.
     */
    private class IsServerOnline extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
        try {
            openWebConnection();
        } catch(Exception e) {
            e.printStackTrace();
            }
            return null;
            }
    }
    /**
     * Takes the flag as params[0]; reads the current work order and scheduled time from the
     * CurrentWorkOrder preferences and writes them only when the network is up, a transmit setting
     * is "Y" and openWebConnection finds a server.
     */
    private class SendDispatchFlag extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                StringBuilder sSQL = new StringBuilder();
                String sWorkOrder = Globals.getPreferenceString(context, "WORK_ORDER", "CurrentWorkOrder");
                String sDateTimeScheduled = Globals.getPreferenceString(context, "DATETIME_SCHEDULED", "CurrentWorkOrder");
                String sFlag = params[0];
		        if(Globals.isNetworkAvailable(context)){
			        if((Globals.gsTransmit.equals("Y")) || (Globals.gsTransmitIO.equals("Y"))){
				        // Re-selects the endpoint before each send, which may rewrite m_url and
				        // the saved LastServer and LastServiceID pair.
				        if(openWebConnection()){
					        // A numeric work order updates the work_orders row matched by work
					        // order and scheduled time; any other value is stored as a new
					        // Dispatch_table row with a timestamp and Globals.gOwner as tech_id.
					        if(Globals.isNumeric(sWorkOrder)){
                               //change the dispatch flag...
					           sSQL.append(" UPDATE work_orders ");
		                       sSQL.append(" SET dispatch_flag = " + Globals.addQuotes(sFlag));
		                       sSQL.append(", dispatch_time = " + Globals.addQuotes(Globals.getCurrentDateTime(true, true)));
		                       sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
							   sSQL.append(" AND datetime_scheduled = " + Globals.addQuotes(sDateTimeScheduled));
							   Log.v("sDateTimeScheduled", sDateTimeScheduled);
					        } else {
								sSQL.append(" INSERT INTO Dispatch_table ");
								sSQL.append(" (work_order, datetime_scheduled, datetime_stamp, dispatch_flag, tech_id) VALUES(");
								sSQL.append(Globals.addQuotes(sWorkOrder) + ", ");
								sSQL.append(Globals.addQuotes(sDateTimeScheduled) + ", ");
								sSQL.append(Globals.addQuotes(Globals.getCurrentDateTime(true, true)) + ", ");
								sSQL.append(Globals.addQuotes(sFlag) + ", " + Globals.addQuotes(Globals.gOwner) + ");");
								Log.v("sDateTimeScheduled", sDateTimeScheduled);
					        }
					        // executeSQL runs synchronously on the task's thread; a false result
					        // is only logged, never retried.
					        if(!executeSQL(sSQL.toString())){
                                Log.v("DatabaseWebService.SendDispatchFlag", "Did not work!");
					        }
				        } else {
							Log.v("DatabaseWebService.SendDispatchFlag", "Returned False!");
				        }
			        }
		        }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
