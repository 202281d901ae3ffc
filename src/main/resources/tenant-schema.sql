-- The tenant database (PostgreSQL): the tables and columns that the module's SQL and its entity loads
-- (bos_user, bos_privacy_policy, bos_user_privacy_record, bas_immapping) read and write.
-- Flags are char(1) '1'/'0'. Ids are bigint.

-- Users: t_sec_user (entity bos_user), t_sec_user_u (login data), t_sec_user_l (names per locale),
-- t_sec_userposition (the departments of a user: entry entryentity of bos_user).
CREATE TABLE IF NOT EXISTS t_sec_user (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	ftruename varchar(255),
	fenable char(1) DEFAULT '1',
	femail varchar(100),
	fphone varchar(50),
	feid varchar(50),
	fuid bigint,
	fopenid varchar(100),
	fusertype varchar(20),
	fsimplepinyin varchar(255),
	ffullpinyin varchar(255),
	fidcard varchar(50),
	fbirthday timestamp,
	fgender varchar(20),
	favatar varchar(500)
);

CREATE TABLE IF NOT EXISTS t_sec_user_u (
	fid bigint NOT NULL PRIMARY KEY,
	fusername varchar(100),
	fpassword varchar(255),
	fpswhisstr text,
	fpsweffectivedate timestamp,
	fpswstrategyid bigint,
	fisactived char(1) DEFAULT '0',
	fisregisted char(1) DEFAULT '0',
	fisforbidden char(1) DEFAULT '0',
	fislocked char(1) DEFAULT '0',
	flockedtime timestamp,
	ferrcount integer DEFAULT 0,
	flastlogintime timestamp,
	flastloginip varchar(100),
	fexternaluuid varchar(100)
);

CREATE TABLE IF NOT EXISTS t_sec_user_l (
	fid bigint NOT NULL,
	flocaleid varchar(20) NOT NULL,
	ftruename varchar(255),
	PRIMARY KEY (fid, flocaleid)
);

CREATE TABLE IF NOT EXISTS t_sec_userposition (
	fid bigint NOT NULL,
	fdptid bigint
);

CREATE TABLE IF NOT EXISTS t_bas_userdefaultorg (
	fuserid bigint NOT NULL PRIMARY KEY,
	forgid bigint,
	fbizpartnerid bigint
);

CREATE TABLE IF NOT EXISTS t_bas_user_paras_config (
	fuserid bigint NOT NULL PRIMARY KEY,
	ffirstnewportal char(1),
	fnewportal char(1)
);

CREATE TABLE IF NOT EXISTS t_sec_ipcontrol (
	fip varchar(255),
	fenable char(1),
	fuserid bigint,
	fdepartmentid bigint
);

-- Password strategies.
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fstatus char(1),
	fenable char(1),
	fdefault char(1),
	fcreatorid bigint,
	fcreatetime timestamp,
	fmodifierid bigint,
	fmodifytime timestamp,
	fmasterid bigint,
	fdisablerid bigint,
	fdisabledate timestamp,
	fisrequirechange char(1),
	fminlength integer,
	fisletter char(1),
	fisnumber char(1),
	fisspecial char(1),
	fhascaseletter char(1),
	frepeattimes integer,
	fweakpsw char(1),
	flogincheckstgy char(1),
	fneedverifycode char(1),
	fenablegraphiccode char(1),
	fvercodectrl integer,
	fenablesmscode char(1),
	fsmscount integer,
	fenablelock char(1),
	flockcount integer,
	flockterm integer,
	fvalidity integer,
	fforewarnday integer,
	floginoptions varchar(20)
);

-- Columns in this order: the module inserts rows without a column list.
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy_l (
	fpkid varchar(36) NOT NULL PRIMARY KEY,
	fid bigint NOT NULL,
	flocaleid varchar(20),
	fname varchar(255),
	fdescription varchar(255)
);

CREATE TABLE IF NOT EXISTS t_perm_weakpsw (
	fpsw varchar(255)
);

-- Privacy policies (entity bos_privacy_policy) and what users signed (entity bos_user_privacy_record).
CREATE TABLE IF NOT EXISTS t_sec_privacypolicy (
	fid bigint NOT NULL PRIMARY KEY,
	ftype varchar(20),
	fstatus char(1)
);

CREATE TABLE IF NOT EXISTS t_sec_userprivacyrecord (
	fid bigint NOT NULL PRIMARY KEY,
	fuserid bigint,
	fprivacypolicyid bigint,
	foptime timestamp,
	fclienttype varchar(50),
	flocaleid varchar(20),
	fopflag char(1)
);

-- Third-party accounts bound to users (entity bas_immapping).
CREATE TABLE IF NOT EXISTS t_bas_immapping (
	fid bigint NOT NULL PRIMARY KEY,
	fimtypeid bigint,
	fuserid bigint,
	fopenid varchar(255)
);

-- System parameters and login settings.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
	fid bigint NOT NULL PRIMARY KEY,
	fappid varchar(50),
	fformid varchar(100)
);

CREATE TABLE IF NOT EXISTS t_bas_sysparameter (
	fparamid bigint,
	forgid bigint,
	fviewtypeid varchar(50),
	fsubsystem varchar(255),
	fdata text
);

