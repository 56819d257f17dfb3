-- The tables that is.meldetix.bird.jaas.security.JdbcLoginModule reads and writes.
-- password: PBKDF2 (128 hex digits) or, until the first login, the MD5 of the password (32 hex digits).
CREATE TABLE IF NOT EXISTS ss_users (
	user_id INT PRIMARY KEY,
	username VARCHAR(100) NOT NULL UNIQUE,
	fullname VARCHAR(200),
	password VARCHAR(128),
	email VARCHAR(200),
	lang VARCHAR(10),
	is_deleted INT DEFAULT 0 NOT NULL,
	is_verified INT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS ss_userroles (
	role_id INT PRIMARY KEY,
	rolename VARCHAR(100) NOT NULL,
	is_deleted INT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS ss_userrolemap (
	user_id INT NOT NULL REFERENCES ss_users(user_id),
	role_id INT NOT NULL REFERENCES ss_userroles(role_id),
	PRIMARY KEY (user_id, role_id)
);
-- One row per login (action LOGIN) and per wrong password (FAILED_LOGIN); document_id is the user's id
CREATE TABLE IF NOT EXISTS ss_history (
	document_id INT,
	user_id INT,
	stamp TIMESTAMP,
	action VARCHAR(50),
	datatype VARCHAR(50)
);
