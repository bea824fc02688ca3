package com.company.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat message, as stored in chat_user_messages and sent with user:chat.
 */
public class ChatItem {
    private final String idx, room, chatter, admin, date, message, sex, nick;

    public ChatItem(String idx, String room, String chatter, String admin, String date, String message, String sex, String nick) {
        this.idx = idx;
        this.room = room;
        this.chatter = chatter;
        this.admin = admin;
        this.date = date;
        this.message = message;
        this.sex = sex;
        this.nick = nick;
    }

    public String getAdmin() {
        return admin;
    }

    public String getMessage() {
        return message;
    }

    public String getSex() {
        return sex;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The database's date text, "yyyy-MM-dd HH:mm:ss" (a trailing fraction is ignored); text that
     * does not parse gives the current time.
     */
    public Date getDate() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException | NullPointerException e) {
            return new Date();
        }
    }
}
