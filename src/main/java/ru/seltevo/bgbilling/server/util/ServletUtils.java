package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Helpers for servlet requests.
 */
public class ServletUtils {

    /**
     * The client's address: the first address in the header named by web.ip.header (e.g.
     * X-Forwarded-For behind a proxy) when that setting is set and the header is present, else the
     * remote address.
     */
    public static String getIpFromHeader(HttpServletRequest request, ParameterMap setup) {
        String header = setup.get("web.ip.header", null);
        if (Utils.notBlankString(header)) {
            String value = request.getHeader(header);
            if (Utils.notBlankString(value)) {
                return value.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
