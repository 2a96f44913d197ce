package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.pelnemex.conversations.entities.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared locations: a message whose body is a geo: URI (RFC 5870), as the composer sends one. */
public final class GeoHelper {

    private static final Pattern GEO_URI = Pattern.compile("geo:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(?:[;?].*)?");

    private GeoHelper() {}

    public static boolean isGeoUri(String body) {
        return body != null && GEO_URI.matcher(body.trim()).matches();
    }

    /** The intents that show the message's location in a maps app, none for another message. */
    public static Collection<Intent> createGeoIntentsFromMessage(Context context, Message message) {
        final Collection<Intent> intents = new ArrayList<>();
        final Matcher matcher = GEO_URI.matcher(message.body == null ? "" : message.body.trim());
        if (!matcher.matches()) return intents;
        final String point = matcher.group(1) + "," + matcher.group(2);
        // with a marker at the point (the query form that maps apps read)
        intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
        return intents;
    }
}
