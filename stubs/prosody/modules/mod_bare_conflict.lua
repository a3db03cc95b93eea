-- Stands in for the maker's server's kick of an older session on a second login with the same resource: a bare
-- <stream:error><conflict/></stream:error> with no <text/> (prosody adds "Replaced by new connection"; the app
-- takes only the bare "stream:error (conflict)" as being logged in elsewhere).
module:hook("pre-session-close", function(event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		event.reason = { condition = "conflict" };
	end
end);
