package global.omemo.app.ptt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Conversational;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.utils.PttWire;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.PttCapability;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.manager.MultiUserChatManager;

import im.conversations.android.xmpp.model.muc.Affiliation;
import im.conversations.android.xmpp.model.muc.Role;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conversation capability, presence, and engine-state owner for upstream chat UI. */
public final class PttManager {

  public static final class Recent {
    public final String talker;
    public final long at;

    public Recent(final String talker, final long at) {
      this.talker = talker;
      this.at = at;
    }
  }

  public static final class RecentConvo {
    public final String jid, name;
    public final long at;

    public RecentConvo(final String jid, final String name, final long at) {
      this.jid = jid;
      this.name = name;
      this.at = at;
    }
  }

  private static final String RECENT_CONVOS_PREFS = "secure_radio_recent_convos";
  private static final int MAX_RECENT_CONVOS = 8;
  private static final String PINNED_CONVOS_PREFS = "secure_radio_pinned_convos";
  private static final long PRESENCE_HEARTBEAT_MS = 30_000L;
  private static final long DETACH_LINGER_MS = 5 * 60_000L;
  private static final int MAX_RECENTS = 10;
  private static volatile PttManager instance;

  public static synchronized PttManager get(final Context ctx) {
    if (instance == null) {
      instance = new PttManager(ctx.getApplicationContext());
    }
    return instance;
  }

  private final Context appContext;
  private final PttEngine engine;
  private final PttEnvironmentImpl env;
  private final ArrayDeque<Recent> recents = new ArrayDeque<>();
  private final Handler presenceHandler = new Handler(Looper.getMainLooper());
  private final Runnable presenceBeat =
      new Runnable() {
        @Override
        public void run() {
          sendPresenceBeaconNow();
          if (presenceBeaconJid != null) {
            presenceHandler.postDelayed(this, PRESENCE_HEARTBEAT_MS);
          }
        }
      };
  private final Runnable lingerDisarm =
      new Runnable() {
        @Override
        public void run() {
          synchronized (PttManager.this) {
            if (chatListener != null
                || uiListener != null
                || PttListeningService.isEnabled(appContext)) {
              return;
            }
            disarm("detach-chat-linger");
          }
        }
      };

  private volatile PttEngine.StateListener lockedListener;
  private volatile PttEngine.StateListener uiListener;
  private volatile PttEngine.AudioLevelListener uiAudioLevelListener;
  private volatile PttEngine.AudioLevelListener lockedAudioLevelListener;
  private volatile PttBridge.StateListener chatListener;
  private volatile int currentState = 0;
  private volatile String currentDetail;
  private volatile String armedBareJid;
  private String presenceBeaconJid;
  private Conversation armedConversation;

  private PttManager(final Context context) {
    this.appContext = context.getApplicationContext();
    this.env = new PttEnvironmentImpl(appContext);
    this.engine = new PttEngine(appContext, env);
    this.engine.setStateListener(this::dispatchState);
    this.engine.setAudioLevelListener(this::dispatchAudioLevel);
    this.engine.setAnnounceSendRejectedListener(this::clearRejectedChannel);
    PttPresenceTracker.get().addListener(this::onPresenceChanged);
  }

