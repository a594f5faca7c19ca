-- Run by H2 (INIT=RUNSCRIPT) each time a connection to the in-memory database opens.
CREATE TABLE IF NOT EXISTS ADM_SCRIPT_KEY (
    SCRIPT_KEY CHAR(24) NOT NULL PRIMARY KEY,
    SCRIPT_ID VARCHAR(200) NOT NULL
);
