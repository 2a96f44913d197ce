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
component_ports = { }
http_ports = { }
https_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "presence", "message", "iq", "ping", "pep" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "chat.local"
Component "muc.chat.local" "muc"
-- The rooms that the portal stand-in hands out (runs) and the app joins: created on first join,
-- open at once, and non-anonymous (occupants see each other's addresses, as OMEMO in rooms needs).
Component "conference.chat.local" "muc"
    muc_room_locking = false
    muc_room_default_public_jids = true
