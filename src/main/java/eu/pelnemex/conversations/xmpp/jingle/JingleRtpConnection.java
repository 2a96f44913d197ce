package eu.pelnemex.conversations.xmpp.jingle;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.CallIntegration;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;
import eu.pelnemex.conversations.xmpp.manager.JingleMessageManager;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One call between the account and a contact: proposed by message (XEP-0353), then a Jingle RTP
 * session (XEP-0166, XEP-0167) over ICE-UDP (XEP-0176) whose media runs through WebRTC. Its
 * events run on its manager's executor; a screen reads {@link #getEndUserState()}. At its end it
 * leaves a call row (a type-6 message) in the chat.
 */
public class JingleRtpConnection implements WebRTCWrapper.EventCallback, CallIntegration.Callback {

    public static final String NS_JINGLE = "urn:xmpp:jingle:1";
    public static final String NS_RTP = "urn:xmpp:jingle:apps:rtp:1";
    public static final String NS_ICE_UDP = "urn:xmpp:jingle:transports:ice-udp:1";
    public static final String NS_DTLS = "urn:xmpp:jingle:apps:dtls:0";
    /** A call row's body when the call never connected and nobody declined it; else the seconds it was connected, or DECLINED. */
    public static final String MISSED = "missed";
    public static final String DECLINED = "declined";

    public final JingleManager manager;
    public final Account account;
    public final String sessionId;
    public final boolean initiator;
    public final Set<Media> media;
    public final long startTime = System.currentTimeMillis();
    private volatile Jid with;
    private volatile RtpEndUserState state;
    private CallIntegration callIntegration;
    private WebRTCWrapper webRTCWrapper;
    private final List<String> contentNames = new ArrayList<>();
    private long connectedAt;
    private boolean declined;

    public JingleRtpConnection(JingleManager manager, Jid with, String sessionId, boolean initiator, Set<Media> media) {
        this.manager = manager;
        this.account = manager.connection.account;
        this.with = with;
        this.sessionId = sessionId;
        this.initiator = initiator;
        this.media = media;
        this.state = initiator ? RtpEndUserState.FINDING_DEVICE : RtpEndUserState.INCOMING_CALL;
    }

    /** The contact: its address while the call is proposed, the answering device's once it is taken. */
    public Jid getWith() {
        return with;
    }

    public RtpEndUserState getEndUserState() {
        return state;
    }

    public synchronized void setCallIntegration(CallIntegration callIntegration) {
        this.callIntegration = callIntegration;
        callIntegration.setCallback(this);
        if (state.isTerminal()) callIntegration.success();
    }

    /** Moves the call on: to a later state, or to a terminal one; false once it ended or when it would go back. */
    synchronized boolean transition(RtpEndUserState target) {
        if (state.isTerminal() || !target.isTerminal() && target.ordinal() <= state.ordinal()) return false;
        state = target;
        manager.service.notifyJingleRtpConnectionUpdate(account, with, sessionId, target);
        return true;
    }

    // --- the user's and the system's actions; each runs on the manager's executor ---

    public void acceptCall() {
        manager.execute(() -> {
            if (state != RtpEndUserState.INCOMING_CALL || !transition(RtpEndUserState.CONNECTING)) return;
            if (callIntegration != null) callIntegration.setActive();
            messages().proceed(with, sessionId);
        });
    }

    public void rejectCall() {
        manager.execute(() -> {
            if (state != RtpEndUserState.INCOMING_CALL) return;
            declined = true;
            messages().reject(with, sessionId);
            end(RtpEndUserState.ENDED);
        });
    }

    /** Hangs up: takes a proposal back, declines an incoming call, or ends the session. */
    public void endCall() {
        manager.execute(() -> {
            if (state == RtpEndUserState.FINDING_DEVICE || state == RtpEndUserState.RINGING) {
                messages().retract(with, sessionId);
            } else if (state == RtpEndUserState.INCOMING_CALL) {
                declined = true;
                messages().reject(with, sessionId);
            } else if (!state.isTerminal()) {
                final Element iq = jingle("session-terminate");
                iq.findChild("jingle", NS_JINGLE).addChild("reason", null).addChild("success", null);
                manager.connection.sendStanza(iq);
            }
            end(RtpEndUserState.ENDED);
        });
    }

