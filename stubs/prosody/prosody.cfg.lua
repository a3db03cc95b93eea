-- Prosody 0.12 config: the XMPP server the app logs in to (stands in for the maker's own XMPP server).
-- Started by stubs/prosody/run.sh; give this file by its absolute path.
-- Env: PROSODY_RUN_DIR (data, pid, log; default <this folder>/run), PROSODY_PORT (default 5222),
-- PROSODY_DOMAIN (default 127.0.0.1: the host of "openfire" in the backend stand-in's appcheck answer,
-- which Smack uses as the service name), PROSODY_COMPONENT_PORT (default PROSODY_PORT + 125: the port of the
-- platform account's component, stubs/server/java/stubs/backend/Platform.java).
local here = prosody.paths.config
local run = ENV_PROSODY_RUN_DIR or (here .. "/run")
local domain = ENV_PROSODY_DOMAIN or "127.0.0.1"

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
certificates = run .. "/certs"
plugin_paths = { here .. "/modules" }
log = { { levels = { min = ENV_PROSODY_LOG_LEVEL or "info" }, to = "file", filename = run .. "/prosody.log" } }

modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "offline", "ping", "time", "version", "uptime", "register", "cmcc_receipts", "cmcc_history", "cmcc_groups", "cmcc_letter", "bare_conflict", "eas_accounts", "no_store" }
modules_disabled = { "s2s" }
c2s_ports = { tonumber(ENV_PROSODY_PORT or "5222") }
c2s_interfaces = { "127.0.0.1" }
component_ports = { tonumber(ENV_PROSODY_COMPONENT_PORT or "0") > 0 and tonumber(ENV_PROSODY_COMPONENT_PORT) or tonumber(ENV_PROSODY_PORT or "5222") + 125 }
component_interfaces = { "127.0.0.1" }
s2s_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
authentication = "internal_plain"
-- the messages users got, for the history server stand-in (mod_cmcc_history, stubs/server/.../History.java)
cmcc_archive_file = run .. "/archive.jsonl"
storage = "internal"

VirtualHost (domain)

Component ("conference." .. domain) "muc"
	restrict_room_creation = false
	modules_enabled = { "cmcc_muc" }

-- the platform's push account: the backend stand-in connects here (Platform.java)
Component ("pubacct." .. domain)
	component_secret = "platform-secret"
