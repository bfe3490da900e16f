-- Tables of the data source CS_C3 that the server's SQL names (H2).
CREATE TABLE IF NOT EXISTS tblAlarmeingang (FldText VARCHAR(255), Fld1 VARCHAR(255), Fld2 VARCHAR(255), Fld3 VARCHAR(255), Fld4 VARCHAR(255),
	FldTimeStamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS tblListen (fldID INT);
