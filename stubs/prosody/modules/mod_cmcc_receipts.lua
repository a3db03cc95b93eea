-- Stands in for the maker's server side of its receipts (urn:cmcc:xmpp:receipts): the client turns receipts on
-- with <iq type='set' to=domain><request xmlns='urn:cmcc:xmpp:receipts'/></iq> at login, then acknowledges each
-- message it got with <message to=domain><received xmlns='urn:cmcc:xmpp:receipts' id=.../></message>; the server
-- hands that on to the message's sender as the XEP-0184 receipt (<received xmlns='urn:xmpp:receipts' id=.../>)
-- the sender's client waits for. A message kept for an offline receiver is receipted when the server keeps it.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local xmlns = "urn:cmcc:xmpp:receipts";

local senders = {}; -- "<receiver's bare JID> <message id>" -> the sender's JID, for chat messages routed here

local function remember(event)
	local stanza = event.stanza;
	if stanza.attr.type == "chat" and stanza.attr.id and stanza.attr.from and stanza:get_child("body") then
		senders[jid_bare(stanza.attr.to) .. " " .. stanza.attr.id] = stanza.attr.from;
	end
end
module:hook("message/bare", remember, 10);
module:hook("message/full", remember, 10);

local function receipt(receiver, id)
	local key = receiver .. " " .. tostring(id);
	local sender = senders[key];
	if sender then
		senders[key] = nil;
		module:send(st.message({ from = receiver, to = sender }):tag("received", { xmlns = "urn:xmpp:receipts", id = id }));
	end
end

module:hook("message/offline/handle", function(event)
	if event.stanza.attr.to then
		receipt(jid_bare(event.stanza.attr.to), event.stanza.attr.id);
	end
end, 10);

module:hook("iq-set/host/" .. xmlns .. ":request", function(event)
	event.origin.cmcc_receipts = true;
	event.origin.send(st.reply(event.stanza));
	return true;
end);

module:hook("message/host", function(event)
	local received = event.stanza:get_child("received", xmlns);
	if not received then
		return;
	end
	if event.origin.username then
		receipt(event.origin.username .. "@" .. event.origin.host, received.attr.id);
	end
	return true;
end);
