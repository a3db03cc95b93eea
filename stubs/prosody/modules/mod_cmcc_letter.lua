-- Stands in for the maker's SMS fallback of a feather letter (<letter xmlns='urn:xmpp:letter'>): a letter to a user
-- who is offline goes out by SMS (no SMS leaves this machine), and its sender hears so as the status the app reads:
-- <message type='chat' from=domain><sms xmlns='urn:xmpp:sms'><id>the letter's id</id></sms></message>.
local st = require "util.stanza";

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	local letter = stanza:get_child("letter", "urn:xmpp:letter");
	if letter and not letter:get_child("read") and stanza.attr.id and stanza.attr.from then
		module:send(st.message({ type = "chat", from = module.host, to = stanza.attr.from })
			:tag("sms", { xmlns = "urn:xmpp:sms" }):tag("id"):text(stanza.attr.id):up():up());
	end
end, 10);
