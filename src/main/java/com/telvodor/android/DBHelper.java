/*
 * Defines the app's local SQLite schema and when it gets built, through SQLiteOpenHelper. The
 * constructor fixes the file name and schema version. Android calls onCreate the first time the
 * file is opened, and calls onUpgrade when the stored version is lower than THIS_VERSION. onCreate
 * runs one private builder per table; each builder issues a single CREATE TABLE inside its own
 * nested transaction and logs, rather than throws, if that statement fails. onUpgrade drops every
 * name in TABLES and then calls onCreate, so an upgrade rebuilds the schema empty instead of
 * migrating rows. TABLES and the builder calls in onCreate must name the same tables for that
 * drop-and-rebuild to stay complete.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Both callbacks below run only when a caller first asks this helper for a readable or writable
 * database. SQLiteOpenHelper wraps each callback in a transaction of its own, and the builders'
 * transactions nest inside it.
 */
public class DBHelper extends SQLiteOpenHelper {      
	// ================================================================================
    // DATABASE VARIABLES
    // ================================================================================	
   static final String dbName="HindSite_db";
   /**
    * Stored in the database's user_version and read in the constructor, so the value in effect
    * when a DBHelper is built is what the helper compares against. Raising it from 46 to 47 makes
    * the next open call onUpgrade with 46 and 47. Lowering it sends the open to SQLiteOpenHelper's
    * default onDowngrade, which this class does not override and which refuses to downgrade.
    */
   static int THIS_VERSION=46;
   
   /**
    * Names dropped by onUpgrade, in this order. Each of the 55 entries matches a table created by
    * one builder called from onCreate. SQLite matches table names without regard to ASCII case, so
    * "Reminders" here drops the table that buildRemindersTable creates as "reminders". A new table
    * needs an entry here as well as a builder call. If only onCreate knows it, an upgrade leaves
    * the old table in place, and its CREATE TABLE then fails with "table already exists", which
    * the builder only logs.
    */
   static final String[] TABLES = new String[] { "WorkOrders", "jobs", "job_services", 
	   "job_workcats", "job_materials", "Buttons", "Signatures", "Employees", 
	   "Contacts", "Parts", "PartSubCat1", "PartSubCat2", "Services", "ServiceCats", "CrewTime", 
	   "workcat", "phase", "Materials", "Materials_Survey", "RemarkCats", "Remarks", "Route",
	   "Route_Header", "SubLines", "UDSubs", "times", "Survey", "Estimates", "templates",
	   "tax_codes", "message", "popups", "Recipient", "PriceLevel", "Vehicles", 
	   "crew_rates", "tasks", "assettype", "AssetData", "ContactAsset", 
	   "ContactAssetData", "update_table", "FilePaths", "ContactOverRide", 
	   "OverRide_Hdr", "OverRide_Dtl", "PartCats", "Crew", "trans", 
	   "Shopping_List", "Reminders", "DailyNote", "punchlist", "contact_files", "parts_inventory" }; 

   /**
    * Passing null as the factory makes SQLiteOpenHelper use its default cursors. No file is opened
    * here; the create-or-upgrade check happens on the first getWritableDatabase or
    * getReadableDatabase call, on whichever thread makes it.
    */
   public DBHelper(Context oContext) {
	  super(oContext, dbName, null, THIS_VERSION);
   }   

