/*
 * Stores blacklist and protection entries in two MySQL tables, one row per username, through a
 * single JDBC connection opened on demand. Most operations come in two forms. A synchronized
 * method runs the query and turns an SQL error into a console message and a neutral result. An
 * async wrapper rejects null arguments, runs that method through
 * PlatformUtils.runTaskAsynchronously and hands the result to a consumer through
 * PlatformUtils.callback. All statements go through select or update, which prepare on the shared
 * connection and reconnect first when it is closed or no longer valid. Because those methods are
 * synchronized on this object, queries run one at a time.
 */
package mc.chronantivpn.hu.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

/*
 * The blacklist and the protection list on MySQL/MariaDB, in place of data/user.yml and data/protection.yml.
 * Every member answers like its CreateUserdata twin. Lists (uuids, addresses) are stored comma-joined.
 */
public class SQLDatabase {

    // --- VARIABLE ---
    private static final String BLACKLIST_TABLE = "chronantivpn_blacklist";
    private static final String PROTECTION_TABLE = "chronantivpn_protection";

    private final String hostname;
    private final String port;
    private final String database;
    private final String username;
    private final String password;

    /**
     * Shared by every statement; getConnection replaces it when it is closed or invalid, and
     * closeConnection sets it back to null.
     */
    private Connection connection;

    // --- GET DATA ---
    public SQLDatabase(String hostname, String port, String database, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
    }


    // --------------- CONNECTION ----------------

    // --- IS THE DATABASE SWITCHED OFF? ---
    public boolean disableDatabase() {
        // Any setting that is null or equals "none", in any case, switches the database off, so
        // one such value is enough to send callers to the file storage.
        return checkNone(hostname) || checkNone(port) || checkNone(database) || checkNone(username) || checkNone(password);
    }

    private boolean checkNone(String value) {
        return value == null || value.equalsIgnoreCase("none");
    }

    // --- IS THE DATABASE SWITCHED OFF OR UNREACHABLE? ---
    public synchronized boolean checkDisconnection() {
        // A switched-off database counts as disconnected without touching the network. Otherwise a
        // connection is opened or reused, and a failure is logged and reported as disconnected.
        if (disableDatabase()) return true;
        try {
            getConnection();
            return false;
        } catch (SQLException ex) {
            sendError("&cError! &eCould not connect to the database", ex);
            return true;
        }
    }

    // --- OPEN THE CONNECTION WHEN CLOSED OR INVALID ---
    private synchronized Connection getConnection() throws SQLException {
        // The open connection is reused only if it is not closed and answers isValid within 2
        // seconds; otherwise it is closed and replaced.
        if (connection != null && !connection.isClosed() && connection.isValid(2)) return connection;
        closeConnection();
        try {
            // Loading the driver class by name makes it available to DriverManager. If it is
            // absent, the error is rethrown as an SQLException so callers need only one catch.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            throw new SQLException("The MySQL driver (com.mysql.cj.jdbc.Driver) is not available!", ex);
        }
        String url = "jdbc:mysql://" + hostname + ":" + port + "/" + database + "?useSSL=" + Boolean.TRUE.equals(CacheConf.USE_SSL);
        return connection = DriverManager.getConnection(url, username, password);
    }

