-- Stands in for the user side of the maker's group chat on its XMPP server: a group message sent to a member's
-- bare address (the members never join the rooms, see mod_cmcc_muc) reaches the member's resources, else waits
-- offline; and the presence that answers a room's creation lists its status codes with 201 last, the order the
-- app's Smack (which keeps only the last code) accepts.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

module:hook("message/bare/groupchat", function(event)
	local stanza = event.stanza;
	local user = prosody.bare_sessions[stanza.attr.to];
	local sent;
	for _, session in ipairs(user and user.top_resources or {}) do
		sent = session.send(stanza) or sent;
	end
	if not sent then
		module:fire_event("message/offline/handle", { username = (jid_split(stanza.attr.to)), origin = event.origin, stanza = stanza });
	end
	return true;
end);

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then
		return;
	end
	local created = false;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then
			created = true;
			return nil;
		end
		return tag;
	end);
	if created then
		x:add_direct_child(st.stanza("status", { code = "201" }));
	end
end, 10);
