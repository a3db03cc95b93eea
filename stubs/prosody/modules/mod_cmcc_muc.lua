-- Stands in for the maker's group-chat server, on prosody's MUC component: the room form has the fields the app
-- answers (members, discussion room, logging, nick change, registration, maximum users) and the members it names
-- become the room's members, the app's full JIDs taken as bare ones; a member (the owner too) may leave by
-- revoking its own membership; a member's message reaches every member, joined or not; members added, members
-- leaving or removed and the room's new name reach the members as the notices the app reads (muc#user items from
-- room/<nick>, <x xmlns='set-natural-name'>); the service's room list gives a user the hidden rooms it is a member of.
local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";
local mod_muc = module:depends("muc");

local function nick(who) -- the app's nicknames: the account before "_"
	return (jid.split(who) or ""):match("^[^_]+");
end

local function to_members(room, stanza, also)
	local targets = {};
	for member in room:each_affiliation() do
		targets[member] = true;
	end
	if also then
		targets[also] = true;
	end
	for member in pairs(targets) do
		local copy = st.clone(stanza);
		copy.attr.to = member;
		module:send(copy);
	end
end

local function notice(room, from, body)
	return st.message({ type = "groupchat", from = room.jid .. "/" .. nick(from), id = id.medium() })
		:tag("body"):text(body):up();
end

local extra = {
	{ name = "muc#roomconfig_roommembers", type = "jid-multi", label = "Members" },
	{ name = "muc#roomconfig_isdiscussionroom", type = "boolean", label = "Discussion room" },
	{ name = "muc#roomconfig_enablelogging", type = "boolean", label = "Log messages" },
	{ name = "x-muc#roomconfig_canchangenick", type = "boolean", label = "Members may change their nickname" },
	{ name = "x-muc#roomconfig_registration", type = "boolean", label = "Members may register" },
	{ name = "muc#roomconfig_maxusers", type = "list-single", label = "Maximum members", value = "0",
		options = { "0", "10", "20", "50", "100", "200" } },
};
module:hook("muc-config-form", function(event)
	for _, field in ipairs(extra) do
		table.insert(event.form, field);
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_roommembers", function(event)
	for _, member in ipairs(event.value or {}) do
		event.room:set_affiliation(true, member, "member");
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_roomname", function(event)
	local old = event.room:get_name();
	if old and event.value and event.value ~= old then
		to_members(event.room, notice(event.room, event.actor, event.value)
			:tag("x", { xmlns = "set-natural-name" }):text(event.value):up());
	end
end, 10);

local function affiliation_notice(room, actor, target, affiliation)
	local from = affiliation == "none" and target or actor;
	to_members(room, notice(room, from, affiliation == "none" and "退出群聊" or "加入群聊")
		:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" })
			:tag("item", { affiliation = affiliation, jid = target }):tag("actor", { jid = jid.bare(actor) }):up():up():up(),
		target);
end

module:hook("muc-set-affiliation", function(event)
	if event.actor and event.affiliation ~= event.previous_affiliation then
		affiliation_notice(event.room, event.actor, event.jid, event.affiliation);
	end
end);

-- a member (the owner too) leaves: <item affiliation='none' jid=own/>; the app names members by full JIDs
module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local stanza = event.stanza;
	for each in stanza.tags[1]:childtags("item") do
		each.attr.jid = each.attr.jid and jid.bare(each.attr.jid);
	end
	local item = stanza.tags[1]:get_child("item");
	local room = mod_muc.get_room_from_jid(jid.bare(stanza.attr.to));
	local me = jid.bare(stanza.attr.from);
	if room and item and item.attr.affiliation == "none" and item.attr.jid and jid.bare(item.attr.jid) == me
			and room:get_affiliation(me) then
		room:set_affiliation(true, me, "none");
		affiliation_notice(room, me, me, "none");
		event.origin.send(st.reply(stanza));
		return true;
	end
end, 10);

-- members who did not join speak and hear as occupants do
module:hook("muc-occupant-groupchat", function(event)
	local room, stanza = event.room, event.stanza;
	local affiliation = room:get_affiliation(event.from);
	if event.occupant or not (affiliation == "owner" or affiliation == "admin" or affiliation == "member") then
		return;
	end
	local from = stanza.attr.from;
	stanza.attr.from = room.jid .. "/" .. nick(event.from);
	room:broadcast_message(stanza);
	stanza.attr.from = from;
	return true;
end, 60);

module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	if not select(3, jid.split(stanza.attr.from)) then
		return; -- the room's own status messages stay with its occupants
	end
	local present = {};
	for _, occupant in room:each_occupant() do
		present[occupant.bare_jid] = true;
	end
	for member in room:each_affiliation() do
		if not present[member] then
			local copy = st.clone(stanza);
			copy.attr.to = member;
			module:send(copy);
		end
	end
end);

module:hook("host-disco-items", function(event)
	local user = jid.bare(event.stanza.attr.from);
	for room in mod_muc.all_rooms() do
		if room:get_hidden() and room:get_affiliation(user) then
			event.reply:tag("item", { jid = room.jid, name = room:get_name() }):up();
		end
	end
end, 10);
