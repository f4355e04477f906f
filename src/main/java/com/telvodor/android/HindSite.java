/*
 * Application subclass that exposes itself and one database helper through static accessors and
 * installs a process-wide crash handler. That handler reports the error before passing it to the
 * handler that was in place before. The helper is built in onCreate, so getDatabase fails if it is
 * called before the application is created.
 */
package com.telvodor.android;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

public class HindSite extends Application {
	//======================================================================================
	//Globals
	//======================================================================================
	private static DBHelper dbHelper;
	private static HindSite mContext;
	
	public Bitmap bmSurveyPicture = null;

	public HindSite() {
		mContext = this;
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}

	public static Context getContext() {
		return mContext;
	}
	
	public static SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		dbHelper = new DBHelper(getApplicationContext());
	}
	
	//Used for crash messages only
	private Throwable MyError;
	private final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.v("UnCaught", String.valueOf(ex.getMessage()));
			MyError = ex;
			
			// Report the error on a separate looper thread, then hand over to the default handler
			new Thread() {
				public void run() {
					// Prepares a Looper so the report can run looper-dependent work on this new
					// thread, and loop() keeps that thread running.
					Looper.prepare();

					ErrorHandlerHelper.buildError(getApplicationContext(), MyError.getClass().getName(), 
							MyError.getMessage(), MyError.getStackTrace(), true);

					Looper.loop();
				}
			}.start();

			defaultUEH.uncaughtException(thread, ex);		
		}
	};
	
	/**
	 * Field initializers run before the constructor body, so this holds the handler that was the
	 * default before this application replaced it, and the crash handler forwards to it.
	 */
	private final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
}