  public synchronized void arm(
      final XmppConnectionService service, final Conversation conversation) {
    if (conversation == null) {
      return;
    }
    final String bareJid = conversation.getJid().asBareJid().toString();
    if (!isReceiveEligibleFor(conversation)) {
      if (bareJid.equals(armedBareJid)) {
        disarm("receive-ineligible");
      }
      return;
    }
    // state 2 = held (transmitting), 3 = playing
    final boolean active = currentState == 2 || currentState == 3;
    if (!PttControlPolicy.acceptArmRequest(armedBareJid, bareJid, active)) {
      return;
    }
    env.bind(service, conversation);
    if (chatListener == null
        && uiListener == null
        && !PttListeningService.isEnabled(appContext)) {
      scheduleLingerDisarm();
    }
    if (bareJid.equals(armedBareJid)) {
      // state 0 = idle, 5 = error
      if (currentState == 0 || currentState == 5) {
        engine.arm(bareJid, roomKeyFor(conversation));
      }
      return;
    }
    if (!(conversation.getMode() == Conversational.MODE_SINGLE
        || conversation.isPrivateAndNonAnonymous())) {
      Log.w(Config.LOGTAG, "ptt: refusing to arm non-private/anonymous room " + bareJid);
      return;
    }
    try {
      // Pre-establish OMEMO sessions before the first burst.
      conversation
          .getAccount()
          .getXmppConnection()
          .axolotlService
          .createSessionsIfNeeded(conversation);
    } catch (final Exception ex) {
      Log.w(Config.LOGTAG, "ptt: session pre-warm failed for " + bareJid, ex);
    }
    engine.arm(bareJid, roomKeyFor(conversation));
    armedBareJid = bareJid;
    armedConversation = conversation;
    recordRecentConvo(bareJid, conversationLabel(conversation));
    startPresenceBeacon(conversation);
    Log.d(Config.LOGTAG, "ptt: armed for " + bareJid);
  }

  public synchronized boolean attachChat(
      final XmppConnectionService service,
      final Conversation conversation,
      final PttBridge.StateListener listener) {
    if (!isReceiveEligibleFor(conversation) || service == null || listener == null) {
      return false;
    }
    final String bareJid = conversation.getJid().asBareJid().toString();
    cancelLingerDisarm();
    chatListener = listener;
    if (PttListeningService.isEnabled(appContext)
        && !bareJid.equals(PttListeningService.channelJid(appContext))) {
      PttListeningService.enable(appContext, bareJid, conversationLabel(conversation));
    }
    arm(service, conversation);
    listener.onState(currentState, currentDetail);
    return true;
  }

  public boolean canManage(final Conversation conversation) {
    return conversation != null
        && conversation.getMode() == Conversational.MODE_MULTI
        && env.pttEnabledForAccount(conversation.getAccount().getJid().asBareJid().toString())
        && conversation.isPrivateAndNonAnonymous()
        && conversation.getMucOptions().getSelf() != null
        && conversation.getMucOptions().getSelf().ranks(Affiliation.ADMIN);
  }

  public void clearLockedListener(final PttEngine.StateListener listener) {
    if (lockedListener == listener) {
      lockedListener = null;
    }
  }

  public synchronized void detachChat(final PttBridge.StateListener listener) {
    if (chatListener == listener) {
      chatListener = null;
    }
    if (armedConversation != null && !isReceiveEligibleFor(armedConversation)) {
      disarm("receive-ineligible");
      return;
    }
    if (uiListener == null && !PttListeningService.isEnabled(appContext)) {
      scheduleLingerDisarm();
    }
  }

  public synchronized void disarm() {
    disarm("unspecified");
  }

  public synchronized void disarm(final String reason) {
    cancelLingerDisarm();
    armedBareJid = null;
    armedConversation = null;
    stopPresenceBeacon();
    engine.disarm(reason);
  }

  public boolean isArmedOn(final Conversation conversation) {
    return conversation != null
        && armedBareJid != null
        && armedBareJid.equals(conversation.getJid().asBareJid().toString());
  }

  public boolean isAvailableFor(final Conversation conversation) {
    return isSupportedFor(conversation)
        && (conversation.getMode() != Conversational.MODE_MULTI || isGroupEnabled(conversation));
  }

  public boolean isGroupEnabled(final Conversation conversation) {
    return conversation != null
        && conversation.getBooleanAttribute("ptt_group_enabled", true);
  }

  public boolean isPeerListening(final Conversation conversation) {
    if (conversation == null) {
      return false;
    }
    final String channel = conversation.getJid().asBareJid().toString();
    return conversation.getMode() == Conversational.MODE_SINGLE
        ? PttPresenceTracker.get().isListening(channel, channel)
        : PttPresenceTracker.get().countListening(channel) > 0;
  }

