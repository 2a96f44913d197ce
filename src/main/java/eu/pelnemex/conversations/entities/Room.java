package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.services.AvatarService;

/** A public room that channel discovery found on a group chat service of the account's server. */
public class Room implements AvatarService.Avatar {

    public final String address;
    public final String name;
    public String description;
    public String language;

    public Room(String address, String name) {
        this.address = address;
        this.name = name;
    }
}
