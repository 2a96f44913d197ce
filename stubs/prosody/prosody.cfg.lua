-- STAND-IN host config: the project's own Debian prosody on loopback, for runs and tests.
-- stubs/prosody/start runs it in the foreground with its files under $TMPDIR/silento-prosody.
local work = os.getenv("PROSODY_WORK") or ((os.getenv("TMPDIR") or "/tmp") .. "/silento-prosody")
daemonize = false
run_as_root = true
prosody_user = "root"
certificates = work .. "/certs"
pidfile = work .. "/prosody.pid"
data_path = work .. "/data"
log = { info = work .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
s2s_ports = { }
component_ports = { 15347 }
http_ports = { 15280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "presence", "message", "iq", "ping", "pep", "blocklist", "mam", "register" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "chat.local"
    -- onboarding invites (XEP-0401): the invite ad-hoc command for this host's users; brand.example offers none
    modules_enabled = { "invites", "invites_adhoc" }
-- the consumer brand domain that ConsumerActivation names as a constant, so its repair runs against this host
VirtualHost "brand.example"
Component "muc.chat.local" "muc"
-- the UnifiedPush server stand-in (stubs/portal/co/silento/stubs/PushServerStub.java) joins as this component
Component "up.chat.local"
    component_secret = "silento-push-stand-in"
-- Uploads (XEP-0363): the chat's attachments go here over HTTP on loopback.
Component "upload.chat.local" "http_file_share"
    http_host = "127.0.0.1"
    http_external_url = "http://127.0.0.1:15280/"
-- The rooms that the portal stand-in hands out (runs) and the app joins: created on first join,
-- open at once, and non-anonymous (occupants see each other's addresses, as OMEMO in rooms needs).
Component "conference.chat.local" "muc"
    muc_room_locking = false
    muc_room_default_public_jids = true
    muc_room_default_public = true -- listed to channel discovery