    public boolean isMicrophoneEnabled() {
        final WebRTCWrapper webRTC = webRTCWrapper;
        return webRTC != null && webRTC.isMicrophoneEnabled();
    }

    public void setMicrophoneEnabled(boolean enabled) {
        final WebRTCWrapper webRTC = webRTCWrapper;
        if (webRTC != null) webRTC.setMicrophoneEnabled(enabled);
    }

    public boolean isSpeakerOn() {
        final WebRTCWrapper webRTC = webRTCWrapper;
        return webRTC != null && webRTC.isSpeakerOn();
    }

    public void setSpeakerOn(boolean on) {
        final WebRTCWrapper webRTC = webRTCWrapper;
        if (webRTC != null) webRTC.setSpeakerOn(on);
    }

    @Override
    public void onCallIntegrationAnswer() {
        acceptCall();
    }

    @Override
    public void onCallIntegrationReject() {
        rejectCall();
    }

    @Override
    public void onCallIntegrationDisconnect() {
        endCall();
    }

    // --- what the contact sends; called on the manager's executor ---

    /** A Jingle message (ringing, proceed, reject, retract) from the contact. */
    public void deliverJingleMessage(String action, Jid from) {
        if (!from.asBareJid().equals(with.asBareJid())) return;
        if (initiator && "ringing".equals(action)) {
            transition(RtpEndUserState.RINGING);
        } else if (initiator && "proceed".equals(action)
                && (state == RtpEndUserState.FINDING_DEVICE || state == RtpEndUserState.RINGING)) {
            with = from;
            transition(RtpEndUserState.CONNECTING);
            if (callIntegration != null) callIntegration.setActive();
            startWebRTC();
            webRTCWrapper.setLocalOffer(offer -> manager.execute(() -> {
                final Element iq = jingle("session-initiate");
                final Element jingle = iq.findChild("jingle", NS_JINGLE)
                        .setAttribute("initiator", manager.connection.getBoundJid().toString());
                toJingle(offer.description, jingle);
                manager.connection.sendStanza(iq);
            }), this::onWebRTCFailure);
        } else if (initiator && "reject".equals(action)
                && (state == RtpEndUserState.FINDING_DEVICE || state == RtpEndUserState.RINGING)) {
            end(RtpEndUserState.DECLINED_OR_BUSY);
        } else if (!initiator && "retract".equals(action) && state == RtpEndUserState.INCOMING_CALL) {
            end(RtpEndUserState.RETRACTED);
        }
    }

    /** A Jingle action of this session from the contact; false when it does not fit the call's state. */
    public boolean deliverJingle(Element jingle, Jid from) {
        if (!from.asBareJid().equals(with.asBareJid()) || state.isTerminal()) return false;
        switch (jingle.getAttribute("action")) {
            case "session-initiate":
                if (initiator || state != RtpEndUserState.CONNECTING || webRTCWrapper != null) return false;
                with = from;
                startWebRTC();
                webRTCWrapper.setRemoteOfferAndAnswer(toSdp(jingle), answer -> manager.execute(() -> {
                    final Element iq = jingle("session-accept");
                    toJingle(answer.description, iq.findChild("jingle", NS_JINGLE)
                            .setAttribute("responder", manager.connection.getBoundJid().toString()));
                    manager.connection.sendStanza(iq);
                }), this::onWebRTCFailure);
                return true;
            case "session-accept":
                if (!initiator || webRTCWrapper == null) return false;
                webRTCWrapper.setRemoteAnswer(toSdp(jingle), this::onWebRTCFailure);
                return true;
            case "transport-info":
                if (webRTCWrapper == null) return false;
                for (Element content : jingle.getChildren()) {
                    final Element transport = content.findChild("transport", NS_ICE_UDP);
                    if (!"content".equals(content.getName()) || transport == null) continue;
                    for (Element candidate : transport.getChildren()) {
                        if ("candidate".equals(candidate.getName())) {
                            webRTCWrapper.addIceCandidate(toIceCandidate(content.getAttribute("name"), candidate));
                        }
                    }
                }
                return true;
            case "session-terminate":
                final Element reason = jingle.findChild("reason");
                end(reason != null && reason.findChild("decline") != null
                        ? RtpEndUserState.DECLINED_OR_BUSY : RtpEndUserState.ENDED);
                return true;
            default:
                return false;
        }
    }