  public boolean isReceiveEligibleFor(final Conversation conversation) {
    if (conversation == null) {
      return false;
    }
    final boolean channel;
    if (conversation.getMode() == Conversational.MODE_MULTI) {
      final MucOptions owner = conversation.getMucOptions();
      channel =
          conversation.isPrivateAndNonAnonymous()
              && owner.participating()
              && conversation.getBooleanAttribute("ptt_group_enabled", true);
    } else {
      channel = conversation.getMode() == Conversational.MODE_SINGLE;
    }
    return PttControlPolicy.mayReceiveLiveBurst(
        env.pttEnabledForAccount(conversation.getAccount().getJid().asBareJid().toString()),
        channel);
  }

  public boolean isSupportedFor(final Conversation conversation) {
    if (conversation == null
        || !env.pttEnabledForAccount(
            conversation.getAccount().getJid().asBareJid().toString())
        || !PttCapability.ownOtherResourcesSupport(conversation.getAccount())) {
      return false;
    }
    if (conversation.getMode() == Conversational.MODE_MULTI) {
      final XmppConnection connection = conversation.getAccount().getXmppConnection();
      if (!conversation.isPrivateAndNonAnonymous()
          || !conversation.getMucOptions().participating()
          || connection == null) {
        return false;
      }
      final MultiUserChatManager manager =
          (MultiUserChatManager) connection.getManager(MultiUserChatManager.class);
      final MucOptions mucOptions = conversation.getMucOptions();
      // Every present occupant must advertise PTT support, and there must be at least one.
      int occupants = 0;
      synchronized (manager.pttOccupantSupport) {
        for (final MucOptions.User user : mucOptions.getUsers()) {
          final Jid fullJid = user.fullJid;
          if (fullJid != null && user.role != Role.NONE) {
            occupants++;
            if (!Boolean.TRUE.equals(manager.pttOccupantSupport.get(fullJid))) {
              return false;
            }
          }
        }
      }
      return occupants > 0;
    }
    return conversation.getMode() == Conversational.MODE_SINGLE
        && PttCapability.peerSupports(conversation);
  }

  public boolean isVoiceNoteFallbackFor(final Conversation conversation) {
    if (conversation == null
        || !env.pttEnabledForAccount(
            conversation.getAccount().getJid().asBareJid().toString())) {
      return false;
    }
    if (conversation.getMode() == Conversational.MODE_SINGLE) {
      return !isSupportedFor(conversation);
    }
    return conversation.getMode() == Conversational.MODE_MULTI
        && conversation.isPrivateAndNonAnonymous()
        && conversation.getMucOptions().participating()
        && isGroupEnabled(conversation)
        && !isSupportedFor(conversation);
  }

  public int listenerCount(final Conversation conversation) {
    return conversation == null
        ? 0
        : PttPresenceTracker.get()
            .countListening(conversation.getJid().asBareJid().toString());
  }

  public Set<String> listeningSenders(final Conversation conversation) {
    if (conversation == null || conversation.isPttPresenceDisabled()) {
      return Collections.emptySet();
    }
    return PttPresenceTracker.get()
        .listeningSenders(conversation.getJid().asBareJid().toString());
  }

