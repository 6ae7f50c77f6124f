/*
 * Caches users by id in one static instance, filled from a database connection by UserManager and
 * read through static methods. Until an initUserMap call has run, getUser returns null and the map
 * getters return empty maps. Each later initUserMap call replaces the whole map.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;

public class UserMap {

    private Map<Integer, User> map = new HashMap<Integer, User>();

    private static UserMap userMap = null;

    private UserMap() {
    }

    /**
     * Borrows a pooled connection and returns it through ServerUtils in the finally block, even
     * when loading fails.
     */
    public static void initUserMap(Setup setup) {
        if (userMap == null) {
            userMap = new UserMap();
        }
        Connection con = setup.getDBConnectionFromPool();
        try {
            initUserMap(con);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    public static void initUserMap(Connection con) {
        if (userMap == null) {
            userMap = new UserMap();
        }
        // The map is replaced only if getUsersMap returns; if it throws, the stack trace is
        // printed and the earlier map stays.
        try (UserManager userManager = new UserManager(con)) {
            userMap.map = userManager.getUsersMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing id yields a placeholder rather than null: id 42 gives name "??? (42)" and title
     * "???", while a null id gives name "??? (null)" with no id set.
     */
    public static User getUser(Integer id) {
        User result = null;
        if (userMap != null) {
            result = userMap.map.get(id);
            if (result == null) {
                result = new User();
                if (id != null) {
                    result.setId(id);
                }
                result.setName("??? (" + id + ")");
                result.setTitle("???");
            }
        }
        return result;
    }

    public static Map<Integer, User> getMap() {
        // The view wraps the map held at this call, so after a reload it still shows the old one.
        return userMap != null ? Collections.unmodifiableMap(userMap.map) : Collections.<Integer, User> emptyMap();
    }

    public static Map<Integer, String> getNameMap() {
        Map<Integer, String> nameMap = new HashMap<>();
        if (userMap != null) {
            for (Map.Entry<Integer, User> entry : userMap.map.entrySet()) {
                nameMap.put(entry.getKey(), entry.getValue().getName());
            }
        }
        return nameMap;
    }
}
