-- The setup console's own database (MySQL/MariaDB), run by the setup wizard through the mysql client
-- (MCServerAction.doSetting, Database.exeSqlFile): the tables and columns that the wizard and the one-step
-- install (MCInstall) read and write, and the rows that the install updates.

-- the connection of the setup console's database (one row, fid 1), and its name
CREATE TABLE IF NOT EXISTS t_mc_dbconnection (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fstatus char(1),
	fcreatorid bigint,
	fmodifierid bigint,
	fenable char(1),
	fcreatetime datetime,
	fmodifytime datetime,
	fmasterid bigint,
	fip varchar(500),
	fpassword varchar(500),
	fusername varchar(100),
	fdbtype varchar(50),
	fport int,
	fconnectstatus char(1),
	finstancename varchar(100),
	finstancename_enp varchar(100)
);

CREATE TABLE IF NOT EXISTS t_mc_dbconnection_l (
	fpkid varchar(36) NOT NULL PRIMARY KEY,
	fid bigint,
	flocaleid varchar(20),
	fname varchar(255)
);

-- the setup console's own settings: the value by id, the key in the _l table
CREATE TABLE IF NOT EXISTS t_mc_selfconf (
	fid bigint NOT NULL PRIMARY KEY,
	fvalue text
);

CREATE TABLE IF NOT EXISTS t_mc_selfconf_l (
	fpkid varchar(36) NOT NULL PRIMARY KEY,
	fid bigint,
	flocaleid varchar(20),
	fkey varchar(255)
);

-- the settings common to the clusters (mc.server.url, the log configurations...)
CREATE TABLE IF NOT EXISTS t_mc_commonconf (
	fid bigint NOT NULL PRIMARY KEY,
	fvalue longtext
);

-- the web and service log configurations that the one-step install writes
INSERT IGNORE INTO t_mc_commonconf (fid) VALUES (612946159022900227), (612923093110752256);

CREATE TABLE IF NOT EXISTS t_mc_commonconf_l (
	fpkid varchar(36) NOT NULL PRIMARY KEY,
	fid bigint,
	flocaleid varchar(20),
	fkey varchar(255)
);

-- the machines (the one-step install writes this machine)
CREATE TABLE IF NOT EXISTS t_mc_machine (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fstatus char(1),
	fcreatorid bigint,
	fmodifierid bigint,
	fenable char(1),
	fcreatetime datetime,
	fmodifytime datetime,
	fmasterid bigint,
	fip varchar(500),
	fport int,
	floginuser varchar(100),
	floginpassword varchar(500)
);

CREATE TABLE IF NOT EXISTS t_mc_machine_l (
	fpkid varchar(36) NOT NULL PRIMARY KEY,
	fid bigint,
	flocaleid varchar(20),
	fname varchar(255)
);

-- the environments (the one-step install updates the paths and addresses of its environment)
CREATE TABLE IF NOT EXISTS t_mc_environment (
	fid bigint NOT NULL PRIMARY KEY,
	fstatic_rs_path varchar(500),
	fappstoremachineid bigint,
	fstatic_rs_machineid bigint,
	fpath varchar(500),
	furl varchar(500),
	fzkurl varchar(500),
	fserviceurl varchar(500)
);

-- the environment whose paths and addresses the one-step install writes
INSERT IGNORE INTO t_mc_environment (fid) VALUES (678095010368848896);