  /** Detects a PTT control message and consumes it when appropriate. */
  public boolean maybeHandleIncoming(
      final XmppConnectionService service, final Message message) {
    if (message == null || message.getBody() == null) {
      return false;
    }
    final String body = message.getBody();
    final PttReceiveHook.Kind kind = PttReceiveHook.classify(body);
    final Conversational channel = message.getConversation();
    if (!(channel instanceof Conversation)) {
      return false;
    }
    final Conversation conversation = (Conversation) channel;
    if (kind != PttReceiveHook.Kind.NOT_PTT
        && kind != PttReceiveHook.Kind.ARCHIVE
        && message.getEncryption() != Message.ENCRYPTION_AXOLOTL) {
      Log.w(Config.LOGTAG, "ptt: rejected unencrypted control message");
      return false;
    }
    if (kind == PttReceiveHook.Kind.CONFIG) {
      final PttWire.GroupConfig config = PttReceiveHook.parseGroupConfig(body);
      final MucOptions.User sender = conversation.getMucOptions().getUser(message);
      if (config != null
          && message.getEncryption() == Message.ENCRYPTION_AXOLOTL
          && sender != null
          && sender.ranks(Affiliation.ADMIN)) {
        boolean changed = false;
        final boolean enabled = config.enabled;
        final boolean presenceDisabled = config.presenceDisabled;
        final long timestamp = config.timestamp;
        if (config.hasEnabled
            && conversation.applyPttGroupSetting(timestamp, enabled)) {
          changed = true;
          if (!enabled) {
            stopDisabledChannel(conversation);
          }
        }
        if (config.hasPresence
            && conversation.applyPttPresenceSetting(timestamp, presenceDisabled)) {
          changed = true;
          refreshPresenceBeacon();
          if (presenceDisabled) {
            PttPresenceTracker.get()
                .clear(conversation.getJid().asBareJid().toString());
          }
        }
        if (changed) {
          service.updateConversation(conversation);
          service.updateConversationUi();
        }
        return true;
      }
      Log.w(Config.LOGTAG, "ptt: rejected non-admin group radio config");
      return false;
    }
    if (kind == PttReceiveHook.Kind.PAGE) {
      final PttWire.Page page = PttReceiveHook.parsePage(body);
      if (page != null && isReceiveEligibleFor(conversation) && message.getStatus() == Message.STATUS_RECEIVED) {
        // Only fresh pages alert; stale or future-skewed pages are ignored.
        final long now = System.currentTimeMillis();
        final boolean fresh =
            page.ts > 0 && (now - page.ts) <= 120_000L && (now - page.ts) >= -60_000L;
        if (fresh) {
          PttPageNotifier.show(appContext, conversation, page);
        }
      }
      return true;
    }
    if (kind == PttReceiveHook.Kind.PRESENCE) {
      if (message.getStatus() == Message.STATUS_RECEIVED
          && isAvailableFor(conversation)
          && !conversation.isPttPresenceDisabled()) {
        final String sender = presenceSenderKey(conversation, message);
        if (sender != null) {
          PttPresenceTracker.get()
              .update(conversation.getJid().asBareJid().toString(), sender);
        }
      }
      return true;
    }
    if (kind == PttReceiveHook.Kind.ANNOUNCE) {
      final PttWire.Announce announce = PttReceiveHook.parseAnnounce(body);
      if (announce == null) {
        return false;
      }
      // Announces from untrusted OMEMO identities must not arm or sound.
      if (message.getStatus() == Message.STATUS_RECEIVED && !message.isTrusted()) {
        Log.w(Config.LOGTAG, "ptt: rejected announce from an untrusted OMEMO identity");
        return false;
      }
      if (message.getStatus() == Message.STATUS_RECEIVED) {
        if (!isReceiveEligibleFor(conversation)) {
          return true;
        }
        // Incoming traffic arms the channel even when playback is muted.
        arm(service, conversation);
        if (isMutedFor(conversation)) {
          return true;
        }
        engine.onAnnounceReceived(
            announce, conversation.getJid().asBareJid().toString(),
            talkerLabel(conversation, message));
      }
      return true;
    }
    return false;
  }

  /** Re-evaluates an armed lease after capability/admin metadata changes. */
  public synchronized void onPeerCapabilitiesChanged(
      final String ownBareJid, final String peerBareJid) {
    final Conversation conversation = armedConversation;
    if (conversation == null
        || ownBareJid == null
        || peerBareJid == null
        || !ownBareJid.equals(
            conversation.getAccount().getJid().asBareJid().toString())) {
      return;
    }
    final String channel = conversation.getJid().asBareJid().toString();
    if (!ownBareJid.equals(peerBareJid) && !peerBareJid.equals(channel)) {
      return;
    }
    if (!isReceiveEligibleFor(conversation)) {
      disarm("peer-capabilities-changed");
      return;
    }
    refreshPresenceBeacon();
  }