    /** The proposal reached none of the contact's devices in time: it is taken back. */
    public void onDeviceDiscoveryTimeout() {
        if (state != RtpEndUserState.FINDING_DEVICE) return;
        messages().retract(with, sessionId);
        end(manager.connection.isOnline() ? RtpEndUserState.CONNECTIVITY_ERROR : RtpEndUserState.NO_INTERNET);
    }

    // --- WebRTC ---

    private void startWebRTC() {
        webRTCWrapper = new WebRTCWrapper(manager.context, this);
        webRTCWrapper.initializePeerConnection();
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        manager.execute(() -> {
            if (state.isTerminal()) return;
            final Element iq = jingle("transport-info");
            final String[] parts = candidate.sdp.substring(candidate.sdp.indexOf(':') + 1).split(" ");
            iq.findChild("jingle", NS_JINGLE).addChild("content", null).setAttribute("creator", "initiator")
                    .setAttribute("name", candidate.sdpMid).addChild("transport", NS_ICE_UDP)
                    .addChild("candidate", null).setAttribute("foundation", parts[0]).setAttribute("component", parts[1])
                    .setAttribute("protocol", parts[2]).setAttribute("priority", parts[3]).setAttribute("ip", parts[4])
                    .setAttribute("port", parts[5]).setAttribute("type", parts[7]).setAttribute("generation", "0");
            manager.connection.sendStanza(iq);
        });
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState connectionState) {
        manager.execute(() -> {
            if (connectionState == PeerConnection.PeerConnectionState.CONNECTED && transition(RtpEndUserState.CONNECTED)) {
                connectedAt = System.currentTimeMillis();
            } else if (connectionState == PeerConnection.PeerConnectionState.FAILED) {
                onWebRTCFailure("connection failed");
            }
        });
    }

    private void onWebRTCFailure(String error) {
        manager.execute(() -> {
            if (state.isTerminal()) return;
            final Element iq = jingle("session-terminate");
            iq.findChild("jingle", NS_JINGLE).addChild("reason", null).addChild("failed-application", null);
            manager.connection.sendStanza(iq);
            end(RtpEndUserState.CONNECTIVITY_ERROR);
        });
    }

    /** Ends the call in a terminal state: media and telephony let go, and its row is written. */
    private void end(RtpEndUserState terminal) {
        if (!transition(terminal)) return;
        if (webRTCWrapper != null) webRTCWrapper.close();
        final CallIntegration call = callIntegration;
        if (call != null) {
            if (terminal == RtpEndUserState.CONNECTIVITY_ERROR || terminal == RtpEndUserState.NO_INTERNET) call.error();
            else call.success();
        }
        final String body = connectedAt > 0 ? String.valueOf((System.currentTimeMillis() - connectedAt) / 1000)
                : declined || terminal == RtpEndUserState.DECLINED_OR_BUSY ? DECLINED : MISSED;
        manager.writeLog(this, body);
    }

    private JingleMessageManager messages() {
        return manager.connection.getManager(JingleMessageManager.class);
    }

    private Element jingle(String action) {
        final Element iq = new Element("iq").setAttribute("type", "set").setAttribute("to", with.toString())
                .setAttribute("id", manager.connection.nextId());
        iq.addChild("jingle", NS_JINGLE).setAttribute("action", action).setAttribute("sid", sessionId);
        return iq;
    }

    // --- SDP and Jingle ---

