-- Stand-in office database: the four tables the app's SQL reads and writes (H2 in MSSQLServer mode).
CREATE TABLE service_technicians (
	service_technician_id VARCHAR(20) PRIMARY KEY,
	tech_pwd VARCHAR(50),
	Send_Attach_Flag CHAR(1)
);
CREATE TABLE contact_files (
	peachtree_id VARCHAR(20),
	filepath VARCHAR(255),
	filename VARCHAR(255),
	title VARCHAR(255),
	ToPDA CHAR(1)
);
CREATE TABLE work_orders (
	work_order VARCHAR(20),
	datetime_scheduled DATETIME,
	dispatch_flag CHAR(1),
	dispatch_time DATETIME
);
CREATE TABLE Dispatch_table (
	work_order VARCHAR(20),
	datetime_scheduled DATETIME,
	datetime_stamp DATETIME,
	dispatch_flag CHAR(1),
	tech_id VARCHAR(20)
);