  public List<RecentConvo> pinnedConversations() {
    return loadConvos(PINNED_CONVOS_PREFS);
  }

  public List<RecentConvo> recentConversations() {
    return loadConvos(RECENT_CONVOS_PREFS);
  }

  public List<Recent> recentTransmissions() {
    synchronized (recents) {
      return new ArrayList<>(recents);
    }
  }

  public synchronized void refreshPresenceBeacon() {
    if (armedBareJid != null && armedConversation != null) {
      startPresenceBeacon(armedConversation);
    } else {
      stopPresenceBeacon();
    }
  }

  public long relayLatencyMs() {
    return engine.relayLatencyMs();
  }

  public int relayQuality() {
    final long latency = relayLatencyMs();
    if (latency < 0) {
      return 0;
    }
    if (latency <= 150) {
      return 4;
    }
    if (latency <= 300) {
      return 3;
    }
    if (latency <= 600) {
      return 2;
    }
    return 1;
  }

  public boolean sendPage(
      final XmppConnectionService service,
      final Conversation conversation,
      final boolean urgent) {
    if (service == null || conversation == null || !ensureAvailableFor(conversation)) {
      return false;
    }
    final String sender = selfLabel(conversation);
    final long now = System.currentTimeMillis();
    String wire;
    try {
      final JSONObject json = new JSONObject();
      json.put("v", 1);
      json.put("ts", now);
      json.put("u", urgent);
      if (sender != null && !sender.isEmpty()) {
        json.put("f", sender);
      }
      wire = "[OMEMO_PTT/1] page " + PttWire.b64Utf8(json.toString());
    } catch (final JSONException ex) {
      return false;
    }
    final String banner = urgent ? "\uD83D\uDCFB Urgent: please join Secure Radio" : "\uD83D\uDCFB Please join Secure Radio";
    service.sendMessage(new Message(conversation, wire + "\n" + banner, Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND),
        false, false, false);
    return true;
  }

  public synchronized boolean setGroupEnabled(
      final XmppConnectionService service,
      final Conversation conversation,
      final boolean enabled) {
    if (service == null
        || !PttControlPolicy.maySetGroupEnabled(
            canManage(conversation), isSupportedFor(conversation), enabled)) {
      return false;
    }
    final long timestamp =
        Math.max(
            System.currentTimeMillis(),
            conversation.getLongAttribute("ptt_group_config_timestamp") + 1);
    final String wire = PttWire.encodeGroupConfig(timestamp, enabled);
    if (wire == null || !conversation.applyPttGroupSetting(timestamp, enabled)) {
      return false;
    }
    service.updateConversation(conversation);
    if (!enabled) {
      stopDisabledChannel(conversation);
    }
    if (isSupportedFor(conversation)) {
      // Establish OMEMO sessions with the room before sending the encrypted config.
      try {
        conversation
            .getAccount()
            .getXmppConnection()
            .axolotlService
            .createSessionsIfNeeded(conversation);
      } catch (final Exception ex) {
        Log.w(Config.LOGTAG, "ptt: config session pre-warm failed", ex);
      }
      service.sendMessage(
          new Message(
              conversation, wire, Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND),
          false,
          false,
          false);
    }
    service.updateConversationUi();
    return true;
  }

  public void setLockedAudioLevelListener(
      final PttEngine.AudioLevelListener listener) {
    lockedAudioLevelListener = listener;
  }

  public void setLockedListener(final PttEngine.StateListener listener) {
    lockedListener = listener;
    if (listener != null) {
      listener.onState(currentState, currentDetail);
    }
  }

