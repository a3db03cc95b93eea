-- Stands in for the maker's server side of its receipts switch (urn:cmcc:xmpp:receipts): the client turns
-- receipts on with <iq type='set' to=domain><request xmlns='urn:cmcc:xmpp:receipts'/></iq> at login, then
-- acknowledges each message with <message to=domain><received xmlns='urn:cmcc:xmpp:receipts' id=.../></message>.
local st = require "util.stanza";
local xmlns = "urn:cmcc:xmpp:receipts";

module:hook("iq-set/host/" .. xmlns .. ":request", function(event)
	event.origin.cmcc_receipts = true;
	event.origin.send(st.reply(event.stanza));
	return true;
end);

module:hook("message/host", function(event)
	if event.stanza:get_child("received", xmlns) then
		return true;
	end
end);
