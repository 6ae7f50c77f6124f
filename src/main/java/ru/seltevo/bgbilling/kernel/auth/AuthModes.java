package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Способы авторизации веб-входа: модули, чьи логины принимаются (web.auth.modes, по умолчанию 0).
 * Способ 0 - ядро: логин - название договора, пароль - пароль договора. Других модулей здесь нет,
 * их способы никого не находят.
 */
public class AuthModes {
    private static final Logger log = Logger.getLogger(AuthModes.class);

    /**
     * Пароль входа по адресу: своё значение на каждый запуск, ввести его нельзя.
     */
    private static final String PASSWORDLESS = "passwordless-" + UUID.randomUUID();

    /**
     * Перечитывает способы в map (порядковый номер -> код модуля), если настройки setup загружены
     * позже lastLoad.
     *
     * @return время загрузки настроек, которые теперь в map
     */
    public static long loadConfig(Setup setup, long lastLoad, Map<Integer, Integer> map) {
        long initDate = setup.getInitDate().getTime();
        if (initDate > lastLoad) {
            List<Integer> modes = Utils.toIntegerList(setup.get("web.auth.modes", "0"));
            synchronized (map) {
                map.clear();
                for (int i = 0; i < modes.size(); i++) {
                    map.put(i, modes.get(i));
                }
            }
            return initDate;
        }
        return lastLoad;
    }

    /**
     * Ищет логин в каждом способе по порядку, а если задан midAuth - только в этом способе.
     *
     * @return первая найденная учётная запись или null
     */
    public static ModuleUser findModuleUserUserByLogin(String login, String midAuth, Map<Integer, Integer> map) {
        List<Integer> modes = new ArrayList<Integer>();
        synchronized (map) {
            for (int i = 0; i < map.size(); i++) {
                modes.add(map.get(i));
            }
        }
        int onlyMid = Utils.parseInt(midAuth, -1);
        for (Integer mid : modes) {
            if (Utils.notBlankString(midAuth) && mid != onlyMid) {
                continue;
            }
            ModuleUser user = mid == 0 ? findContract(login) : null;
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return маркер пароля входа по адресу
     */
    public static String passwordless() {
        return PASSWORDLESS;
    }

    private static ModuleUser findContract(String login) {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, pswd FROM contract WHERE title=?")) {
            ps.setString(1, login);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return new ModuleUser(rs.getInt("id"), rs.getString("title"), rs.getString("pswd"));
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
        return null;
    }
}