CREATE TABLE IF NOT EXISTS t_bas_default_params (
	fid bigint NOT NULL PRIMARY KEY,
	fparam_key varchar(255),
	fparam_value text,
	fparam_type varchar(50)
);

CREATE TABLE IF NOT EXISTS t_bas_login_config (
	fid bigint NOT NULL PRIMARY KEY,
	fkey varchar(255),
	fvalue text,
	fis_syn_common char(1),
	flocaleid varchar(20)
);

-- Open API services and third-party apps.
CREATE TABLE IF NOT EXISTS t_open_apiservice (
	fid bigint NOT NULL PRIMARY KEY,
	furl varchar(255),
	furlformat varchar(255),
	fallowguest char(1),
	fenable char(1)
);

CREATE TABLE IF NOT EXISTS t_open_3rdapps (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fstatus char(1),
	fenable char(1),
	fcreatorid bigint,
	fcreatetime timestamp,
	fmodifierid bigint,
	fmodifytime timestamp,
	fmasterid bigint,
	fsyspwd varchar(255),
	flastenabletime timestamp,
	flaststoptime timestamp,
	fpublickey text,
	fwhitelist text,
	fisbasicauth char(1)
);

CREATE TABLE IF NOT EXISTS t_open_3rdapps_basicauth (
	fid bigint NOT NULL PRIMARY KEY,
	fagentuserid bigint,
	fbasesigncode varchar(255),
	fstatus char(1)
);

-- Sign-in apps of outside services.
CREATE TABLE IF NOT EXISTS t_bas_dingding (
	fappkey varchar(100),
	fappsecret varchar(255)
);

CREATE TABLE IF NOT EXISTS t_bas_fly_book (
	fappid varchar(100),
	fappsecret varchar(255)
);

CREATE TABLE IF NOT EXISTS t_bas_wxgzh (
	fappid varchar(100),
	fsecret varchar(255)
);

CREATE TABLE IF NOT EXISTS t_bas_wxqyh (
	fcorpid varchar(100),
	fagentid varchar(100),
	fcorpsecret varchar(255)
);

-- Mail channel and message templates.
CREATE TABLE IF NOT EXISTS t_msg_channel (
	fcategory varchar(50),
	fsmtphost varchar(255),
	fsmtpport varchar(20),
	fusername varchar(255),
	fpassword varchar(255),
	ffromaccount varchar(255),
	fdomain varchar(255),
	ftls char(1),
	fconfig text
);

CREATE TABLE IF NOT EXISTS t_msg_template (
	fid bigint NOT NULL PRIMARY KEY,
	fmsgscene varchar(100),
	fmsgchannel varchar(50),
	fmsgentity varchar(100)
);

CREATE TABLE IF NOT EXISTS t_msg_template_l (
	fid bigint NOT NULL,
	flocaleid varchar(20) NOT NULL,
	fmsgtemplate text,
	PRIMARY KEY (fid, flocaleid)
);

-- Control schemas (templates) and their files.
CREATE TABLE IF NOT EXISTS t_meta_ctlschema (
	fid bigint NOT NULL PRIMARY KEY,
	fschemaid varchar(100),
	fversion varchar(50),
	fpreviewimg text
);

CREATE TABLE IF NOT EXISTS t_meta_ctlschemadetail (
	fid bigint NOT NULL,
	fentryid varchar(100),
	fseq integer,
	ffilecontent text,
	ffilecontent_tag text,
	ffiletype varchar(50),
	ffilename varchar(255),
	ffilefullpath varchar(500)
);

-- The languages enabled in the data center's language settings (the platform's internationalisation service).
CREATE TABLE IF NOT EXISTS t_inte_enabledlang (
	fnumber varchar(20) NOT NULL PRIMARY KEY,
	fname varchar(100),
	fisdefault char(1) DEFAULT '0',
	fseq integer
);

-- Attachment records of the platform's attachment service (FormService.getAttachmentUrlsByPkId): the
-- files attached to a record (finterid), their path on the file server, name and type.
CREATE TABLE IF NOT EXISTS t_bd_attachment (
	fid bigint NOT NULL PRIMARY KEY,
	finterid varchar(100),
	ffilepath varchar(500),
	fname varchar(255),
	ftype varchar(50)
);

-- Setup-console users, read through the tenant database by MCLoginUserService.
CREATE TABLE IF NOT EXISTS t_mc_user (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	ftruename varchar(255),
	fphone varchar(50),
	fpassword varchar(255),
	fenable char(1)
);

-- Shared links (ShareUrlService): the share id in the link, the sharing user, data center, form, language and expiry.
CREATE TABLE IF NOT EXISTS t_bas_shareurl (
	fid varchar(100) NOT NULL PRIMARY KEY,
	fuserid bigint,
	faccountid varchar(50),
	fformid varchar(100),
	flocaleid varchar(20),
	fexpiretime timestamp
);

-- Licences (no rows are made).
CREATE TABLE IF NOT EXISTS t_lic_license (
	fprodinstcode varchar(100),
	fexpdate timestamp
);

CREATE TABLE IF NOT EXISTS t_lic_licensedetail (
	fgroupid bigint,
	ftotalcount integer
);

-- CURDATE() as the password strategy's SQL calls it
CREATE OR REPLACE FUNCTION curdate() RETURNS date AS 'SELECT current_date' LANGUAGE sql;
