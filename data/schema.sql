-- Tables the server reads by fixed name (MariaDB). Load with: mysql -h 127.0.0.1 -u root test < data/schema.sql

-- Settings per module in java.util.Properties form; mid 0 holds the kernel settings.
CREATE TABLE IF NOT EXISTS config (
  mid int NOT NULL,
  data text NOT NULL,
  PRIMARY KEY (mid)
);

-- Named values kept by the server, e.g. closed_date_<type> of ClosedDateChecker.
CREATE TABLE IF NOT EXISTS setup_value (
  name varchar(100) NOT NULL,
  value text NOT NULL,
  PRIMARY KEY (name)
);

-- Users (UserMap) and their groups (ClosedDateChecker, closed.date.groups.id).
CREATE TABLE IF NOT EXISTS user (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(150) NOT NULL DEFAULT '',
  title varchar(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS user_group (
  uid int NOT NULL,
  gid int NOT NULL,
  PRIMARY KEY (uid, gid)
);

-- Contracts: the title is the web login; super_id > 0 marks a sub-contract of that contract,
-- is_super = 1 a super-contract; date2 NULL means open-ended.
CREATE TABLE IF NOT EXISTS contract (
  id int NOT NULL AUTO_INCREMENT,
  title varchar(150) NOT NULL,
  pswd varchar(150) NOT NULL DEFAULT '',
  status int NOT NULL DEFAULT 0,
  date1 date NULL DEFAULT NULL,
  date2 date NULL DEFAULT NULL,
  super_id int NOT NULL DEFAULT 0,
  is_super tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  UNIQUE KEY title (title),
  KEY super_id (super_id)
);

-- One-time passwords: each logs in to its contract once and is then deleted.
CREATE TABLE IF NOT EXISTS contract_password_once (
  pswd varchar(150) NOT NULL,
  cid int NOT NULL,
  PRIMARY KEY (pswd)
);

-- Web logon journal of a contract: the last attempt with counters of good (ok) and failed (error) logons.
CREATE TABLE IF NOT EXISTS contract_logon_last (
  cid int NOT NULL,
  dt datetime NOT NULL,
  ip varchar(64) NOT NULL DEFAULT '',
  ok int NOT NULL DEFAULT 0,
  error int NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

-- pswd_type: c - the contract's password, a - the admin password, p - a one-time password.
CREATE TABLE IF NOT EXISTS contract_logon_ok (
  cid int NOT NULL,
  dt datetime NOT NULL,
  ip varchar(64) NOT NULL DEFAULT '',
  session_id varchar(100) NOT NULL DEFAULT '',
  pswd_type char(1) NOT NULL DEFAULT '',
  KEY cid_dt (cid, dt)
);

-- cid -1: a login that matched no contract (web.error.all).
CREATE TABLE IF NOT EXISTS contract_logon_error (
  cid int NOT NULL,
  dt datetime NOT NULL,
  ip varchar(64) NOT NULL DEFAULT '',
  login varchar(150) NOT NULL DEFAULT '',
  KEY cid_dt (cid, dt)
);