  public void setPinnedConversations(final List<RecentConvo> convos) {
    final JSONArray out = new JSONArray();
    try {
      for (final RecentConvo convo : convos) {
        if (out.length() >= MAX_RECENT_CONVOS) {
          break;
        }
        final JSONObject obj = new JSONObject();
        obj.put("jid", convo.jid);
        obj.put("name", convo.name);
        obj.put("at", convo.at);
        out.put(obj);
      }
      appContext
          .getSharedPreferences(PINNED_CONVOS_PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString("list", out.toString())
          .apply();
    } catch (final JSONException ignored) {
    }
  }

  public synchronized boolean setPresenceDisabled(
      final XmppConnectionService service,
      final Conversation conversation,
      final boolean disabled) {
    if (service == null || !canManage(conversation) || !isSupportedFor(conversation)) {
      return false;
    }
    final long timestamp =
        Math.max(
            System.currentTimeMillis(),
            conversation.getLongAttribute("ptt_presence_config_timestamp")
                + 1);
    final String wire = PttWire.encodePresenceConfig(timestamp, disabled);
    if (wire == null || !conversation.applyPttPresenceSetting(timestamp, disabled)) {
      return false;
    }
    service.updateConversation(conversation);
    refreshPresenceBeacon();
    if (disabled) {
      PttPresenceTracker.get().clear(conversation.getJid().asBareJid().toString());
    }
    try {
      conversation
          .getAccount()
          .getXmppConnection()
          .axolotlService
          .createSessionsIfNeeded(conversation);
    } catch (final Exception ex) {
      Log.w(Config.LOGTAG, "ptt: presence config pre-warm failed", ex);
    }
    service.sendMessage(
        new Message(conversation, wire, Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND),
        false, false, false);
    service.updateConversationUi();
    return true;
  }

  public void setUiAudioLevelListener(
      final PttEngine.AudioLevelListener listener) {
    uiAudioLevelListener = listener;
    if (listener != null) {
      listener.onAudioLevel(0f);
    }
  }

  public void setUiListener(final PttEngine.StateListener listener) {
    uiListener = listener;
    if (listener != null) {
      cancelLingerDisarm();
      listener.onState(currentState, currentDetail);
    } else if (chatListener == null && !PttListeningService.isEnabled(appContext)) {
      scheduleLingerDisarm();
    }
  }

  public synchronized void startTransmit() {
    if (armedConversation == null) {
      disarm("no-armed-conversation");
      return;
    }
    if (!isReceiveEligibleFor(armedConversation)) {
      disarm("receive-ineligible");
      return;
    }
    if (!isAvailableFor(armedConversation)) {
      Log.d(Config.LOGTAG, "ptt: transmit refused on a listen-only channel");
      return;
    }
    engine.startTransmit();
  }

  public void stopTransmit() {
    engine.stopTransmit();
  }

  private void cancelLingerDisarm() {
    presenceHandler.removeCallbacks(lingerDisarm);
  }

  private synchronized void clearRejectedChannel(final String channel) {
    if (channel != null && channel.equals(armedBareJid)) {
      cancelLingerDisarm();
      armedBareJid = null;
      armedConversation = null;
      stopPresenceBeacon();
    }
  }

  private synchronized void clearRejectedPresence(final String channel) {
    // A rejected beacon does not disarm while transmitting (state 2).
    if (currentState != 2 && channel != null && channel.equals(armedBareJid)) {
      disarm("presence-send-rejected");
    }
  }

  private static String conversationLabel(final Conversation conversation) {
    final CharSequence name = conversation.getName();
    return name == null || name.length() == 0 ? conversation.getJid().asBareJid().toString() : name.toString();
  }

  private void dispatchAudioLevel(final float level) {
    final PttEngine.AudioLevelListener ui = uiAudioLevelListener;
    if (ui != null) {
      ui.onAudioLevel(level);
    }
    final PttEngine.AudioLevelListener locked = lockedAudioLevelListener;
    if (locked != null) {
      locked.onAudioLevel(level);
    }
  }

  private void dispatchState(final int state, final String detail) {
    // Entering the playing state (3) records the talker as a recent transmission.
    if (state == 3 && currentState != 3
        && detail != null && !detail.isEmpty()) {
      synchronized (recents) {
        recents.addFirst(new Recent(detail, System.currentTimeMillis()));
        while (recents.size() > MAX_RECENTS) {
          recents.removeLast();
        }
      }
    }
    currentState = state;
    currentDetail = detail;
    final PttEngine.StateListener ui = uiListener;
    if (ui != null) {
      ui.onState(state, detail);
    }
    final PttEngine.StateListener locked = lockedListener;
    if (locked != null) {
      locked.onState(state, detail);
    }
    final PttBridge.StateListener chat = chatListener;
    if (chat != null) {
      chat.onState(state, detail);
    }
  }

  private boolean ensureAvailableFor(final Conversation conversation) {
    final boolean available = isAvailableFor(conversation);
    if (!available
        && conversation != null
        && armedBareJid != null
        && conversation.getJid().asBareJid().toString().equals(armedBareJid)) {
      disarm("capability-unavailable");
    }
    return available;
  }

  private List<RecentConvo> loadConvos(final String prefsName) {
    final ArrayList<RecentConvo> out = new ArrayList<>();
    final String json =
        appContext
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString("list", null);
    if (json == null) {
      return out;
    }
    try {
      final JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); ++i) {
        final JSONObject obj = array.getJSONObject(i);
        out.add(
            new RecentConvo(
                obj.getString("jid"), obj.optString("name", obj.getString("jid")), obj.optLong("at", 0)));
      }
    } catch (final JSONException ignored) {
    }
    return out;
  }

  private synchronized void nudgePresence() {
    if (chatListener != null) {
      chatListener.onState(currentState, currentDetail);
    }
  }

  private void onPresenceChanged(final String channelBareJid) {
    nudgePresence();
  }

  private void onPresenceSendResult(
      final PttEnvironment.Destination destination, final boolean accepted) {
    if (!accepted) {
      clearRejectedPresence(destination.channelJid());
    }
  }

  private static String presenceSenderKey(
      final Conversation conversation, final Message message) {
    if (conversation.getMode() == Conversational.MODE_SINGLE) {
      return conversation.getJid().asBareJid().toString();
    }
    final Jid counterpart = message.getCounterpart();
    return counterpart == null ? null : counterpart.toString();
  }

  private void recordRecentConvo(final String jid, final String name) {
    final List<RecentConvo> existing = recentConversations();
    final JSONArray out = new JSONArray();
    try {
      final JSONObject newest = new JSONObject();
      newest.put("jid", jid);
      newest.put("name", name == null ? jid : name);
      newest.put("at", System.currentTimeMillis());
      out.put(newest);
      for (final RecentConvo convo : existing) {
        if (!convo.jid.equals(jid) && out.length() < MAX_RECENT_CONVOS) {
          final JSONObject obj = new JSONObject();
          obj.put("jid", convo.jid);
          obj.put("name", convo.name);
          obj.put("at", convo.at);
          out.put(obj);
        }
      }
      appContext
          .getSharedPreferences(RECENT_CONVOS_PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString("list", out.toString())
          .apply();
    } catch (final JSONException ignored) {
    }
  }

  private static String roomKeyFor(final Conversation conversation) {
    final String peer = conversation.getJid().asBareJid().toString();
    if (conversation.getMode() != Conversational.MODE_SINGLE) {
      return peer;
    }
    final String own = conversation.getAccount().getJid().asBareJid().toString();
    return (own.compareTo(peer) <= 0) ? (own + "\u0000" + peer) : (peer + "\u0000" + own);
  }

  private void scheduleLingerDisarm() {
    presenceHandler.removeCallbacks(lingerDisarm);
    presenceHandler.postDelayed(lingerDisarm, DETACH_LINGER_MS);
  }

  private static String selfLabel(final Conversation conversation) {
    try {
      if (conversation.getMode() == Conversational.MODE_MULTI) {
        final MucOptions.User self = conversation.getMucOptions().getSelf();
        final String nick = self == null ? null : self.resource();
        if (nick != null && !nick.isEmpty()) {
          return nick;
        }
      }
      return conversation.getAccount().getDisplayName();
    } catch (final Exception ex) {
      return "";
    }
  }

  private void sendPresenceBeaconNow() {
    if (presenceBeaconJid == null) {
      return;
    }
    final Conversation conversation = armedConversation;
    if (conversation == null || !isReceiveEligibleFor(conversation)) {
      disarm("receive-ineligible");
      return;
    }
    if (!isAvailableFor(conversation)) {
      stopPresenceBeacon();
      return;
    }
    final long now = System.currentTimeMillis();
    String wire;
    try {
      final JSONObject json = new JSONObject();
      json.put("v", 1);
      json.put("ts", now);
      wire = "[OMEMO_PTT/1] presence " + PttWire.b64Utf8(json.toString());
    } catch (final JSONException ex) {
      return;
    }
    final PttEnvironment.Destination destination =
        env.snapshotDestination(presenceBeaconJid);
    if (destination == null
        || !env.sendAnnounce(
            destination,
            wire,
            accepted -> onPresenceSendResult(destination, accepted))) {
      clearRejectedPresence(presenceBeaconJid);
    }
  }

  private void startPresenceBeacon(final Conversation conversation) {
    if (conversation == null) {
      return;
    }
    if (!PttControlPolicy.mayEmitControl(
            isReceiveEligibleFor(conversation), isAvailableFor(conversation))
        || !PttListeningService.presenceBroadcast(appContext)
        || conversation.isPttPresenceDisabled()) {
      stopPresenceBeacon();
      return;
    }
    presenceBeaconJid = conversation.getJid().asBareJid().toString();
    presenceHandler.removeCallbacks(presenceBeat);
    presenceHandler.post(presenceBeat);
  }

  private void stopDisabledChannel(final Conversation conversation) {
    final String jid = conversation.getJid().asBareJid().toString();
    if (jid.equals(PttListeningService.channelJid(appContext))) {
      PttListeningService.disable(appContext);
    }
    if (jid.equals(armedBareJid)) {
      disarm("channel-disabled");
    }
  }

  private void stopPresenceBeacon() {
    presenceHandler.removeCallbacks(presenceBeat);
    presenceBeaconJid = null;
  }

  private static String talkerLabel(
      final Conversation conversation, final Message message) {
    try {
      if (conversation != null && conversation.getMode() == Conversational.MODE_SINGLE) {
        final CharSequence name = conversation.getName();
        if (name != null && name.length() > 0) {
          return name.toString();
        }
      }
      final Jid counterpart = message.getCounterpart();
      if (counterpart == null) {
        return "Someone";
      }
      final String resource = counterpart.getResource();
      if (resource != null && !resource.isEmpty()) {
        return resource;
      }
      return counterpart.getLocal() != null ? counterpart.getLocal() : "Someone";
    } catch (final Exception ex) {
      return "Someone";
    }
  }

  public static boolean isLocalCapabilityEnabled(final Context context) {
    return isLocalCapabilityEnabled(context, null);
  }

  public static boolean isLocalCapabilityEnabled(final Context context, final String accountBareJid) {
    if (context == null) {
      return false;
    }
    try {
      return new PttEnvironmentImpl(context.getApplicationContext())
          .pttEnabledForAccount(accountBareJid);
    } catch (final RuntimeException ex) {
      Log.w(Config.LOGTAG, "ptt: unable to read local capability policy", ex);
      return false;
    }
  }

  private boolean isMutedFor(final Conversation conversation) {
    return PttListeningService.isRadioMutedAll(appContext)
        || (conversation != null && conversation.getBooleanAttribute("ptt_muted", false));
  }
}
