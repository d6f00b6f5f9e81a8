package net.zalneza.api.models;

import java.util.List;

/** The server's reply: {"messages": [...]}. */
public class InfoMessageList {
    public List<InfoMessage> messages;
}
