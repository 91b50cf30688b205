INSERT INTO SDModule VALUES (7, 'cm_assets', TRUE, NULL), (8, 'cm_leases', FALSE, NULL);
UPDATE SDModule SET INTERNAL_FIELDS = 'sla_internal' WHERE NAME = 'request';
INSERT INTO Helpdesk VALUES (1, 'IT Desk', 'active', FALSE), (2, 'HR Desk', 'suspended', TRUE);
INSERT INTO SDUser VALUES (10), (11);
INSERT INTO AaaUser VALUES (10, 'Ann'), (11, 'Bob');
INSERT INTO AaaContactInfo VALUES (10, 'ann@example.com');
INSERT INTO SDUserType VALUES (10, 'technician'), (11, 'requester');
INSERT INTO CustomFunctionDetails (FUNCTIONID, APINAME, TYPE, MODULE_ID, SCRIPT, AUTHTOKEN, ISCALLBACKEXPOSED, HELPDESKID) VALUES
(100, 'req_action', 'customaction', 1, 'Map req_action(Map requestObj, Map context) { return requestObj; }', NULL, FALSE, 1),
(101, 'chg_action', 'customaction', 2, 'Map chg_action(Map changeObj, Map context) { return {}; }', NULL, FALSE, 1),
(102, 'task_action', 'customaction', 5, 'Map task_action(Map taskObj, Map context) { return {}; }', NULL, FALSE, 1),
(103, 'proj_action', 'customaction', 6, 'Map proj_action(Map projectObj, Map context) { return {}; }', NULL, FALSE, 1),
(104, 'prob_action', 'customaction', 3, 'Map prob_action(Map problemObj, Map context) { return {}; }', NULL, FALSE, 1),
(105, 'rel_action', 'customaction', 4, 'Map rel_action(Map releaseObj, Map context) { return {}; }', NULL, FALSE, 1),
(106, 'cm_action', 'customaction', 7, 'Map cm_action(Map customModuleObj, Map context) { return {}; }', NULL, FALSE, 1),
(107, 'report_job', 'schedule', NULL, 'Map report_job(Map reportObj) { return {}; }', NULL, FALSE, 1),
(108, 'global_fn', 'global', NULL, 'Map global_fn(String text) { return {}; }', NULL, FALSE, 1),
(109, 'hook_cb', 'callback', NULL, 'Map hook_cb(Map payload) { return {}; }', 'tok1', TRUE, 1),
(110, 'bad_script', 'global', NULL, 'Map bad_script() { if(true) { return {}; }', NULL, FALSE, 1),
(111, 'req_cond', 'conditional', 1, 'bool req_cond(Map requestObj, Map context) { return true; }', NULL, FALSE, 1),
(112, 'lease_action', 'customaction', 8, 'Map lease_action(Map customModuleObj, Map context) { return {}; }', NULL, FALSE, 1),
(113, 'hidden_cb', 'callback', NULL, 'Map hidden_cb(Map payload) { return {}; }', 'tok2', FALSE, 1);
INSERT INTO APIRecord VALUES
('request', 5, '/requests/5', '{"id": "5", "subject": "Printer down", "sla_internal": "x"}'),
('change', 6, '/changes/6', '{"id": "6", "title": "Upgrade"}'),
('task', 7, '/changes/6/tasks/7', '{"id": "7", "title": "Backup"}'),
('task', 8, '/tasks/8', '{"id": "8", "title": "Standalone"}'),
('problem', 9, '/problems/9', '{"id": "9", "title": "Outage"}'),
('release', 12, '/releases/12', '{"id": "12", "title": "R1", "deleted_time": null}'),
('release', 13, '/releases/13', '{"id": "13", "title": "R0", "deleted_time": {"value": "1"}}'),
('cm_assets', 14, '/cm_assets/14', '{"id": "14", "name": "Laptop"}');
INSERT INTO CustomQueryReport VALUES (1, 'Stored requests', 'SELECT ID FROM APIRecord WHERE ENTITY = ''request''');
INSERT INTO WFGroup VALUES (1, 'Default', 1), (2, 'Urgent', 2);
INSERT INTO WFRule (RULEID, NAME, DESCRIPTION, RULE_TYPE, IS_SUBRULE, MODULEID, GROUPID, CFCONDACTIONID, ORDERID) VALUES
(201, 'Notify', 'tell the team', 'custom_trigger', FALSE, 1, 1, NULL, 2),
(202, 'Escalate', NULL, 'custom_trigger', FALSE, 1, 2, NULL, 1),
(203, 'Sub', NULL, 'custom_trigger', TRUE, 1, NULL, NULL, 1),
(204, 'Parent', NULL, 'custom_trigger', FALSE, 1, 1, NULL, 3),
(205, 'Other', NULL, 'custom_trigger', FALSE, 1, 1, NULL, 4),
(206, 'Business', NULL, 'business_rules', FALSE, 1, 1, NULL, 1),
(207, 'Pre', NULL, 'pre_rules', FALSE, 1, NULL, NULL, 1),
(208, 'Conditional', NULL, 'custom_trigger', FALSE, 1, 1, 111, 5),
(209, 'After', NULL, 'rlc', FALSE, 1, NULL, NULL, 1),
(210, 'During', NULL, 'rlc', FALSE, 1, NULL, NULL, 2);
INSERT INTO WFAction VALUES (301), (302), (303), (304), (305), (306), (307), (309), (310);
INSERT INTO WFRule_Action_Map VALUES (201, 301), (202, 302), (203, 303), (204, 304), (205, 305), (206, 306), (207, 307), (209, 309), (210, 310);
INSERT INTO WFActionSubRule VALUES (304, 203);
INSERT INTO WFRuleCFMapping VALUES (301, 100), (302, 100), (303, 100), (305, 108), (306, 100), (307, 100), (309, 100), (310, 100), (310, 111);
INSERT INTO Lifecycle VALUES (401, 'Incident lifecycle', 'main', 1), (402, 'Service lifecycle', NULL, 1);
INSERT INTO Lifecycle_Transition_Map VALUES (401, 501), (402, 502), (402, 503);
INSERT INTO Transition_PostRule VALUES (501, 209);
INSERT INTO Transition_PreRule VALUES (501, 210), (502, 210), (503, 210);
INSERT INTO RuleDefinition VALUES (601, 'Change notify', REPEAT('x', 300), 'Change', 'POST', 1), (602, 'Change check', NULL, 'change', 'PRE', 2), (603, 'Change other', NULL, 'change', 'POST', 3);
INSERT INTO Rule_ActionsMap VALUES (601, 701), (602, 702), (603, 703);
INSERT INTO RuleCFMapping VALUES (701, 101), (702, 101), (703, 100);
INSERT INTO Schedule VALUES (801, 'Nightly', NULL), (802, 'Weekly', 'weekly run'), (803, 'Monthly', NULL);
INSERT INTO Custom_Schedule VALUES (801), (802), (803);
INSERT INTO Custom_Schedule_CFMapping VALUES (801, 107), (802, 107), (803, 108);