    // --- CLOSE THE CONNECTION ---
    public synchronized void closeConnection() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
            // The connection is dropped anyway
        }
        // A null field makes the next getConnection open a fresh connection.
        connection = null;
    }

    // --- CREATE THE TABLES IF ABSENT ---
    public synchronized boolean initializeDatabaseTables() {
        try {
            // username is the primary key, so there is one row per name, and the auto-increment id
            // records insertion order for the ORDER BY id listings. The binary collation makes
            // name matching case-sensitive, so Steve and steve are different rows.
            update("CREATE TABLE IF NOT EXISTS " + BLACKLIST_TABLE + " ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT UNIQUE, "
                    + "username VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "uuids TEXT NOT NULL, "
                    + "addresses TEXT NOT NULL, "
                    + "reason TEXT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin");
            update("CREATE TABLE IF NOT EXISTS " + PROTECTION_TABLE + " ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT UNIQUE, "
                    + "username VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "uuid VARCHAR(64) NOT NULL, "
                    + "addresses TEXT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin");
            return true;
        } catch (SQLException ex) {
            sendError("&cError! &eThe database tables cannot be created", ex);
            return false;
        }
    }


    // --------------- BLACKLIST ----------------

    // --- ADD OR UPDATE A USER (earlier uuids and addresses kept) ---
    public synchronized boolean setBlacklist(String username, String uuid, String address, String reason, boolean checkAddressBlocked) {
        try {
            List<String> uuids = new ArrayList<>();
            List<String> addresses = new ArrayList<>();
            // Only the first row is read, since the primary key allows at most one.
            List<String[]> rows = select("SELECT uuids, addresses FROM " + BLACKLIST_TABLE + " WHERE username = ?", username);
            if (!rows.isEmpty()) {
                uuids = split(rows.get(0)[0]);
                addresses = split(rows.get(0)[1]);
            }
            // The address joins the list only when checkAddressBlocked is set, while a new uuid
            // always joins, and entries already present are not repeated; stored "u1,u2" with uuid
            // u2 stays "u1,u2". REPLACE deletes the old row and inserts a new one, which gets a
            // fresh id.
            if (!addresses.contains(address) && checkAddressBlocked) addresses.add(address);
            if (!uuids.contains(uuid)) uuids.add(uuid);
            // Replace moves the user to the end, as the YAML file does
            update("REPLACE INTO " + BLACKLIST_TABLE + " (username, uuids, addresses, reason) VALUES (?, ?, ?, ?)",
                    username, String.join(",", uuids), String.join(",", addresses), reason);
            return true;
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist data cannot be saved: &5" + username, ex);
            return false;
        }
    }

    public boolean setBlacklist(String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously) {
        // Null arguments return false without scheduling, and the consumer is never called.
        // Otherwise the result of runTaskAsynchronously is returned, and the consumer later
        // receives the synchronous method's result.
        if (username == null || uuid == null || address == null || reason == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, setBlacklist(username, uuid, address, reason, checkAddressBlocked), checkSynchronously));
    }

    // --- IS THE USER ON THE BLACKLIST? ---
    public synchronized boolean availableUserdata(String username) {
        try {
            // An SQL error reads as not blacklisted.
            return !select("SELECT username FROM " + BLACKLIST_TABLE + " WHERE username = ?", username).isEmpty();
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist data cannot be read: &5" + username, ex);
            return false;
        }
    }

    public boolean availableUserdata(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (username == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, availableUserdata(username), checkSynchronously));
    }

    // --- REMOVE A USER ---
    public synchronized boolean removeBlacklist(String username) {
        try {
            // Deleting a name that is absent still returns true.
            update("DELETE FROM " + BLACKLIST_TABLE + " WHERE username = ?", username);
            return true;
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist data cannot be deleted: &5" + username, ex);
            return false;
        }
    }

    public boolean removeBlacklist(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (username == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeBlacklist(username), checkSynchronously));
    }

    // --- GET USERDATA: {"true", username, uuids, addresses, reason} or {"false"} ---
    public synchronized String[] getUserdata(String name) {
        try {
            List<String[]> rows = select("SELECT username, uuids, addresses, reason FROM " + BLACKLIST_TABLE + " WHERE username = ?", name);
            if (!rows.isEmpty()) {
                String[] row = rows.get(0);
                return new String[]{"true", row[0], String.join(", ", split(row[1])), String.join(", ", split(row[2])), row[3]};
            }
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist data cannot be read: &5" + name, ex);
        }
        return new String[]{"false"};
    }

    public boolean getUserdata(String identifier, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (identifier == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getUserdata(identifier), checkSynchronously));
    }

    // --- GET BLACKLISTED NAMES ---
    public synchronized LinkedHashSet<String> getNameBlacklists() {
        LinkedHashSet<String> usernames = new LinkedHashSet<>();
        try {
            // A failed query adds nothing, so an error and an empty table both give an empty set.
            for (String[] row : select("SELECT username FROM " + BLACKLIST_TABLE + " ORDER BY id")) usernames.add(row[0]);
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist cannot be read", ex);
        }
        return usernames;
    }

    // --- GET FORMATTED BLACKLIST ---
    public String getFormatBlacklist() {
        LinkedHashSet<String> usernames = getNameBlacklists();
        // This method is not synchronized itself; the read is guarded inside getNameBlacklists.
        // Names Steve and Alex give "§3Steve§f, §3Alex§f.".
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

    public boolean getFormatBlacklist(Consumer<String> consumer, boolean checkSynchronously) {
        if (consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getFormatBlacklist(), checkSynchronously));
    }

    // --- GET EVERY BLACKLISTED USER ---
    public synchronized LinkedHashSet<Blacklist> getBlacklists() {
        LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<>();
        try {
            for (String[] row : select("SELECT username, uuids, addresses, reason FROM " + BLACKLIST_TABLE + " ORDER BY id"))
                blacklisted.add(new Blacklist(row[0], String.join(", ", split(row[1])), String.join(", ", split(row[2])), row[3]));
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist cannot be read", ex);
        }
        return blacklisted;
    }

    public boolean getBlacklists(Consumer<LinkedHashSet<Blacklist>> consumer, boolean checkSynchronously) {
        if (consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getBlacklists(), checkSynchronously));
    }

    // --- GET THE BLACKLIST REASON (username first, then uuid, then address) ---
    public synchronized Reason getReason(String username, String uuid, String address) {
        try {
            List<String[]> rows = new ArrayList<>();
            if (username != null)
                rows = select("SELECT reason FROM " + BLACKLIST_TABLE + " WHERE username = ?", username);
            if (uuid != null && rows.isEmpty())
                rows = select("SELECT reason FROM " + BLACKLIST_TABLE + " WHERE FIND_IN_SET(?, uuids) > 0 ORDER BY id LIMIT 1", uuid);
            if (address != null && rows.isEmpty())
                rows = select("SELECT reason FROM " + BLACKLIST_TABLE + " WHERE FIND_IN_SET(?, addresses) > 0 ORDER BY id LIMIT 1", address);

            // SUCCESS means no row matched, UNSUCCESS carries the stored reason of the match, and
            // ERROR comes only from a failed query.
            if (rows.isEmpty()) return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);
            return new Reason(Tristate.UNSUCCESS, rows.get(0)[0]);
        } catch (SQLException ex) {
            sendError("&cError! &eThe blacklist reason cannot be read", ex);
            return new Reason(Tristate.ERROR, CacheConf.NO_REASON);
        }
    }

    public boolean getReason(String username, String uuid, String address, Consumer<Reason> consumer, boolean checkSynchronously) {
        // Unlike the synchronous method, this form requires all three identifiers.
        if (username == null || uuid == null || address == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
    }

    // --- GET THE BLACKLIST REASON OF AN ADDRESS ---
    public Reason getReasonForAddress(String address) {
        // Passing a null name and uuid skips both of those lookups, so only the address lists are
        // searched.
        return getReason(null, null, address);
    }


    // --------------- PROTECTION ----------------

    // --- PROTECT A USER (address added to the earlier ones) ---
    public synchronized boolean setGuard(String username, String uuid, String address) {
        try {
            List<String[]> rows = select("SELECT addresses FROM " + PROTECTION_TABLE + " WHERE username = ?", username);
            // A name without a row starts with an empty list, and the given address is added once.
            List<String> addresses = rows.isEmpty() ? new ArrayList<>() : split(rows.get(0)[0]);
            if (!addresses.contains(address)) addresses.add(address);

            // A new name is inserted. An existing one keeps its row and id, but its uuid is
            // overwritten with the given one.
            if (rows.isEmpty())
                update("INSERT INTO " + PROTECTION_TABLE + " (username, uuid, addresses) VALUES (?, ?, ?)", username, uuid, String.join(",", addresses));
            else
                update("UPDATE " + PROTECTION_TABLE + " SET uuid = ?, addresses = ? WHERE username = ?", uuid, String.join(",", addresses), username);
            return true;
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection data cannot be saved: &5" + username, ex);
            return false;
        }
    }

    public boolean setGuard(String username, String uuid, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (username == null || uuid == null || address == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, setGuard(username, uuid, address), checkSynchronously));
    }

    // --- REMOVE A USER, OR ONE ADDRESS OF A USER, AND TELL THE SENDER ---
    public synchronized boolean removeUsernameGuard(Object sender, String username, String address) {
        String notProtected = CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username);
        String removed = CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username);
        boolean checkRemoved;
        try {
            // With no address the whole row is deleted, and the update count tells whether the
            // name was protected; the sender is told either way.
            if (address == null) {
                checkRemoved = update("DELETE FROM " + PROTECTION_TABLE + " WHERE username = ?", username) > 0;
                PlatformUtils.sendError(sender, checkRemoved ? removed : notProtected);
                return checkRemoved;
            }

            List<String[]> rows = select("SELECT addresses FROM " + PROTECTION_TABLE + " WHERE username = ?", username);
            // A name without a row is reported as not protected before the address is looked at.
            if (rows.isEmpty()) {
                PlatformUtils.sendError(sender, notProtected);
                return false;
            }

            List<String> addresses = split(rows.get(0)[0]);
            if (!addresses.remove(address)) {
                PlatformUtils.sendError(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
                return false;
            }
            // A row left with no addresses is deleted, since checkIPGuard would refuse that name
            // on every address.
            if (addresses.isEmpty()) {
                update("DELETE FROM " + PROTECTION_TABLE + " WHERE username = ?", username);
            } else {
                update("UPDATE " + PROTECTION_TABLE + " SET addresses = ? WHERE username = ?", String.join(",", addresses), username);
            }
            PlatformUtils.sendError(sender, removed);
            return true;
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection data cannot be deleted: &5" + username, ex);
            // On an SQL error the sender is told the name or address is not protected, and false
            // is returned.
            PlatformUtils.sendError(sender, address == null ? notProtected : CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
            return false;
        }
    }

    public boolean removeUsernameGuard(Object sender, String username, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        // address may be null here, which removes the whole entry.
        if (sender == null || username == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeUsernameGuard(sender, username, address), checkSynchronously));
    }

    // --- GET PROTECTION: {"true", username, uuid, addresses} or {"false"} ---
    public synchronized String[] getIPGuard(String username) {
        try {
            List<String[]> rows = select("SELECT username, uuid, addresses FROM " + PROTECTION_TABLE + " WHERE username = ?", username);
            if (!rows.isEmpty()) {
                String[] row = rows.get(0);
                // The uuid column is returned as stored; only the address list is re-joined with
                // ", ".
                return new String[]{"true", row[0], row[1], String.join(", ", split(row[2]))};
            }
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection data cannot be read: &5" + username, ex);
        }
        return new String[]{"false"};
    }

    public boolean getIPGuard(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (username == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getIPGuard(username), checkSynchronously));
    }

    // --- GET PROTECTED ADDRESSES OF A USER ---
    public synchronized Set<String> getIPGuardAddress(String username) {
        try {
            List<String[]> rows = select("SELECT addresses FROM " + PROTECTION_TABLE + " WHERE username = ?", username);
            // A HashSet drops the stored order, and a missing name or an SQL error gives an empty
            // set.
            if (!rows.isEmpty()) return new HashSet<>(split(rows.get(0)[0]));
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection data cannot be read: &5" + username, ex);
        }
        return new HashSet<>();
    }

    // --- GET PROTECTED NAMES ---
    public synchronized LinkedHashSet<String> getNameIPGuards() {
        LinkedHashSet<String> usernames = new LinkedHashSet<>();
        try {
            for (String[] row : select("SELECT username FROM " + PROTECTION_TABLE + " ORDER BY id")) usernames.add(row[0]);
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection list cannot be read", ex);
        }
        return usernames;
    }

    // --- GET FORMATTED PROTECTION LIST ---
    public String getFormatIPGuard() {
        LinkedHashSet<String> whitelisted = getNameIPGuards();
        // Uses the same format as getFormatBlacklist, with NO_ONE_IS_ON_THE_PROTECTION for an
        // empty list.
        return whitelisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION : "§3" + String.join("§f, §3", whitelisted) + "§f.";
    }

    public boolean getFormatIPGuard(Consumer<String> consumer, boolean checkSynchronously) {
        if (consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getFormatIPGuard(), checkSynchronously));
    }

    // --- CHECK THE PROTECTION: UNSUCCESS when a protected name or uuid comes with another address, uuid or name ---
    public synchronized Tristate checkIPGuard(String username, String uuid, String address) {
        try {
            for (String[] row : select("SELECT username, uuid, addresses FROM " + PROTECTION_TABLE + " WHERE username = ? OR uuid = ?", username, uuid)) {
                List<String> addresses = split(row[2]);
                if (row[0].equals(username) && (!addresses.contains(address) || !row[1].equals(uuid))) return Tristate.UNSUCCESS;
                if (row[1].equals(uuid) && (!addresses.contains(address) || !row[0].equals(username))) return Tristate.UNSUCCESS;
            }
            // No matching rows means the user is not protected and passes.
            return Tristate.SUCCESS;
        } catch (SQLException ex) {
            sendError("&cError! &eThe protection data cannot be read: &5" + username, ex);
            return Tristate.ERROR;
        }
    }

    public boolean checkIPGuard(String username, String uuid, String address, Consumer<Tristate> consumer, boolean checkSynchronously) {
        if (username == null || uuid == null || address == null || consumer == null) return false;
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, checkIPGuard(username, uuid, address), checkSynchronously));
    }


    // --------------- STATEMENTS ----------------

    // --- RUN A QUERY: every row as text columns ---
    private synchronized List<String[]> select(String sql, String... parameters) throws SQLException {
        // Every column is read with getString using JDBC's 1-based indices, so rows hold text
        // only. try-with-resources closes the statement and result set but keeps the shared
        // connection open.
        try (PreparedStatement statement = prepare(sql, parameters); ResultSet result = statement.executeQuery()) {
            int columns = result.getMetaData().getColumnCount();
            List<String[]> rows = new ArrayList<>();
            while (result.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) row[i] = result.getString(i + 1);
                rows.add(row);
            }
            return rows;
        }
    }

    // --- RUN AN UPDATE: the number of changed rows ---
    private synchronized int update(String sql, String... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(sql, parameters)) {
            // Returns the changed row count, which removeUsernameGuard uses to tell whether a row
            // existed.
            return statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, String... parameters) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        // Parameters bind by position as strings, so the SQL needs exactly one ? per parameter, in
        // the same order.
        for (int i = 0; i < parameters.length; i++) statement.setString(i + 1, parameters[i]);
        return statement;
    }

    // --- COMMA-JOINED TEXT TO LIST ---
    private List<String> split(String text) {
        if (text == null || text.isEmpty()) return new ArrayList<>();
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to
        // and remove from. Null or empty text gives an empty list rather than a list holding one
        // empty element.
        return new ArrayList<>(Arrays.asList(text.split(",")));
    }

    // --- ERROR ---
    private void sendError(String text, SQLException ex) {
        // Only the exception message is logged, without a stack trace.
        ConsoleUtils.sendError(text + "&e: &c" + ex.getMessage());
    }
}
