-- A few records for the example: a help desk, a user, a request, a function and a workflow that uses it.
INSERT INTO Helpdesk VALUES (1, 'IT Desk', 'active', FALSE);
INSERT INTO SDUser VALUES (10);
INSERT INTO AaaUser VALUES (10, 'Ann');
INSERT INTO AaaContactInfo VALUES (10, 'ann@example.com');
INSERT INTO SDUserType VALUES (10, 'technician');
INSERT INTO APIRecord VALUES ('request', 5, '/requests/5', '{"id": "5", "subject": "Printer down"}');
INSERT INTO CustomFunctionDetails (FUNCTIONID, APINAME, TYPE, MODULE_ID, SCRIPT) VALUES
(100, 'notify_owner', 'customaction', 1, 'Map notify_owner(Map requestObj, Map context) { return {"message": "notified"}; }');
INSERT INTO WFGroup VALUES (1, 'Default', 1);
INSERT INTO WFRule (RULEID, NAME, DESCRIPTION, RULE_TYPE, IS_SUBRULE, MODULEID, GROUPID, ORDERID) VALUES (201, 'Notify owner', 'on create', 'custom_trigger', FALSE, 1, 1, 1);
INSERT INTO WFAction VALUES (301);
INSERT INTO WFRule_Action_Map VALUES (201, 301);
INSERT INTO WFRuleCFMapping VALUES (301, 100);
