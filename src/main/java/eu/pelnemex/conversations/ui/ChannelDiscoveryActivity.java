package eu.pelnemex.conversations.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.databinding.ItemChannelDiscoveryBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Room;
import eu.pelnemex.conversations.utils.XEP0392Helper;
import eu.pelnemex.conversations.xml.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The public rooms of the group chat services of the first account's server; a tap joins one
 * with the account chosen, bookmarks it to be joined at every login, and opens it.
 */
public class ChannelDiscoveryActivity extends XmppActivity {

    private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";

    private final List<Room> rooms = new ArrayList<>();
    private ArrayAdapter<Room> adapter;
    private boolean discovering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_discovery);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.discover_channels);
        adapter = new ArrayAdapter<Room>(this, 0, rooms) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                ItemChannelDiscoveryBinding item = view == null ? null : DataBindingUtil.getBinding(view);
                if (item == null) {
                    item = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_channel_discovery, parent, false);
                }
                final Room room = getItem(position);
                item.avatar.setImageDrawable(new ColorDrawable(XEP0392Helper.rgbFromNick(room.address)));
                item.name.setText(room.name != null ? room.name : room.address);
                item.room.setText(room.address);
                item.description.setText(room.description);
                item.language.setText(room.language);
                return item.getRoot();
            }
        };
        final ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> join(rooms.get(position)));
    }

    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onBackendConnected() {
        if (discovering || xmppConnectionService.getAccounts().isEmpty()) return;
        discovering = true;
        final Account account = xmppConnectionService.getAccounts().get(0);
        new Thread(() -> {
            final List<Room> found = discover(account);
            runOnUiThread(() -> {
                rooms.clear();
                rooms.addAll(found);
                adapter.notifyDataSetChanged();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            });
        }).start();
    }

    /** The rooms that each service of the server which is a group chat service lists. */
    private List<Room> discover(Account account) {
        final List<Room> found = new ArrayList<>();
        for (Element service : children(ask(account, account.jid.getDomain(), NS_DISCO_ITEMS))) {
            boolean conference = false;
            for (Element identity : children(ask(account, service.getAttribute("jid"), NS_DISCO_INFO))) {
                conference |= "identity".equals(identity.getName()) && "conference".equals(identity.getAttribute("category"));
            }
            if (!conference) continue;
            for (Element item : children(ask(account, service.getAttribute("jid"), NS_DISCO_ITEMS))) {
                if (item.getAttribute("jid") == null) continue;
                final Room room = new Room(item.getAttribute("jid"), item.getAttribute("name"));
                // the room's own description and language, from its room information form
                final Element info = ask(account, room.address, NS_DISCO_INFO);
                final Element form = info == null ? null : info.findChild("x", "jabber:x:data");
                for (Element field : children(form)) {
                    if ("muc#roominfo_description".equals(field.getAttribute("var"))) room.description = field.findChildContent("value");
                    if ("muc#roominfo_lang".equals(field.getAttribute("var"))) room.language = field.findChildContent("value");
                }
                found.add(room);
            }
        }
        return found;
    }

    /** The query of {@code to}'s answer to a disco request, or null when there is none. */
    private Element ask(Account account, String to, String namespace) {
        final Element iq = new Element("iq").setAttribute("type", "get").setAttribute("to", to);
        iq.addChild("query", namespace);
        try {
            final Element answer = xmppConnectionService.sendIq(account, iq).get(20, TimeUnit.SECONDS);
            return "result".equals(answer.getAttribute("type")) ? answer.findChild("query", namespace) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Element> children(Element element) {
        return element == null ? Collections.emptyList() : element.getChildren();
    }

    /** Joins with the only account, or the one chosen among several. */
    private void join(Room room) {
        final List<Account> accounts = xmppConnectionService.getAccounts();
        final ReactionOrRoomConsumer joining = new ReactionOrRoomConsumer(this, room, 1);
        if (accounts.size() == 1) {
            joining.accept(accounts.get(0));
            return;
        }
        final String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) names[i] = accounts.get(i).jid.asBareJid().toString();
        new MaterialAlertDialogBuilder(this).setTitle(R.string.choose_account)
                .setItems(names, (dialog, which) -> joining.accept(accounts.get(which))).show();
    }
}
