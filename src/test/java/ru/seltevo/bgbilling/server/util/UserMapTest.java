/*
 * Loads the user table into the static UserMap and checks lookup by id, the placeholder for
 * unknown ids, and replacement of the map on a second load.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;

public class UserMapTest {

    @Test
    public void usersFromTableAndPlaceholder() throws Exception {
        try (Connection con = TestDb.connect(); Statement st = con.createStatement()) {
            try {
                Setup setup = TestDb.setup(con, "");
                st.executeUpdate("INSERT INTO user (id, name, title) VALUES (1, 'anna', 'Anna A'), (7, 'boris', 'Boris B')");
                UserMap.initUserMap(setup);
                assertEquals("boris Boris B", UserMap.getUser(7).getName() + " " + UserMap.getUser(7).getTitle());
                User unknown = UserMap.getUser(42);
                // An unknown id yields a user with that id, named "??? (42)" with title "???".
                assertEquals("42 ??? (42) ???", unknown.getId() + " " + unknown.getName() + " " + unknown.getTitle());
                // Copying into a TreeMap fixes the order of the ids for the comparison.
                assertEquals("{1=anna, 7=boris}", new TreeMap<>(UserMap.getNameMap()).toString());
                assertEquals(2, UserMap.getMap().size());
                // a new load replaces the map
                st.executeUpdate("DELETE FROM user WHERE id=1");
                // Loaded from the connection this time; id 1 is gone, so it now gets the
                // placeholder name.
                UserMap.initUserMap(con);
                assertEquals("??? (1)", UserMap.getUser(1).getName());
            } finally {
                TestDb.dropSchema(con);
            }
        }
    }
}