    /** Adds an SDP's media sections to a Jingle element as contents: an RTP description and an ICE-UDP transport each. */
    void toJingle(String sdp, Element jingle) {
        Element content = null;
        Element description = null;
        Element transport = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                final String[] m = line.substring(2).split(" ");
                content = jingle.addChild("content", null).setAttribute("creator", "initiator").setAttribute("senders", "both");
                description = content.addChild("description", NS_RTP).setAttribute("media", m[0]);
                for (int i = 3; i < m.length; i++) description.addChild("payload-type", null).setAttribute("id", m[i]);
                transport = content.addChild("transport", NS_ICE_UDP);
            } else if (content == null || !line.startsWith("a=")) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                content.setAttribute("name", line.substring(6));
            } else if (line.startsWith("a=rtpmap:")) {
                final String[] map = line.substring(9).split("[ /]");
                for (Element payload : description.getChildren()) {
                    if (!map[0].equals(payload.getAttribute("id"))) continue;
                    payload.setAttribute("name", map[1]).setAttribute("clockrate", map[2]);
                    if (map.length > 3) payload.setAttribute("channels", map[3]);
                }
            } else if (line.startsWith("a=ice-ufrag:")) {
                transport.setAttribute("ufrag", line.substring(12));
            } else if (line.startsWith("a=ice-pwd:")) {
                transport.setAttribute("pwd", line.substring(10));
            } else if (line.startsWith("a=fingerprint:")) {
                final String[] fingerprint = line.substring(14).split(" ");
                fingerprint(transport).setAttribute("hash", fingerprint[0]).setContent(fingerprint[1]);
            } else if (line.startsWith("a=setup:")) {
                fingerprint(transport).setAttribute("setup", line.substring(8));
            } else if (line.equals("a=inactive")) {
                content.setAttribute("senders", "none");
            } else if (line.equals("a=sendonly") || line.equals("a=recvonly")) {
                // the author's own sending is that of its role
                final boolean authorSends = line.equals("a=sendonly");
                content.setAttribute("senders", authorSends == initiator ? "initiator" : "responder");
            }
        }
    }

    private static Element fingerprint(Element transport) {
        final Element fingerprint = transport.findChild("fingerprint", NS_DTLS);
        return fingerprint != null ? fingerprint : transport.addChild("fingerprint", NS_DTLS);
    }

    /** The SDP that a Jingle element's contents describe, as the contact (the other role) wrote them. */
    String toSdp(Element jingle) {
        final StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(sessionId.hashCode()))
                .append(" 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
        synchronized (contentNames) {
            contentNames.clear();
            for (Element content : jingle.getChildren()) {
                final Element description = content.findChild("description", NS_RTP);
                if (!"content".equals(content.getName()) || description == null) continue;
                contentNames.add(content.getAttribute("name"));
                final StringBuilder ids = new StringBuilder();
                final StringBuilder maps = new StringBuilder();
                for (Element payload : description.getChildren()) {
                    if (!"payload-type".equals(payload.getName())) continue;
                    ids.append(' ').append(payload.getAttribute("id"));
                    if (payload.getAttribute("name") == null) continue;
                    maps.append("a=rtpmap:").append(payload.getAttribute("id")).append(' ').append(payload.getAttribute("name"))
                            .append('/').append(payload.getAttribute("clockrate"));
                    if (payload.getAttribute("channels") != null) maps.append('/').append(payload.getAttribute("channels"));
                    maps.append("\r\n");
                }
                sdp.append("m=").append(description.getAttribute("media")).append(" 9 UDP/TLS/RTP/SAVPF").append(ids)
                        .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(content.getAttribute("name")).append("\r\n");
                final Element transport = content.findChild("transport", NS_ICE_UDP);
                if (transport != null && transport.getAttribute("ufrag") != null) {
                    sdp.append("a=ice-ufrag:").append(transport.getAttribute("ufrag")).append("\r\na=ice-pwd:")
                            .append(transport.getAttribute("pwd")).append("\r\n");
                }
                final Element fingerprint = transport == null ? null : transport.findChild("fingerprint", NS_DTLS);
                if (fingerprint != null) {
                    sdp.append("a=fingerprint:").append(fingerprint.getAttribute("hash")).append(' ')
                            .append(fingerprint.getContent()).append("\r\na=setup:").append(fingerprint.getAttribute("setup")).append("\r\n");
                }
                sdp.append(maps).append("a=rtcp-mux\r\na=").append(direction(content.getAttribute("senders"))).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The SDP direction of the contact's side for a content's senders. */
    private String direction(String senders) {
        if (senders == null || "both".equals(senders)) return "sendrecv";
        if ("none".equals(senders)) return "inactive";
        // the contact has the other role
        return senders.equals(initiator ? "responder" : "initiator") ? "sendonly" : "recvonly";
    }

    private IceCandidate toIceCandidate(String contentName, Element candidate) {
        final int index;
        synchronized (contentNames) {
            index = Math.max(0, contentNames.indexOf(contentName));
        }
        return new IceCandidate(contentName, index, "candidate:" + candidate.getAttribute("foundation") + " "
                + candidate.getAttribute("component") + " " + candidate.getAttribute("protocol") + " "
                + candidate.getAttribute("priority") + " " + candidate.getAttribute("ip") + " "
                + candidate.getAttribute("port") + " typ " + candidate.getAttribute("type"));
    }
}
