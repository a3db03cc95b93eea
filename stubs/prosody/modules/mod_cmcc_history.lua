-- Stands in for the maker's message history on its XMPP server. Each chat or group message a user gets is
-- written, with its time, as a line of JSON {owner, peer, id, time, xml} to the file cmcc_archive_file, which the
-- history server stand-in reads (stubs/server/java/stubs/backend/History.java, /hms/manage/...). A user who comes
-- online gets, of each conversation's offline messages (with a user or a group), the newest one with the count of
-- all of them (<x xmlns='cmcc:offline:pushpull:count'>N</x>); the client pulls the others from the history server.
-- Everything else kept offline (the platform's pushes, receipts) comes as it is.
local st = require "util.stanza";
local json = require "util.json";
local datetime = require "util.datetime";
local now = require "util.time".now;
local jid_bare, jid_split = require "util.jid".bare, require "util.jid".split;

local file = module:get_option_string("cmcc_archive_file", prosody.paths.data .. "/archive.jsonl");
local offline = module:open_store("offline", "archive");

local function is_message(stanza)
	local t = stanza.attr.type;
	return (t == "chat" or t == "groupchat") and stanza.attr.id and stanza.attr.from and stanza:get_child("body");
end

local function archive(event)
	local stanza = event.stanza;
	if not is_message(stanza) then
		return;
	end
	local owner = jid_bare(stanza.attr.to);
	local _, _, nick = jid_split(stanza.attr.from);
	if stanza.attr.type == "groupchat" and nick and nick == jid_split(owner):match("^[^_]+") then
		return; -- a member's own group message coming back
	end
	local when = now();
	local copy = st.clone(stanza):tag("delay", { xmlns = "urn:xmpp:delay", from = module.host, stamp = datetime.datetime(math.floor(when)) }):up();
	local f = io.open(file, "a");
	if f then
		f:write(json.encode({ owner = owner, peer = jid_bare(stanza.attr.from), id = stanza.attr.id,
			time = math.floor(when * 1000), xml = tostring(copy) }), "\n");
		f:close();
	end
end
module:hook("message/bare", archive, 10);
module:hook("message/full", archive, 10);

module:hook("message/offline/broadcast", function(event)
	local origin = event.origin;
	local data = offline:find(origin.username);
	if not data then
		return;
	end
	local newest, count, order = {}, {}, {};
	for _, stanza, when in data do
		stanza:tag("delay", { xmlns = "urn:xmpp:delay", from = origin.host, stamp = datetime.datetime(when) }):up();
		local _, peer_host = jid_split(stanza.attr.from);
		if is_message(stanza) and (peer_host == origin.host or peer_host == "conference." .. origin.host) then
			local peer = jid_bare(stanza.attr.from);
			if not newest[peer] then
				table.insert(order, peer);
			end
			newest[peer], count[peer] = stanza, (count[peer] or 0) + 1;
		else
			origin.send(stanza);
		end
	end
	for _, peer in ipairs(order) do
		local stanza = newest[peer];
		if count[peer] > 1 then
			stanza:tag("x", { xmlns = "cmcc:offline:pushpull:count" }):text(tostring(count[peer])):up();
		end
		origin.send(stanza);
	end
	offline:delete(origin.username);
	return true;
end, 10);
