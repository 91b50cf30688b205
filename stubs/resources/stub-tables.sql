-- The stubs' own tables: what the host program's services and API dispatcher read.
-- The help desk's modules; INTERNAL_FIELDS lists, comma separated, the record fields that the API keeps to itself.
CREATE TABLE SDModule (MODULEID BIGINT PRIMARY KEY, NAME VARCHAR(100), PREPOSTHOOKS BOOLEAN, INTERNAL_FIELDS VARCHAR(500));
INSERT INTO SDModule (MODULEID, NAME, PREPOSTHOOKS) VALUES (1, 'request', TRUE), (2, 'change', TRUE), (3, 'problem', TRUE), (4, 'release', TRUE), (5, 'task', TRUE), (6, 'project', TRUE);
-- The API's records: entity name, id, API path and the record's JSON.
CREATE TABLE APIRecord (ENTITY VARCHAR(100), ID BIGINT, PATH VARCHAR(250), RECORD VARCHAR);
CREATE TABLE Helpdesk (HELPDESKID BIGINT PRIMARY KEY, NAME VARCHAR(250), STATUS VARCHAR(50), RESTRICTED BOOLEAN);
CREATE TABLE SDUserType (USERID BIGINT PRIMARY KEY, USERTYPE VARCHAR(50));
CREATE TABLE CustomQueryReport (REPORTID BIGINT PRIMARY KEY, NAME VARCHAR(250), QUERY VARCHAR);