   /**
    * Creates AssetData. Its required TypeNum and DataNum columns line up with the same pair in
    * ContactAssetData, and TypeNum with assettype. No key or uniqueness is declared, so the same
    * pair can be inserted more than once. DataType and TextType are declared one character wide,
    * but SQLite does not enforce declared lengths.
    */
   private void buildAssetDataTable(SQLiteDatabase database) 
   {
	   try{
	     	// Every builder has this shape: begin, run one CREATE TABLE, mark success, and end in
	     	// finally. Called from onCreate, this transaction nests inside the one
	     	// SQLiteOpenHelper already holds, so nothing is committed until that outer transaction
	     	// ends.
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE ASSET DATA TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE AssetData (" +
		     			"TypeNum integer NOT NULL, " +
		     			"DataNum integer NOT NULL, " +
		     			"DataDesc NATIONAL CHARACTER VARYING (256), " +
		     			"Sort_order integer, " +
		     			"DataType NATIONAL CHARACTER VARYING (1), " +
		     			"Option_list ntext, " +
		     			"TextType NATIONAL CHARACTER VARYING (1), " +
		     			"TextLen integer); ");
		    // Reached only if execSQL returned normally. If it threw, endTransaction below runs
		    // without this mark and the nested transaction ends as unsuccessful.
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // The exception is swallowed after a verbose log with no stack trace, so onCreate goes
		   // on to the next builder as if this one had succeeded.
		   Log.v("AssetData", "Not created");
		   
	   }finally{
		   // Runs on the success path and the failure path alike, so each beginTransaction above
		   // is matched by exactly one endTransaction and the nesting count returns to where
		   // onCreate left it.
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates assettype, where TypeNum is the only required column and is the value that AssetData
    * and ContactAsset also carry. Survey_id is text here, while Survey.survey_id is integer. When
    * the two are compared, SQLite applies numeric affinity to the text side, so '7' here matches 7
    * there.
    */
   private void buildAssetTypeTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE ASSET TYPE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE assettype (" +
		     			"TypeNum integer NOT NULL, " +
		     			"TypeDesc NATIONAL CHARACTER VARYING (256), " +
		     			"DisplayNum1 NATIONAL CHARACTER VARYING (12), " +
		     			"DisplayNum2 NATIONAL CHARACTER VARYING (12), " +
		     			"Survey_id NATIONAL CHARACTER VARYING (12)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("assettype", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Buttons with all four columns NOT NULL, so an insert missing any of them fails a
    * constraint. Any declared type containing CHAR gets TEXT affinity and SQLite ignores the
    * width. A work_order longer than eight characters is therefore stored whole, and
    * button_enabled holds text rather than a boolean.
    */
   private void buildButtonsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE BUTTONS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Buttons (" +
		     			"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
		     			"button_name NATIONAL CHARACTER VARYING (50) NOT NULL, " +
		     			"button_enabled NATIONAL CHARACTER VARYING (5) NOT NULL, " +
		     			"button_color NATIONAL CHARACTER VARYING (1) NOT NULL); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Buttons", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates contact_files with three required text columns. peachtree_id is 85 wide, the same
    * declaration as in Contacts and ContactAsset, and is the value shared with them. file_name and
    * title are declared eight wide, which SQLite does not enforce.
    */
   private void buildContactFilesTable(SQLiteDatabase database) 
   {
	   try{
		   database.beginTransaction();
		   
		   // ==========================================================================================
		   // CREATE CONTACT FILES TABLE
		   // ==========================================================================================
		   database.execSQL("CREATE TABLE contact_files (" +
				   "file_name NATIONAL CHARACTER VARYING (8) NOT NULL, " +
				   "peachtree_id NATIONAL CHARACTER VARYING (85) NOT NULL, " +
				   "title NATIONAL CHARACTER VARYING (8) NOT NULL); ");
		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("contact_files", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates ContactAssetData. Asset_ident carries the same value as ContactAsset.Asset_ident, and
    * TypeNum plus DataNum line up with AssetData. All three are required, and the value itself
    * goes in Asset_Data as unbounded text.
    */
   private void buildContactAssetDataTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CONTACT ASSET DATA TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE ContactAssetData(" +
		 		     		"Asset_ident integer not null, " +
		 		     		"TypeNum integer not null, " +
		 		     		"DataNum integer not null, " +
		 		     		"Asset_Data ntext); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("ContactAssetData", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates ContactAsset, pairing a required peachtree_id with a required integer Asset_ident and
    * TypeNum. No primary key is declared, so Asset_ident is not assigned by SQLite: the inserting
    * code must supply it, and duplicates are accepted.
    */
   private void buildContactAssetTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CONTACT ASSET TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE ContactAsset(" +
		 		     		"peachtree_id NATIONAL CHARACTER VARYING (85) not null, " +
		 		     		"Asset_ident integer not null, " +
		 		     		"Asset_name NATIONAL CHARACTER VARYING (256), " +
		 		     		"Asset_Desc ntext, " +
		 		     		"TypeNum integer not null, " +
		 		     		"field_remarks ntext, " +
		 		     		"location_id NATIONAL CHARACTER VARYING (85)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("ContactAsset", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates ContactOverRide, combining a peachtree_id with the Hdr_id and Dtl_id pair used by
    * OverRide_Hdr and OverRide_Dtl, plus a Line_index; all five columns are required.
    * dollar_amount is text, so ORDER BY on it is lexical: '100' sorts before '20'.
    */
   private void buildContactOverrideTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CONTACT OVERRIDE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE ContactOverRide(" +
	     			"peachtree_id NATIONAL CHARACTER VARYING (85) NOT NULL, " +
		 		     "Hdr_id INTEGER NOT NULL , " +
		 		     "Dtl_id INTEGER NOT NULL, " +
		 		     "Line_index INTEGER NOT NULL, " +
		 		     "dollar_amount NATIONAL CHARACTER VARYING (85) NOT NULL); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // The tag has a lower-case r, unlike the table name, which matters when filtering the
		   // log by tag.
		   Log.v("ContactOverride", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Contacts. _id INTEGER PRIMARY KEY is an alias for SQLite's rowid, so inserting
    * without it, or with null, normally assigns one more than the largest existing _id; _id is
    * also the column name Android's CursorAdapter requires. lat and lon get NUMERIC affinity, so
    * 41.5 is stored as an 8-byte REAL and the (16, 13) precision is not applied.
    */
   private void buildContactsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CONTACTS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Contacts(" +
		 			"_id INTEGER PRIMARY KEY, " +
		 			"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		 			"company NATIONAL CHARACTER VARYING (50), " +
		 			"first_name NATIONAL CHARACTER VARYING (50), " +
		 			"last_name NATIONAL CHARACTER VARYING (30), " +
		 			"address NATIONAL CHARACTER VARYING (50), " +
		 			"city NATIONAL CHARACTER VARYING (30), " +
		 			"state NATIONAL CHARACTER VARYING (20), " +
		 			"zip_code NATIONAL CHARACTER VARYING (10), " +
		 			"phones ntext, " +
		 			"price_level NATIONAL CHARACTER VARYING (85), " +
		 			"tax_rate NATIONAL CHARACTER VARYING (85), " +
		 			"part_discount NATIONAL CHARACTER VARYING (15), " +
		 			"labor_discount NATIONAL CHARACTER VARYING (15), " +
		 			"special_needs ntext, " +
		 			"install_date NATIONAL CHARACTER VARYING (24), " +
		 			"AcctNum NATIONAL CHARACTER VARYING (99), " +
		 			"lat numeric(16, 13), " +
		 			"lon numeric(16, 13), " +
		 			"site_notes ntext, " +
		 			"contact_status ntext); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Contacts", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates crew_rates with service_id and crew_id both required, 31 wide like the ids in
    * Services and Crew. rate and helper_rate are text, so arithmetic on them depends on SQLite
    * converting the strings when the query runs.
    */
   private void buildCrewRatesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CREW RATES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE crew_rates(" +
		 		     		"service_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		    	   "crew_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		    	   "rate NATIONAL CHARACTER VARYING (11), " +
		 		    	   "helper_rate NATIONAL CHARACTER VARYING (11), " +
		 		    	   "flat_rate_flag NATIONAL CHARACTER VARYING (1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("crew_rates", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Crew with the same two leading columns, names and widths as Employees, and nothing
    * else; employee_id is required.
    */
   private void buildCrewTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CREW TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Crew(" +
	     			"employee_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
	     			"employee_description NATIONAL CHARACTER VARYING (159)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Crew", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates CrewTime. wo_id is int, which gives INTEGER affinity, unlike the text work_order in
    * WorkOrders: binding '123' stores the integer 123, while 'A12' stays text. timein is declared
    * datetime, which SQLite gives NUMERIC affinity, and a formatted timestamp string is not a
    * number, so it is kept as TEXT.
    */
   private void buildCrewTimeTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE CREW TIME TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE CrewTime(" +
			 	     "wo_id int, " +
			 	     "crew_id NATIONAL CHARACTER VARYING (31), " +
			 	     "category NATIONAL CHARACTER VARYING (50), " +
			 	     "admin_type NATIONAL CHARACTER VARYING (159), " +
			 	     "timein datetime, " +
			 	     "pause_flag NATIONAL CHARACTER VARYING (1), " +
			 	     "helper_flag NATIONAL CHARACTER VARYING (1), " +
			 	     "tech_id NATIONAL CHARACTER VARYING (31)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("CrewTime", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates DailyNote with no required columns and no key, so nothing prevents two notes for the
    * same tech_id and date. date is accepted as a column name because SQLite does not reserve that
    * word.
    */
   private void buildDailyNoteTable(SQLiteDatabase database) 
   {
	   try{
		   database.beginTransaction();

		   // ==========================================================================================
		   // CREATE DAILY NOTE TABLE
		   // ==========================================================================================
		   database.execSQL("CREATE TABLE DailyNote(" +
				   "tech_id NATIONAL CHARACTER VARYING (31), " +
				   "date datetime, " +
				   "note ntext); ");
		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("DailyNote", "Not created");

	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Employees with only employee_id required. Rate is text eleven wide, and Time1DayAgo
    * to Time3DayAgo are text five wide. tax_flag is 85 wide, matching tax_code in tax_codes and
    * tax_flag in Parts and Services.
    */
   private void buildEmployeeTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE EMPLOYEE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Employees(" +
		 		     		"employee_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		     		"employee_description NATIONAL CHARACTER VARYING (159), " +
		 		     		"invoice_description NATIONAL CHARACTER VARYING (159), " +
		 		     		"Rate NATIONAL CHARACTER VARYING (11), " +
		 		     		"tax_flag NATIONAL CHARACTER VARYING (85), " +
		 		     		"flat_rate_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"billed_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"Time1DayAgo NATIONAL CHARACTER VARYING (5), " +
		 		     		"Time2DayAgo NATIONAL CHARACTER VARYING (5), " +
		 		     		"Time3DayAgo NATIONAL CHARACTER VARYING (5)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Employees", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Estimates with RecCount as the rowid alias, so each insert without it gets the next
    * number. The numeric(11,3) columns get NUMERIC affinity: binding '2.500' stores REAL 2.5 and
    * '3.000' stores INTEGER 3, so reading them back as strings does not restore the trailing
    * zeros.
    */
   private void buildEstimateTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE ESTIMATE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Estimates(" +
	     			"RecCount INTEGER PRIMARY KEY, " +
	     			"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
	     			"part_id NATIONAL CHARACTER VARYING (31), " +
	     			"tax_flag NATIONAL CHARACTER VARYING (85), " +
	     			"quantity numeric(11,3), " +
	     			"datetime_stamp datetime, " +
	     			"part_desc ntext, " +
	     			"price numeric(11,3), " +
	     			"price_override numeric(11,3), " +
	     			"calc_price numeric(11,3), " +
	     			"Labor_Time numeric(11,2), " +
	     			"Man_Hours numeric(11,2)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Estimates", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates FilePaths with every column optional. A path in File_Path can sit beside any mix of
    * work_order, peachtree_id, the survey_id and question_id pair, or part_id. File_Path is
    * declared 256 wide, but longer paths are stored whole.
    */
   private void buildFilePathsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE FILE PATHS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE FilePaths(" +
	     			"work_order NATIONAL CHARACTER VARYING (8), " +
		    	 		"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		    	 		"survey_id integer, " +
		    	 		"question_id integer, " +
		    	 		"part_id NATIONAL CHARACTER VARYING (31), " +
		    	 		"datetime_stamp datetime, " +
		    	 		"File_Path NATIONAL CHARACTER VARYING (256)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("FilePaths", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates job_materials, identified by the required job_number and service_id. job_number is
    * numeric(9) and so gets NUMERIC affinity: the string '000123' is stored as the integer 123,
    * losing the leading zeros, while tasks and WorkOrders keep job_number as text.
    */
   private void buildJobsMaterials(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE JOB_MATERIALS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE job_materials  (" +
		 		     		"job_number numeric(9) NOT NULL, " +
		 		  	 			"service_id national character varying (31) not null, " +
		 		  	 			"category_id int, " +
		 		  	 			"part_id national character varying (31), " +
		 		  	 			"part_desc national character varying (159), " +
		 		  	 			"price numeric(11,3), " +
		 		  	 			"quantity numeric(11,3) " +
		 		    	 		"); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // Logged under the method name, not the table name, so filter on buildJobsMaterials to
		   // find it.
		   Log.v("buildJobsMaterials", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates job_services with the same required job_number and service_id pair as job_materials
    * and job_workcats. man_hours is numeric(11,2) and crew_size is int, so '1.50' is stored as
    * REAL 1.5 and '3' as INTEGER 3.
    */
   private void buildJobsServices(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE JOB_SERVICES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE job_services  (" +
		 		     		"job_number numeric(9) NOT NULL, " +
		 		    	 		"service_id national character varying (31) not null, " +
		 		    	 		"man_hours numeric(11,2), " +
		 		    	 		"crew_size int, " +
		 		    	 		"notes ntext " +
		 		    	 		"); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("buildJobsServices", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates jobs with the customer, address, discount and ud1 to ud19 columns that WorkOrders and
    * Route also declare; the three CREATE statements must be edited together, because nothing else
    * ties them. job_number is the only required column. The tab before phones inside the string is
    * whitespace to SQLite.
    */
   private void buildJobsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE JOBS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE jobs(" +
	     			"job_number numeric(9) NOT NULL, " +
	     			"job_name NATIONAL CHARACTER VARYING (256), " +
	     			"job_note ntext, " +
	     			"first_name NATIONAL CHARACTER VARYING (50), " +
	     			"service_address NATIONAL CHARACTER VARYING (50), " +
	     			"service_address_2 NATIONAL CHARACTER VARYING (50), " +
	     			"service_city NATIONAL CHARACTER VARYING (30), " +
	     			"service_state NATIONAL CHARACTER VARYING (20), " +
	     			"service_zip_code NATIONAL CHARACTER VARYING (10), " +
	     			"	phones ntext, " +
	     			"map_code NATIONAL CHARACTER VARYING (20), " +
	     			"last_name NATIONAL CHARACTER VARYING (30), " +
	     			"company_name NATIONAL CHARACTER VARYING (50), " +
	     			"customer_notes ntext, " +
	     			"security_notes ntext, " +
	     			"part_discount NATIONAL CHARACTER VARYING (15), " +
		 			"labor_discount NATIONAL CHARACTER VARYING (15), " +
		 			"tax_rate NATIONAL CHARACTER VARYING (8), " +
		 			"ud1 ntext, ud2 ntext, ud3 ntext, ud4 ntext, ud5 ntext, ud6 ntext, ud7 ntext, ud8 ntext, ud9 ntext, " +
		 			"ud10 ntext, ud11 ntext, ud12 ntext, ud13 ntext, ud14 ntext, ud15 ntext, ud16 ntext, ud17 ntext, ud18 ntext, ud19 ntext, " +
		 			"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		 			"balance NATIONAL CHARACTER VARYING (10), " +
		 			"history ntext, " +
		 			"price_level NATIONAL CHARACTER VARYING (85), " +
		 			"contact_status ntext, " +
		 			"install_date NATIONAL CHARACTER VARYING (24), " +
		 			"managed_by NATIONAL CHARACTER VARYING (85), " +
		 			"map_number NATIONAL CHARACTER VARYING (7), " +
		 			"special_needs ntext, " +
		 			"AcctNum NATIONAL CHARACTER VARYING (99)); ");
		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("jobs", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates job_workcats with the required job_number and service_id pair as in job_services,
    * plus int category_id and visits. category_id has INTEGER affinity here and in workcat, so
    * comparing the two is integer to integer.
    */
   private void buildJobsWorkCats(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE JOB_WORKCATS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE job_workcats  (" +
		 		     		"job_number numeric(9) NOT NULL, " +
		 		     		"service_id national character varying (31) not null, " +
		 		    	 		"category_id int, " +
		 		    	 		"man_hours numeric(11,2), " +
		 		    	 		"crew_size int, " +
		 		    	 		"visits int, " +
		 		    	 		"notes ntext " +
		 		    	 		"); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("buildJobsWorkCats", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates OverRide_Dtl. The required Hdr_id ties each row to an OverRide_Hdr row, and Dtl_id
    * identifies the row within that header; ContactOverRide carries the same pair. No uniqueness
    * is declared on the pair.
    */
   private void buildLaborOverrideDetailTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE LABOR OVERRIDE DETAIL TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE OverRide_Dtl(" +
		 		     		"Hdr_id INTEGER NOT NULL , " +
		 		    	 		"Dtl_id INTEGER NOT NULL, " +
		 		    	 		"Dtl_name NATIONAL CHARACTER VARYING (85), " +
		 		    	 		"dtl_desc NTEXT); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // Uses the same LaborOverrideHeader tag as buildLaborOverrideHeaderTable, so the tag
		   // alone does not show which of the two tables failed.
		   Log.v("LaborOverrideHeader", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates OverRide_Hdr, the header side of OverRide_Dtl, with a required Hdr_id and a Question
    * declared 256 wide.
    */
   private void buildLaborOverrideHeaderTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE LABOR OVERRIDE HEADER TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE OverRide_Hdr(" +
		 		     		"Hdr_id INTEGER NOT NULL , " +
		 		    	 		"Question NATIONAL CHARACTER VARYING(256));");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("LaborOverrideHeader", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Materials_Survey with _id as the rowid alias and with work_order and survey_id
    * required. survey_id and question_id are integer, as in Survey, Signatures and FilePaths.
    * dollar_value is text eleven wide, as in Survey, and the two datetime columns get NUMERIC
    * affinity.
    */
   private void buildMaterialsSurveyTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE MATERIALS SURVEY TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Materials_Survey(" +
		 		     		"_id INTEGER PRIMARY KEY, " +
		 		     		"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
		 		  	 			"survey_id integer NOT NULL, " +
		 		  	 			"question_id integer, " +
		 		  	 			"part_id NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"datetime_stamp datetime, " +
		 		  	 			"answer ntext, " +
		 		  	 			"datetime_scheduled datetime, " +
		 		  	 			"NA_answer ntext, " +
		 		  	 			"dollar_value NATIONAL CHARACTER VARYING (11), " +
		 		  	 			"office_notify NATIONAL CHARACTER VARYING (1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Materials_Survey", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Materials with _id as the rowid alias and only work_order required. price and
    * quantity are numeric(11,3), length and width are numeric(11,2), and the unit text sits beside
    * them in length_uofm and width_uofm. asset_ident differs only in case from
    * ContactAsset.Asset_ident, and SQLite matches column names case-insensitively.
    */
   private void buildMaterialsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE MATERIALS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Materials(" +
		 		     		"_id INTEGER PRIMARY KEY, " +
		 		     		"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
		 		  	 			"datetime_scheduled datetime, " +
		 		  	 			"part_id NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"inventory_part_id NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"part_desc ntext, " +
		 		  	 			"datetime_stamp datetime, " +
		 		  	 			"warranty_flag NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"price numeric(11,3), " +
		 		  	 			"po_number NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"quantity numeric(11,3), " +
		 		  	 			"previous_history NATIONAL CHARACTER VARYING (1), " +
		 		  	 		"part_type NATIONAL CHARACTER VARYING (1), " +
		 		  	 		"length numeric(11,2), " +
		 		  	 		"length_uofm NATIONAL CHARACTER VARYING (15), " +
		 		  	 		"width numeric(11,2), " +
		 		  	 		"width_uofm NATIONAL CHARACTER VARYING (15), " +
		 		  	 		"asset_ident integer, " +
		 		  	 		"location NATIONAL CHARACTER VARYING (85)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Materials", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates message with MsgCount as the rowid alias. A message inserted without an id gets one
    * more than the current highest MsgCount, so if that highest row is deleted, its number can be
    * handed out again.
    */
   private void buildMessageTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE MESSAGE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE message(" +
		 			   	  "MsgCount INTEGER PRIMARY KEY, " +
		 				  "msg_datetime datetime, " +
		 				  "msg_sender NATIONAL CHARACTER VARYING (31), " +
		 				  "msg ntext); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("message", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates PartCats, a list of category descriptions with an int sort_order. PartSubCat1 and
    * PartSubCat2 repeat the parent text values in their cat and subcat1 columns rather than
    * holding an id.
    */
   private void buildPartCatsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PART CATS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE PartCats(" +
		 		     		"cat_description NATIONAL CHARACTER VARYING (85), " +
		 		     		"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("PartCats", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates parts_inventory, pairing a part_number with an inventory_part_number, both 31 wide
    * like Parts.part_id and Materials.inventory_part_id. sort_order and quantity are NUMERIC(4),
    * so '2' is stored as INTEGER 2 and '2.5' as REAL 2.5; four digits are not enforced.
    */
   private void buildPartsInventoryTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PARTS INVENTORY TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE parts_inventory(" +
		 		     		"part_number NATIONAL CHARACTER VARYING (31), " +
		 		     		"inventory_part_number NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"sort_order NUMERIC(4), " +
		 		  	 			"quantity NUMERIC(4));");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // Shares the Parts tag with buildPartsTable, so a failure here reads like a Parts
		   // failure in the log.
		   Log.v("Parts", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Parts, where part_id is neither required nor unique. price and est_price are text, so
    * ORDER BY price is lexical: '10.00' comes before '9.50' because '1' sorts below '9', and
    * CAST(price AS REAL) gives numeric order. The four UD_Number and Sub_Line columns are
    * NUMERIC(3) and line up with the UDNumber and SubLine ints in SubLines.
    */
   private void buildPartsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PARTS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Parts(" +
		 		     		"part_id NATIONAL CHARACTER VARYING (31), " +
		 		     		"part_desc NATIONAL CHARACTER VARYING (159), " +
		 		  	 			"category NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"price NATIONAL CHARACTER VARYING (11), " +
		 		  	 			"tax_flag NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"est_price NATIONAL CHARACTER VARYING (11), " +
		 		  	 			"subcat1 NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"subcat2 NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"bin NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"survey int, " +
		 		  	 			"length numeric(11,2), " +
		 		  	 			"width numeric(11,2), " +
		 		  	 			"Length_uofm NATIONAL CHARACTER VARYING (15), " +
		 		  	 			"Width_uofm NATIONAL CHARACTER VARYING (15), " +
		 		  	 			"part_type NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"sort_order int, " +
		 		  	 			"Labor_Time numeric(11,2), " +
		 		  	 			"Dont_discount_flag NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"Price_UD_Number NUMERIC(3), " +
		 	  	 			  "Price_Sub_Line NUMERIC(3), " +
		 	  	 			  "EstPrice_UD_Number NUMERIC(3), " +
		 	  	 			  "EstPrice_Sub_Line NUMERIC(3));");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Parts", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates PartSubCat1, which identifies each second-level category by its parent cat text plus
    * subcat1; both are 85 wide, like Parts.subcat1.
    */
   private void buildPartSubCat1Table(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PART SUB CAT 1 TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE PartSubCat1(" +
		 		     		"cat NATIONAL CHARACTER VARYING (85), " +
		 		     		"subcat1 NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("PartSubCat1", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates PartSubCat2, which repeats cat and subcat1 and adds subcat2, so a third-level entry
    * is found by matching all three text values. A renamed parent must be updated in every table
    * that repeats it.
    */
   private void buildPartSubCat2Table(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PART SUB CAT 2 TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE PartSubCat2(" +
		 		     		"cat NATIONAL CHARACTER VARYING (85), " +
		 		     		"subcat1 NATIONAL CHARACTER VARYING (85), " +
		 		     		"subcat2 NATIONAL CHARACTER VARYING (85), " +
		 		     		"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("PartSubCat2", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates phase with a required phase_id and phase_description and an integer display_order.
    * The 31 and 159 widths are the same pair used for ids and descriptions in Employees, Crew and
    * Vehicles.
    */
   private void buildPhaseTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PHASE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE phase(" +
		 		     		"phase_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		     		"phase_description NATIONAL CHARACTER VARYING (159) NOT NULL, " +
		 		  	 			"display_order integer); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("phase", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates popups with popup_id as the rowid alias. from_table is declared one character wide
    * and popup is unbounded text.
    */
   private void buildPopUpTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE POPUP TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE popups(" +
		 			   	  "popup_id INTEGER PRIMARY KEY, " +
		 		      		"popup_sender NATIONAL CHARACTER VARYING (31), " +
		 				  "popup ntext, " +
		 				  "from_table NATIONAL CHARACTER VARYING (1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("popups", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates PriceLevel, mapping a price_level name and a part_id to a text price. price_level is
    * the same 85-wide text found in Contacts, jobs, Route and WorkOrders. The pair is not declared
    * unique, so a lookup expecting one row can get several.
    */
   private void buildPriceLevelTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE PRICE LEVEL TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE PriceLevel(" +
		 		     		"price_level NATIONAL CHARACTER VARYING (85), " +
		 		     		"part_id NATIONAL CHARACTER VARYING (31), " +
		 		     		"price NATIONAL CHARACTER VARYING (11)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("PriceLevel", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates punchlist with required punch_id and peachtree_id. punch_id is text nine wide, so
    * '000042' keeps its leading zeros, unlike the numeric(9) job_number columns.
    */
   private void buildPunchList(SQLiteDatabase database)
   {
	   try{
		   database.beginTransaction();
		   
		   // ==========================================================================================
		   // CREATE PUNCH LIST TABLE
		   // ==========================================================================================
		   database.execSQL("CREATE TABLE punchlist  (" +
				   "punch_id national character varying (9) not null, " +
				   "peachtree_id national character varying (85) not null, " +
				   "task_note ntext, " +
				   "datetime_stamp datetime); ");
		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   // Tagged with the method name, like the other builders that log under a build name.
		   Log.v("buildPunchList", "Not created");

	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Recipient with a required Recipient_ID and an optional Recipient_Name, the same 31
    * and 159 widths as Employees and Crew.
    */
   private void buildRecipientTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE RECIPIENT TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Recipient(" +
		 		     		"Recipient_ID NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		     		"Recipient_Name NATIONAL CHARACTER VARYING (159)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Recipient", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates RemarkCats. Each category row has nine one-character flag columns beside its
    * sort_order. cat_description is 31 wide, matching Remarks.category, which is how a remark
    * names its category.
    */
   private void buildRemarkCatsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE REMARK CATS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE RemarkCats(" +
		 		     		"cat_description NATIONAL CHARACTER VARYING (31), " +
		 		     		"sort_order int, " +
			   	  			"all_use_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"remark_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"part_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"incomplete_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"ud_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"assess_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"estimates_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"notes_flag NATIONAL CHARACTER VARYING (1), " +
			   	  			"assets_flag NATIONAL CHARACTER VARYING (1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("RemarkCats", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Remarks with no required columns. Order within a category comes from the int
    * sort_order, and the remark text is unbounded.
    */
   private void buildRemarksTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE REMARKS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Remarks(" +
		 		     		"remark ntext, " +
		 		     		"category NATIONAL CHARACTER VARYING (31), " +
			   	  			"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Remarks", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates the table as reminders, in lower case. Its date columns datetime_entered, remind_date
    * and completed_date are text 24 wide rather than datetime, so they get TEXT affinity and
    * compare as strings. A fixed-width, zero-padded format keeps string order the same as time
    * order.
    */
   private void buildRemindersTable(SQLiteDatabase database)
   {
	   try{
		   database.beginTransaction();
		   
		   // ==========================================================================================
		   // CREATE REMINDERS TABLE
		   // ==========================================================================================
		   database.execSQL(" CREATE TABLE reminders  (" +
				   "peachtree_id national character varying (85) not null, " +
				   "datetime_entered NATIONAL CHARACTER VARYING (24) NOT NULL, " +
				   "entered_by national character varying (85), " +
				   "note ntext, " +
				   "remind_date NATIONAL CHARACTER VARYING (24), " +
				   "completed_date NATIONAL CHARACTER VARYING (24), " +
				   "completed_by NATIONAL CHARACTER VARYING (85), " +
				   "reminder_for NATIONAL CHARACTER VARYING (24) " +
				   " ); ");
		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("buildReminders", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Route_Header with a required int route_id and a text route_name. Route repeats
    * route_id but declares its own route_name as int, so the two route_name columns have different
    * affinities.
    */
   private void buildRouteHeaderTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE ROUTE HEADER TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Route_Header(" +
		 		     		"route_id int NOT NULL, " +
		 		     		"route_name NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"sort_order INTEGER); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Route_Header", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Route, which repeats the customer, address and ud1 to ud19 columns of jobs and
    * WorkOrders for each row. route_id is required and route_order is int, so ordering by
    * route_order is numeric. route_name has INTEGER affinity here, so binding '12' stores 12 while
    * 'North' is kept as text.
    */
   private void buildRouteTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE ROUTE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Route(" +
		 		     		"route_id int NOT NULL, " +
		 		    	 		"route_name int, " +
		 		  	 			"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"service_id NATIONAL CHARACTER VARYING (31), " +
		 		  	 			"route_order int, " +
		 		  	 			"length_requested NATIONAL CHARACTER VARYING (7), " +
		 		  	 			"office_comments ntext, " +
		 		  	 			"first_name NATIONAL CHARACTER VARYING (50), " +
		 		  	 			"last_name NATIONAL CHARACTER VARYING (30), " +
		 		  	 			"service_address NATIONAL CHARACTER VARYING (50), " +
		 		  	 			"service_address_2 NATIONAL CHARACTER VARYING (50), " +
		 		  	 			"service_city NATIONAL CHARACTER VARYING (30), " +
		 		  	 			"service_state NATIONAL CHARACTER VARYING (20), " +
		 		  	 			"service_zip_code NATIONAL CHARACTER VARYING (10), " +
		 		  	 			"phones ntext, " +
		 		  	 			"map_code NATIONAL CHARACTER VARYING (20), " +
		 		  	 			"company_name NATIONAL CHARACTER VARYING (50), " +
		 		  	 			"customer_notes ntext, " +
		 		  	 			"security_notes ntext, " +
		 		  	 			"part_discount NATIONAL CHARACTER VARYING (15), " +
		 		  	 			"labor_discount NATIONAL CHARACTER VARYING (15), " +
		 		  	 			"tax_rate NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"ud1 ntext, " +
		 		  	 			"ud2 ntext, " +
		 		  	 			"ud3 ntext, " +
		 		  	 			"ud4  ntext, " +
		 		  	 			"ud5  ntext, " +
		 		  	 			"ud6  ntext, " +
		 		  	 			"ud7  ntext, " +
		 		  	 			"ud8  ntext, " +
		 		  	 			"ud9  ntext, " +
		 		  	 			"ud10 ntext, " +
		 		  	 			"ud11 ntext, " +
		 		  	 			"ud12 ntext, " +
		 		  	 			"ud13 ntext, " +
		 		  	 			"ud14 ntext, " +
		 		  	 			"ud15 ntext, " +
		 		  	 			"ud16 ntext, " +
		 		  	 			"ud17 ntext, " +
		 		  	 			"ud18 ntext, " +
		 		  	 			"ud19 ntext, " +
		 		  	 			"balance NATIONAL CHARACTER VARYING (10), " +
		 		  	 			"price_level NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"contact_status ntext, " +
		 		  	 			"install_date NATIONAL CHARACTER VARYING (24), " +
		 		  	 			"managed_by NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"map_number NATIONAL CHARACTER VARYING (7), " +
		 		  	 			"special_needs ntext, " +
		 		  	 			"AcctNum NATIONAL CHARACTER VARYING (99), " +
		 		  	 			"WO_list_title NATIONAL CHARACTER VARYING (1024)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Route", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates ServiceCats with an int cat_id, a description and an int sort_order.
    * Services.category_id is text, and comparing it with cat_id applies numeric affinity to the
    * text side, so '4' matches 4.
    */
   private void buildServiceCatsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE SERVICE CATS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE ServiceCats(" +
		 		     		"cat_id int, " +
		 		     		"cat_description NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("ServiceCats", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Services, where every rate, flag and count column is text, sort_order included, so
    * ORDER BY sort_order puts '10' before '2'. The three survey columns are text five wide, while
    * Survey.survey_id is integer. No column is required, so service_id itself may be null.
    */
   private void buildServicesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE SERVICES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Services(" +
		 		     		"service_id NATIONAL CHARACTER VARYING (31), " +
		 		     		"rate NATIONAL CHARACTER VARYING (11), " +
		 		     		"tax_flag NATIONAL CHARACTER VARYING (85), " +
		 		     		"fixed_rate_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"min_rate NATIONAL CHARACTER VARYING (11), " +
		 		     		"service_desc NATIONAL CHARACTER VARYING (159), " +
		 		     		"trip_charge NATIONAL CHARACTER VARYING (1), " +
		 		     		"trip_min NATIONAL CHARACTER VARYING (15), " +
		 		     		"discount_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"emp_discount_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"fuel_surcharge NATIONAL CHARACTER VARYING (7), " +
		 		     		"category_id NATIONAL CHARACTER VARYING (11), " +
		 		     		"color_value NATIONAL CHARACTER VARYING (11), " +
		 		     		"sort_order NATIONAL CHARACTER VARYING (5), " +
		 		     		"schedule_type NATIONAL CHARACTER VARYING (1), " +
		 		     		"man_rate_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"pre_work_survey NATIONAL CHARACTER VARYING (5), " +
		 		     		"complete_survey NATIONAL CHARACTER VARYING (5), " +
		 		     		"incomplete_survey NATIONAL CHARACTER VARYING (5), " +
		 		     		"ud_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"ud_number NATIONAL CHARACTER VARYING (2), " +
		 		     		"sub_line NATIONAL CHARACTER VARYING (3), " +
		 		     		"trip_charge_by_trip NATIONAL CHARACTER VARYING (1), " +
		 		     		"trip_rate NATIONAL CHARACTER VARYING (11), " +
		 		     		"trip_ud_flag NATIONAL CHARACTER VARYING (1), " +
		 		     		"trip_ud_number NATIONAL CHARACTER VARYING (11), " +
		 		     		"trip_sub_line NATIONAL CHARACTER VARYING (11), " +
		 		     		"BillParts NATIONAL CHARACTER VARYING (1), " +
		 		     		"DontTaxParts NATIONAL CHARACTER VARYING (1), " +
		 		     		"ShowDollars NATIONAL CHARACTER VARYING (1), " +
		 		     		"labor_id NATIONAL CHARACTER VARYING (8), " +
		 		     		"workcat_id NATIONAL CHARACTER VARYING (256)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Services", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

    /**
     * Creates Shopping_List with part_id and part_desc sized as in Parts, quantity as NUMERIC(11,
     * 3), and work_order as INTEGER. That column is not a rowid alias because it is not the
     * primary key, and it has INTEGER affinity, whereas WorkOrders.work_order is text.
     */
    private void buildShoppingListTable(SQLiteDatabase database)
   {
	   try{
		   database.beginTransaction();

		   // ==========================================================================================
		   // CREATE SHOPPING LIST TABLE
		   // ==========================================================================================
		   database.execSQL("CREATE TABLE Shopping_List(" +
			"part_id NATIONAL CHARACTER VARYING (31), " +
			"part_desc NATIONAL CHARACTER VARYING (159), " +
			"quantity NUMERIC(11, 3), " +
			"work_order INTEGER); ");

		   database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("ShoppingList", "Not created");

	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates Signatures with work_order and survey_id required. signature is declared image, which
    * SQLite gives NUMERIC affinity; that affinity converts only TEXT values, so a byte array bound
    * through bindBlob or ContentValues stays a BLOB.
    */
   private void buildSignaturesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE SIGNATURES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Signatures(" +
		 					"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
		 					"survey_id integer NOT NULL, " +
		 					"question_id integer, " +
		 					"part_id NATIONAL CHARACTER VARYING (31), " +
		 					"datetime_stamp datetime, " +
		 					"signature image); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Signatures", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates SubLines, which describes each UDNumber and SubLine pair. The same int pair appears
    * in UDSubs and in workcat's UDNumber1 to UDNumber4 and SubLine1 to SubLine4.
    */
   private void buildSubLinesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE SUB LINES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE SubLines(" +
		 		     		"UDNumber int, " +
		 		     		"SubLine int, " +
		 		     		"description NATIONAL CHARACTER VARYING (56), " +
		 		  	 			"sort_order int); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("SubLines", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates Survey, which puts survey_id and survey_name in the same row as question_id and that
    * question's settings, so survey-level values repeat on every question row. yes_direction and
    * no_direction are integers, and dollar_value is text eleven wide, as in Materials_Survey.
    */
   private void buildSurveyTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE SURVEY TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Survey(" +
		 		     		"survey_id integer NOT NULL, " +
		 		    	 		"survey_name NATIONAL CHARACTER VARYING (85), " +
		 		    	 		"question_id integer, " +
		 		  	 			"question ntext, " +
		 		  	 			"question_type NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"type_options ntext, " +
		 		  	 			"req_flag NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"sort_order integer, " +
		 		  	 			"ud_number integer, " +
		 		  	 			"subline integer, " +
		 		  	 			"append_flag NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"text_type NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"text_length integer, " +
		 		  	 			"yes_direction integer, " +
		 		  	 			"no_direction integer, " +
		 		  	 			"dollar_value NATIONAL CHARACTER VARYING (11), " +
		 		  	 			"office_notify_yes NATIONAL CHARACTER VARYING (1), " +
		 		  	 			"office_notify_no NATIONAL CHARACTER VARYING (1), " +
		 		     		"send_to_invoice NATIONAL CHARACTER VARYING (1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Survey", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }

   /**
    * Creates tasks with a required integer task_id and a job_number declared as nine characters of
    * text. Compared with jobs.job_number, which is numeric(9), the text side gets numeric
    * affinity, so both '123' and '000123' here match 123 in jobs.
    */
   private void buildTasksTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE TASKS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE tasks(" +
		 		     		"task_id integer NOT NULL, " +
		 		    	 		"job_number NATIONAL CHARACTER VARYING (9), " +
		 		    	 		"task_code NATIONAL CHARACTER VARYING (20), " +
		 		    	 		"description NATIONAL CHARACTER VARYING (256)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("tasks", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates tax_codes with a required 85-wide tax_code, the width of tax_flag in Parts, Services
    * and Employees. GST and PST are numeric(6,3), so '7.000' is stored as INTEGER 7 and '13.5' as
    * REAL 13.5. taxable_flag and PSTonGST are one-character text.
    */
   private void buildTaxCodesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE TAXCODES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE tax_codes(" +
		 		     		"tax_code NATIONAL CHARACTER VARYING (85) NOT NULL, " +
		 		     		"tax_desc NATIONAL CHARACTER VARYING (85), " +
		 		  	 			"GST numeric(6,3), " +
		 		  	 			"PST numeric(6,3), " +
		 		  	 			"taxable_flag NATIONAL CHARACTER VARYING(1), "+
		 		  	 			"PSTonGST NATIONAL CHARACTER VARYING(1)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("tax_codes", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }   
   
   /**
    * Creates templates with only template_name required. Each row adds one part_id with its
    * sort_order, quantity and Labor_Time, and nothing groups rows except the shared template_name
    * text.
    */
   private void buildTemplateTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE TEMPLATE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE templates(" +
		 		     		"template_name NATIONAL CHARACTER VARYING (88) NOT NULL, " +
		 		    	 		"part_id NATIONAL CHARACTER VARYING (31), " +
		 		    	 		"sort_order integer, " +
		 		    	 		"quantity numeric(6), " +
		 		    	 		"Labor_Time numeric(11,2)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("templates", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates times with RecCount as the rowid alias and work_order required. status_id and
    * helper_flag are declared one character wide, and lat and lon share the numeric(16, 13)
    * declaration used in Contacts and WorkOrders.
    */
   private void buildTimesTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE TIMES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE times(" +
		 		     		"RecCount INTEGER PRIMARY KEY, " +
		 		     		"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
		 		    	 		"datetime_scheduled datetime, " +
		 		    	 		"crew_id NATIONAL CHARACTER VARYING (31), " +
		 		    	 		"status_id NATIONAL CHARACTER VARYING (1), " +
		 		    	 		"datetime_stamp datetime, " +
		 		    	 		"work_category NATIONAL CHARACTER VARYING (31), " +
		 		    	 		"previous_history NATIONAL CHARACTER VARYING (1), " +
		 		    	 		"helper_flag NATIONAL CHARACTER VARYING (1), " +
		 		            "lat numeric(16, 13), " +
		 		            "lon numeric(16, 13)); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("times", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates trans, a generic record with RecCount as the rowid alias, a one-character transtype,
    * and eleven fields named only by position. Field6, Field8 and Field11 are unbounded text, and
    * the rest are declared 64 or 512 wide. What each field holds is decided by the code that
    * writes a given transtype.
    */
   private void buildTransTable(SQLiteDatabase database)
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE TRANS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE trans( " +
		 		     	  	   "RecCount INTEGER PRIMARY KEY, " +
		 		     	  	   "transtype NATIONAL CHARACTER VARYING (1), " +
		 		  	            "Field1 national character varying (64), " +
			                   "Field2 national character varying (512), " +
			                   "Field3 national character varying (512), " +
			                   "Field4 national character varying (512), " +
			                   "Field5 national character varying (512), " +
			                   "Field6 ntext, " +
			                   "Field7 national character varying (512), " +
			                   "Field8 ntext, " +
			                   "Field9 national character varying (512), " +
			                   "Field10 national character varying (512), " +
			                   "Field11 ntext); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("trans", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates UDSubs, laid out as one field_value per peachtree_id, UDNumber and SubLine
    * combination, though no key enforces that. UDNumber and SubLine are int, as in SubLines.
    */
   private void buildUDSubsTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE UDSUBS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE UDSubs(" +
		 		    	 		"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		 		    	 		"UDNumber int, " +
		 		    	 		"SubLine int, " +
		 		    	 		"field_value ntext); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("UDSubs", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates update_table, pairing a table_name declared 80 wide with a datetime stamp. table_name
    * is free text, so nothing checks it against the names in TABLES.
    */
   private void buildUpdateTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE UPDATE TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE update_table(" +
		 		    	 		"table_name NATIONAL CHARACTER VARYING (80), " +
		 		    	 		"datetime_stamp datetime); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("update_table", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }   
   
   /**
    * Creates Vehicles with a required vehicle_id. mileage is text, so string comparison ranks
    * '99000' above '100000'. entry_time is datetime, which gets NUMERIC affinity.
    */
   private void buildVehicleTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE VEHICLES TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE Vehicles(" +
		 		     		"vehicle_id NATIONAL CHARACTER VARYING (31) NOT NULL, " +
		 		     		"vehicle_description NATIONAL CHARACTER VARYING (159), " +
		 		     		"mileage NATIONAL CHARACTER VARYING (6), " +
		 		  	 			"entry_time datetime); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("Vehicles", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates workcat with a required integer category_id and description, plus four numbered
    * groups of Bill_Type, Rate, UDNumber and SubLine. Rate1 is declared eleven wide and Rate2 to
    * Rate4 one wide; SQLite ignores declared widths, so all four store whatever string is written.
    */
   private void buildWorkCatTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE WORKCATS TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE workcat(" +
		 		     		"category_id integer not null, " +
		 		    	 		"category_description NATIONAL CHARACTER VARYING (159) NOT NULL, " +
		 		    	 		"billable_flag NATIONAL CHARACTER VARYING (1), " +
		 		    	 		"display_order integer, " +
		 		    	 		"Shop_Flag NATIONAL CHARACTER VARYING (1), " +
		 		    	 		"Bill_Type1 NATIONAL CHARACTER VARYING (255), " +
		 		    	 		"Rate1 NATIONAL CHARACTER VARYING (11), " +
		 		    	 		"UDNumber1 Int, " +
		 		    	 		"SubLine1 Int, " +
		 		    	 		"Bill_Type2 NATIONAL CHARACTER VARYING (255), " +
		 		    	 		"Rate2 NATIONAL CHARACTER VARYING (1), " +
		 	    	 	 		"UDNumber2 Int, " +
		 	    	 	 		"SubLine2 Int, " +
		 	    	 	 		"Labor_id NATIONAL CHARACTER VARYING (3), " +
		 	    	 	 		"Work_ID NATIONAL CHARACTER VARYING (255), " + 
		 	    	 	 		"Bill_Type3 NATIONAL CHARACTER VARYING (255), " +
		 	    	 	 		"Rate3  NATIONAL CHARACTER VARYING (1), " +
		 	    	 	 		"UDNumber3 Int, " +
		 	    	 	 		"SubLine3 Int, " +
		 	    	 	 		"Bill_Type4 NATIONAL CHARACTER VARYING (255), " +
		 	    	 	 		"Rate4 NATIONAL CHARACTER VARYING (1), " +
		 	    	 	 		"UDNumber4 Int, " +
		 	    	 	 		"SubLine4 Int, " +
		 	    	 	 		"Labor_id2 NATIONAL CHARACTER VARYING (3), " +
		 	    	 	 		"Labor_id3 NATIONAL CHARACTER VARYING (3), " + 
		 	    	 	 		"Labor_id4 NATIONAL CHARACTER VARYING (3) " +
		 	    	 	 		"); ");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("workcat", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
   /**
    * Creates WorkOrders with _id as the rowid alias; work_order and datetime_scheduled are the
    * only other required columns, and an insert missing either fails the NOT NULL constraint.
    * datetime_scheduled is text 24 wide, while dispatch_time, arrive_time and diagnostic_time are
    * datetime, so the first compares as text and the others under NUMERIC affinity.
    */
   private void buildWorkOrdersTable(SQLiteDatabase database) 
   {
	   try{
	     	database.beginTransaction();
	     	
	     	// ==========================================================================================
		 	// CREATE WORK ORDER TABLE
		 	// ==========================================================================================
	     	database.execSQL("CREATE TABLE WorkOrders(" +
	     			"_id INTEGER PRIMARY KEY, " +
	     			"work_order NATIONAL CHARACTER VARYING (8) NOT NULL, " +
	     			"first_name NATIONAL CHARACTER VARYING (50), " +
	     			"service_address NATIONAL CHARACTER VARYING (50),  " +
	     			"service_address_2 NATIONAL CHARACTER VARYING (50), " +
	     			"service_city NATIONAL CHARACTER VARYING (30), " +
	     			"service_state NATIONAL CHARACTER VARYING (20), " +
	     			"service_zip_code NATIONAL CHARACTER VARYING (10), " +
	     			"phones ntext, " +
	     			"map_code NATIONAL CHARACTER VARYING (50), " +
	     			"service_id NATIONAL CHARACTER VARYING (31), " +
	     			"length_requested NATIONAL CHARACTER VARYING (7), " +
	     			"office_comments ntext, " +
	     			"datetime_scheduled NATIONAL CHARACTER VARYING (24) NOT NULL, " +
	     			"last_name NATIONAL CHARACTER VARYING (30), " +
	     			"company_name NATIONAL CHARACTER VARYING (50), " +
	     			"time_scheduled NATIONAL CHARACTER VARYING (5), " +
	     			"customer_notes ntext, " +
	     			"security_notes ntext, " +
	     			"notify_flag NATIONAL CHARACTER VARYING (1), " +
	     			"part_discount NATIONAL CHARACTER VARYING (15), " +
		 			"labor_discount NATIONAL CHARACTER VARYING (15), " +
		 			"tax_rate NATIONAL CHARACTER VARYING (85), " +
		 			"ud1 ntext, ud2 ntext, ud3 ntext, ud4 ntext, ud5 ntext, ud6 ntext, ud7 ntext, ud8 ntext, ud9 ntext, " +
		 			"ud10 ntext, ud11 ntext, ud12 ntext, ud13 ntext, ud14 ntext, ud15 ntext, ud16 ntext, ud17 ntext, ud18 ntext, ud19 ntext, " +
		 			"service_description NATIONAL CHARACTER VARYING (159), " +
		 			"estimate_list ntext, " +
		 			"peachtree_id NATIONAL CHARACTER VARYING (85), " +
		 			"balance NATIONAL CHARACTER VARYING (10), " +
		 			"history ntext, " +
		 			"status ntext, " +
		 			"field_remarks ntext, " +
		 			"est_remarks ntext, " +
		 			"price_level NATIONAL CHARACTER VARYING (85), " +
		 			"po_number NATIONAL CHARACTER VARYING (85), " +
		 			"contact_status ntext, " +
		 			"install_date NATIONAL CHARACTER VARYING (24), " +
		 			"managed_by NATIONAL CHARACTER VARYING (85), " +
		 			"WO_list_title NATIONAL CHARACTER VARYING (1024), " +
		 			"associated_files ntext, " +
		 			"dispatch_time datetime, " +
		 			"arrive_time datetime, " +
		 			"diagnostic_time datetime, " +
		 			"timegrid_index integer, " +
		 			"office_work_order NATIONAL CHARACTER VARYING (7), " +
		 			"map_number NATIONAL CHARACTER VARYING (7), " +
		 			"special_needs ntext, " +
		 			"tech_id NATIONAL CHARACTER VARYING (31), " +
		 			"job_number NATIONAL CHARACTER VARYING (9), " +
		 			"AcctNum NATIONAL CHARACTER VARYING (99), " +
		 			"AssetNum integer, " +
		 			"lat numeric(16, 13), " +
		 			"lon numeric(16, 13), " +
		 			"scheduled_by NATIONAL CHARACTER VARYING (64), " +
		 			"AssetList ntext, " +
			        "price_override NATIONAL CHARACTER VARYING (11)," +
			        "service_color NATIONAL CHARACTER VARYING (11)," +
			        "wo_status NATIONAL CHARACTER VARYING(1)," +
			        "budget_hours numeric(11,2)," +
			        "actual_hours numeric(11,2)," +
			        "snow_sort_order integer);");
		    database.setTransactionSuccessful();
	   }catch(Exception ex){
		   Log.v("WorkOrders", "Not created");
		   
	   }finally{
		   database.endTransaction();
	   }
   }
   
 
   // ================================================================================
   // ON CREATE METHOD
   // ================================================================================
  @Override   
   public void onCreate(SQLiteDatabase database) {
	  // Each builder catches its own exceptions, so this catch sees only an exception raised
	  // outside a builder's try, such as from endTransaction in a finally block. In that case, the
	  // builders after the failing one do not run.
	  try{
		  // ==========================================================================================
		  // CREATE ALL TABLES
		  // ==========================================================================================  
		 
		 buildWorkOrdersTable(database);
	     // No table declares a foreign key, so each CREATE TABLE stands alone and the order of
	     // these calls does not matter to SQLite. The sequence follows neither TABLES nor
	     // alphabetical order, so compare by name when checking that the two lists agree.
	     buildJobsTable(database);
	     buildJobsServices(database);
	     buildJobsWorkCats(database);
	     buildJobsMaterials(database);
	     buildButtonsTable(database);
	     buildSignaturesTable(database);
	     buildEmployeeTable(database);
	     buildContactsTable(database);
	     buildPartsTable(database);
	     buildPartsInventoryTable(database);
	     buildPartCatsTable(database);
	     buildPartSubCat1Table(database);
	     buildPartSubCat2Table(database);
	     buildServicesTable(database);
	     buildServiceCatsTable(database);
	     buildCrewTimeTable(database);
	     buildTransTable(database);
	     buildCrewTable(database);
	     buildWorkCatTable(database);
	     buildPhaseTable(database);
	     buildMaterialsTable(database);
	     buildMaterialsSurveyTable(database);
	     buildRemarkCatsTable(database);
	     buildRemarksTable(database);
	     buildRouteTable(database);
	     buildRouteHeaderTable(database);
	     buildSubLinesTable(database);
	     buildUDSubsTable(database);
	     buildTimesTable(database);
	     buildSurveyTable(database);
	     buildEstimateTable(database);
	     buildTemplateTable(database);
	     buildTaxCodesTable(database);
	      buildMessageTable(database);
	     buildPopUpTable(database);
	     buildRecipientTable(database);
	     buildPriceLevelTable(database);
	     buildVehicleTable(database);
	     buildCrewRatesTable(database);
	     buildTasksTable(database);
	     buildAssetTypeTable(database);
	     buildAssetDataTable(database);
	     buildContactFilesTable(database);
	     buildContactAssetTable(database);
	     buildContactAssetDataTable(database);
	     buildUpdateTable(database);
	     buildFilePathsTable(database);
	     buildContactOverrideTable(database);
	     buildLaborOverrideHeaderTable(database);
	     buildLaborOverrideDetailTable(database);
		 buildShoppingListTable(database);
		 buildRemindersTable(database);
         buildDailyNoteTable(database);
		 buildPunchList(database);
	     
	     // ==========================================================================================
		 // REPORT FINISH
		 // ==========================================================================================
	     Log.v("Create Tables","All tables build successfully!");
	     
	  }catch(Exception error){
		  // Printed to standard error rather than through Log and not rethrown, so onCreate
		  // returns normally and SQLiteOpenHelper goes on to record the new version.
		  error.printStackTrace();
	  }
   }
   
   // ================================================================================
   // ON UPGRADE METHOD
   // ================================================================================
   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      // oldVersion and newVersion are not consulted. An upgrade from 45 to 46 and one from 1 to 46
      // take the same path: every table in TABLES is dropped and rebuilt empty, so rows stored
      // locally are lost.
      try {         
    	  // Nests inside SQLiteOpenHelper's transaction around onUpgrade, so the drops and the
    	  // recreation by onCreate below are committed together when the helper ends that outer
    	  // transaction.
    	  database.beginTransaction();
    	  String sTable="";
    	  
    	  // Walks TABLES by index in declaration order. IF EXISTS makes each drop a no-op for a
    	  // name the old database never had, so a table added in a later version does not stop the
    	  // loop.
    	  for (int t=0; t<TABLES.length; t++) {    		  
    		  sTable=TABLES[t];
    		  // Names are concatenated unquoted, which works because every entry is a plain
    		  // identifier of letters, digits and underscores.
    		  database.execSQL("DROP TABLE IF EXISTS " + sTable + ";"); 
    	  }
    	  
    	  // Marked and ended before onCreate, so the drop transaction is closed by the time the
    	  // builders open their own nested transactions.
    	  database.setTransactionSuccessful();
    	  database.endTransaction();  

        Log.v("DBHelper.onUpgrade", "RUNNING UPDATE!");
        // Reuses the first-install path, so the schema after an upgrade is exactly the schema a
        // new install gets.
        onCreate(database);
      }
      catch (Exception oException) { oException.printStackTrace(); }
   } // onUpgrade
}
