-- Stands in for the maker's server keeping no transient pushes for an offline user: a message with the XEP-0334
-- hint <no-store xmlns='urn:xmpp:hints'/> (the platform's conference status pushes) is dropped instead of stored
-- (prosody 0.12's mod_offline keeps every message).
module:hook("message/offline/handle", function(event)
	if event.stanza:get_child("no-store", "urn:xmpp:hints") then
		return true;
	end
end, 10);
