-- Stands in for the maker's account link between its EAS backend and its XMPP server: an account registered,
-- activated or given a new password through the EAS paths logs in to XMPP with that password at once. The
-- backend stand-in (its platform component, stubs/server/java/stubs/backend/Platform.java) sends
-- <iq type='set' to=domain><account xmlns='urn:stubs:eas:accounts' user=... password=.../></iq>; only that
-- component is heard. A new password does not end the account's open sessions (the app signs out itself after
-- changing it).
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local xmlns = "urn:stubs:eas:accounts";

module:hook("iq-set/host/" .. xmlns .. ":account", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.from ~= "pubacct." .. module.host then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local account = stanza.tags[1];
	local user, password = account.attr.user, account.attr.password;
	local ok, err;
	if usermanager.user_exists(user, module.host) then
		ok, err = hosts[module.host].users.set_password(user, password);
	else
		ok, err = usermanager.create_user(user, password, module.host);
	end
	origin.send(ok and st.reply(stanza) or st.error_reply(stanza, "cancel", "internal-server-error", err));
	return true;
end);
