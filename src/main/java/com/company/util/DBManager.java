/*
 * Fetches one page of a chat room's messages from a MySQL database over JDBC and turns each row
 * into a ChatItem. It loads the driver, opens a connection, switches the session's schema, runs a
 * query ordered newest first with a LIMIT window, then copies every row into the list. Errors are
 * printed rather than thrown, so callers always get a list back, which may be empty or partial.
 */
package com.company.util;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DBManager {
    /**
     * Rows per page and the step between pages: offset is pageSize * pageNumber, so pageNumber 0
     * gives LIMIT 0,60 and pageNumber 2 gives LIMIT 120,60, i.e. the 121st to 180th newest
     * messages.
     */
    private static int pageSize = 60;

    public static ArrayList<ChatItem> retreiveMessages(int roomNumber, int pageNumber) {
        Log.v("Query", "query requested: " + String.valueOf(roomNumber));
        final ArrayList<ChatItem> resultList = new ArrayList<ChatItem>();

        final String myDriver = "com.mysql.jdbc.Driver";
        final String myUrl = "jdbc:mysql://appserver.example";
        final String dbUser = "DB_USER";
        final String dbPass = "DB_PASSWORD";

        try {
            // A failure here is only printed; the connection attempt below still runs, and if it
            // then fails the SQLException is caught further down.
            Class.forName(myDriver).newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // the connection and its statement (with its result set) are closed however the query ends
        try (Connection conn = DriverManager.getConnection(myUrl, dbUser, dbPass);
             Statement st = conn.createStatement()) {

            // Selects the schema for this session so the unqualified chat_user_messages table in
            // the next query resolves.
            st.executeQuery("use diosting");

            String query = "SELECT idx, room, chatter, admin, date, message, sex, nick " +
                    " FROM chat_user_messages " +
                    " WHERE room = " + String.valueOf(roomNumber) + " " +
                    " ORDER BY idx DESC " +
                    " LIMIT " + String.valueOf(pageSize * pageNumber) + "," + String.valueOf(pageSize);

            // The result set belongs to st, so closing the statement at the end of the try also
            // closes it.
            ResultSet rs = st.executeQuery(query);

            while (rs.next()) {
                String idx = rs.getString("idx");
                String room = rs.getString("room");
                String chatter = rs.getString("chatter");
                String admin = rs.getString("admin");
                String date = rs.getString("date");
                String message = rs.getString("message");
                String sex = rs.getString("sex");
                String nick = rs.getString("nick");
                resultList.add(new ChatItem(idx, room, chatter, admin, date, message, sex, nick));
            }
        }
        catch (SQLException e) {
            // Rows read before the error stay in the list; the method never returns null.
            e.printStackTrace();
        }

        return resultList;
    }
}
