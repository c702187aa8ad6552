-- Stand-in for the host platform's workflow tables that the plug-ins read, created on the workflow route.
-- A deployed process: its definition row (t_wf_procdef) and its BPMN JSON (t_wf_gebytearray).
CREATE TABLE IF NOT EXISTS t_wf_procdef (fid BIGINT, fresourceid BIGINT);
CREATE TABLE IF NOT EXISTS t_wf_gebytearray (fid BIGINT, fcontent CLOB);
