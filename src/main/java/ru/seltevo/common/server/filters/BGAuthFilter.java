/*
 * Servlet filter that passes a request down the chain only when its session already holds a
 * contract id, or when the request carries credentials that log the client in. A login arrives as
 * a user name and password, as the caller's IP address with a passwordless marker, or as a
 * one-time password that is resolved to a login and then deleted. The login is checked against a
 * lock cache, resolved to a module user, and its password matched. On success the session gets the
 * current, general and sub contracts and a web login event fires. Every failure goes through
 * error, which invalidates the session and answers with JSON or a forwarded page.
 */
package ru.seltevo.common.server.filters;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;
import seltevo.billing.server.contract.logon.LogonManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Фильтр для выполнения авторизации веб клиента.
 * 
 */
public class BGAuthFilter implements Filter {
    private static Logger log = Logger.getLogger(BGAuthFilter.class);

    /**
     * Settings source, read in init and consulted again on every request.
     */
    private Setup _setup;

    /**
     * Page that error forwards to when the request carried no user parameter.
     */
    private String authPage = "/pubexecuter?module=admin&action=Login";

    /**
     * Lock state for failed logons, created in init and also published as the servlet context
     * attribute "logonLockCache".
     */
    private ContractLogonLockCache logonLockCache;

    private ServletContext servletContext;

    /**
     * Данные способов авторизации.
     */
    private Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();

    /**
     * Флаг необходимости логировать все попытки, даже обращение к не
     * существующим пользователям.
     */
    private boolean saveAllError = false;


    /**
     * Время последнего чтения настроечных параметров.
     */
    private long setupInitDate = 0;

    /**
     * Must run before doFilter, because it creates the lock cache and sets up _setup.
     * web.error.all turns on logging of attempts against unknown logins when it is nonzero. If
     * reading that setting fails, the flag keeps its default of false.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        _setup = Setup.getSetup();

        logonLockCache = new ContractLogonLockCache();

        servletContext = filterConfig.getServletContext();
        servletContext.setAttribute("logonLockCache", logonLockCache);

        try {
            saveAllError = _setup.getInt("web.error.all", 0) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        log.debug("init filter " + filterConfig.getFilterName());
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The auth mode table is refreshed on every request: the last load time is passed in and
        // the returned time is stored for the next call.
        setupInitDate = AuthModes.loadConfig( _setup, setupInitDate, authModes );

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getSession creates a session when none exists, so even an anonymous request has one from
        // here on.
        HttpSession session = request.getSession();

        // проверка на присутствие идентификатора договора в сессии
        Integer clid = (Integer) session.getAttribute("clientid");

        if (log.isDebugEnabled()) {
            log.debug("clid=" + clid);
        }

        // если пользователь уже авторизовался - проверку ещё раз делать не нужно
        if (clid != null) {
            // если был задан id договора - проверим его на возможность переключиться на него
            if (!checkContractId(request)) {
                // сбрасываем сессию и продолжаем авторизацию
                session.invalidate();
                // An invalidated session cannot be used again, so a fresh one is fetched and the
                // request falls into the login branch below as if it had never logged in.
                clid = null;
                session = request.getSession();
            }
        }

        if (clid == null ) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;

            // Returns null when none of the three credential forms is present; that case ends in
            // error, which shows the login page.
            User user = getLoginAndPassword(request);

            if (user != null) {
                // For a one-time password this fills user.name from the stored contract title. If
                // no name comes back, the check just below rejects the request without a specific
                // error code.
                checkPasswordOnce(user);

                if (log.isDebugEnabled()) {
                    log.debug("user = [name=" + user.name + "]");
                }

                if (user.name == null) {
                    error(request, response);
                    return;
                }

                // проверить блокировку
                {
                    // A locked login is refused before any lookup, so even a correct password
                    // fails while checkLogonLock returns a time.
                    Date lockTime = logonLockCache.checkLogonLock(user.name);
                    if (lockTime != null) {
                        request.setAttribute("error", "accountLock");
                        request.setAttribute("lockTime", lockTime);
                        request.setAttribute("user", user);
                        request.setAttribute("userName", user.name);
                        error(request, response);
                        return;
                    }
                }

                // проверить совпадение логина
                ModuleUser moduleUser = AuthModes.findModuleUserUserByLogin(user.name, request.getParameter("midAuth"), authModes);
                if (moduleUser != null) {
                    int contractId = moduleUser.getContractId();

                    if (log.isDebugEnabled()) {
                        log.debug("moduleUser = [" + moduleUser.toString() + "]");
                    }

                    // The lock state is updated for this contract and login before the password is
                    // tested, and the lock is then checked again, so an update that sets a lock
                    // stops this attempt.
                    logonLockCache.updateLogonLock(contractId, user.name);

                    // повторная попытка проверить блокировку
                    {
                        Date lockTime = logonLockCache.checkLogonLock(user.name);
                        if (lockTime != null) {
                            request.setAttribute("error", "accountLock");
                            request.setAttribute("lockTime", lockTime);
                            request.setAttribute("userName", user.name);
                            request.setAttribute("user", user);
                            error(request, response);
                            return;
                        }
                    }

                    // Client address taken through ServletUtils with the settings; it goes into
                    // the logon history on both success and failure.
                    String remoteAddr = ServletUtils.getIpFromHeader(request, _setup);

                    // проверить пароль
                    String userPasswordDigest = Utils.getDigest(user.password, "utf-8");
                    String adminPasswordDigest = _setup.get("web.admin.password", "");
                    // Type is chosen in a fixed order: "p" whenever a one-time password was given,
                    // "a" when the digest of the entered password equals web.admin.password, "c"
                    // when the contract password equals the entered text or its digest. Example: a
                    // contract storing the digest of "abc" accepts a client that sends "abc". A
                    // null type means the password failed.
                    String passwordType = null;
                    if (user.passwordOnce != null) {
                        passwordType = "p";
                    } else if (userPasswordDigest.equals(adminPasswordDigest)) {
                        passwordType = "a";
                    } else if (moduleUser.getPassword().equals(user.password) || moduleUser.getPassword().equals(userPasswordDigest)) {
                        passwordType = "c";
                    }

                    if (passwordType != null) {
                        // The contract reads below use a slave connection from the pool; finally
                        // closes it on every exit, including the return for a denied contract.
                        Connection con = _setup.getDBSlaveConnectionFromPool();
                        try {
                            ContractManager cm = new ContractManager(con);
                            Contract contract = cm.getContractById(contractId);

                            // web.auth.deny.statuses gives the refused status codes;
                            // web.auth.deny.periodClose, when true, also refuses contracts whose
                            // end date is already past.
                            List<Integer> denyStatuses = Utils.toIntegerList(_setup.get("web.auth.deny.statuses", null));
                            boolean periodCloseFlag = _setup.getBoolean("web.auth.deny.periodClose", false);

                            // проверяем статус договора на запрещённость доступа
                            boolean err;
                            // The assignment inside the test records which rule fired, and that
                            // picks the error code. Example: a status in the list gives
                            // denyStatus; an allowed status with dateTo yesterday and periodClose
                            // true gives denyClosedPeriod.
                            if ((err = denyStatuses.contains(contract.getStatus())) || (periodCloseFlag && TimeUtils.dateBefore(contract.getDateTo(), new Date()))) {
                                request.setAttribute("error", err ? "denyStatus" : "denyClosedPeriod");
                                request.setAttribute("userName", user.name);
                                request.setAttribute("user", user);
                                error(request, response);
                                return;
                            }

                            // A delta of -1 is passed for a successful logon and 1 for a wrong
                            // password.
                            updateContractLogonLast(contractId, -1, remoteAddr);

                            // a new session id at login: whoever knew the id before it does not share the session
                            request.changeSessionId();
                            // changeSessionId keeps the same session object, so the attributes set
                            // below through session still land in it, and the id saved here is the
                            // new one.
                            saveContractLogonOk(contractId, remoteAddr, request.getSession().getId(), passwordType);

                            // clientid is the attribute later requests test to skip the login;
                            // userName holds the contract title.
                            session.setAttribute("clientid", contractId);
                            session.setAttribute("userName", moduleUser.getContractTitle());

                            // подготовка данных основного и текущего договоров
                            session.setAttribute("contract_current", contract);

                            // contract_general is the top contract. It is the contract itself when
                            // the contract is independent or a super contract, and otherwise the
                            // contract's super contract. contract_sublist holds that top
                            // contract's sub contracts and is not set for an independent contract.
                            // checkContractId switches only among these.
                            if (contract.isIndepend()) {
                                session.setAttribute("contract_general", contract);
                            } else if (contract.isSuper()) {
                                session.setAttribute("contract_general", contract);
                                session.setAttribute("contract_sublist", cm.getSubContracts(contract.getId()));
                            } else {
                                session.setAttribute("contract_general", cm.getContractById(contract.getSuperId()));
                                session.setAttribute("contract_sublist", cm.getSubContracts(contract.getSuperId()));
                            }
                        } finally {
                            ServerUtils.closeConnection(con);
                        }

                        // The login event runs under its own ServerContext installed as the thread
                        // context. Commit happens only if the event succeeds; a BGException is
                        // logged and the login still proceeds. In every case the context is
                        // destroyed and the previous thread context restored.
                        ServerContext context = new ServerContext(_setup, ConnectionSet.newInstance(_setup, false), 0, 0 );
                        ThreadContext parentContext = ThreadContext.get();
                        ThreadContext.set( context );
                        try {
                            EventProcessor.getInstance().request( new ContractWebLoginEvent(request, contractId ) );
                            context.commit();
                        }catch( BGException ex ) {
                            log.error(ex.getMessage(), ex );
                        }finally {
                            context.destroy();
                            ThreadContext.set( parentContext );
                        }

                        // reference is the URL that error stored when an unauthenticated request
                        // had a query string; it is redirected to once and then removed.
                        if (session.getAttribute("reference") != null) {
                            response.sendRedirect(String.valueOf(session.getAttribute("reference")));
                            session.removeAttribute("reference");
                            return;
                        }

                        filterChain.doFilter(servletRequest, servletResponse);
                        return;
                    }else {
                        // Wrong password: the failure is counted, an error row is written, and the
                        // lock state is updated. The resulting lock time is then returned to the
                        // client with the passwordInvalid code.
                        updateContractLogonLast(contractId, 1, remoteAddr);

                        saveContractLogonError(contractId, remoteAddr, request);

                        // занести ошибку
                        logonLockCache.updateLogonLock(contractId, user.name);
                        Date lockTime = logonLockCache.checkLogonLock(user.name);
                        request.setAttribute("error", "passwordInvalid");
                        request.setAttribute("lockTime", lockTime);
                        request.setAttribute("user", user);
                        request.setAttribute("userName", user.name);
                        error(request, response);
                        return;
                    }
                } else {
                    // Attempts against unknown logins are written to the error log, with contract
                    // id -1, only when web.error.all enabled it.
                    if (saveAllError) {
                        saveContractLogonError(-1, ServletUtils.getIpFromHeader(request, _setup), request);
                    }

                    request.setAttribute("error", "loginNotFound");
                    request.setAttribute("user", user);
                    request.setAttribute("userName", user.name);
                    error(request, response);
                    return;
                }
            } else {
                // No credentials at all: error shows the login page and may save the requested URL
                // for the redirect after a later login.
                error(request, response);
                return;
            }
        }else {
            // Если пользователь уже аутентифицирован в системе, то вызываем следующий фильтр 
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Попытка переключиться на другой договор.
     * 
     * @return true если можно продолжить работу под пользователем.
     */
    private boolean checkContractId(HttpServletRequest request) {
        HttpSession session = request.getSession();

        // contractId defaults to -1, so only an id above zero requests a switch; otherwise the
        // session is kept as it is and true is returned.
        int contractId = Utils.parseInt(request.getParameter("contractId"), -1);
        if (contractId > 0) {
            // Relies on contract_current and contract_general having been set together with
            // clientid at login. The current id changes nothing; the general contract or one of
            // the session's sub contracts becomes current, and clientid follows it. Any other id
            // returns false, and doFilter then drops the session. Example: general 10 with subs 11
            // and 12: contractId=12 switches, contractId=13 fails.
            Contract contract = (Contract) session.getAttribute("contract_current");
            if (contract.getId() != contractId) {
                contract = (Contract) session.getAttribute("contract_general");
                if (contract.getId() == contractId) {
                    session.setAttribute("contract_current", contract);
                    session.setAttribute("clientid", contract.getId());
                } else {
                    // попробуем найти договор среди суб договоров
                    List<Contract> subContractList = (List<Contract>) session.getAttribute("contract_sublist");
                    if (subContractList != null) {
                        // есть суб договоры - попробуем поискать
                        for (Contract testContract : subContractList) {
                            if (testContract.getId() == contractId) {
                                // нашли - установим в сессии
                                session.setAttribute("contract_current", testContract);
                                session.setAttribute("clientid", testContract.getId());
                                // и сообщим об успехе
                                return true;
                            }
                        }
                    }

                    // с переключением не получилось
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public void destroy() {
    }

    /**
     * Credentials from one request. Name and password are set for both plain and IP logins; a
     * one-time login sets only passwordOnce until checkPasswordOnce fills the name.
     */
    class User {
        public String name = null;
        public String password = null;

        public String passwordOnce = null;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("name=");
            builder.append(name);
            builder.append("; password=");
            builder.append(password);
            builder.append("; passwordOnce=");
            builder.append(passwordOnce);
            return builder.toString();
        }
    }

    /**
     * Возвращает логин и пароль пользователя из запроса.
     * 
     * @param request
     *            ссылка на объект запроса
     */
    private User getLoginAndPassword(HttpServletRequest request) {
        // Precedence is user with pswd first, then userIp, then passwordOnce. Only the presence of
        // userIp matters: its value is ignored, and the name becomes the address read from the
        // headers, with the passwordless marker as the password.
        User user = null;
        String userName = request.getParameter("user");
        String userIp = request.getParameter("userIp");
        String userPassword = request.getParameter("pswd");
        String userPasswordOnce = request.getParameter("passwordOnce");

        if (userName != null && userPassword != null) {
            user = new User();
            user.name = userName;
            user.password = userPassword;
        } else if (userIp != null) {
            user = new User();
            user.name = ServletUtils.getIpFromHeader(request, _setup);
            user.password = AuthModes.passwordless();
        } else if (userPasswordOnce != null) {
            user = new User();
            user.passwordOnce = userPasswordOnce;
        }
        return user;
    }

    /**
     * Выдает сообщения об ошибке авторизации.
     * 
     * @param request
     *            ссылка на объект запроса
     * @param response
     *            ссылка на объект для формирования ответа
     * @throws IOException
     */
    private void error(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The session is invalidated first, so every failed attempt leaves the client logged out.
        String page = authPage;

        request.getSession().invalidate();
        Setup setup = Setup.getSetup();

        // Format comes from ct, then contentType, then the web.mode setting, whose default is the
        // web.mode system property and otherwise "html".
        String ct = request.getParameter("ct");

        if (ct == null) {
            ct = request.getParameter("contentType");
        }

        if (ct == null) {
            ct = setup.get("web.mode", System.getProperty("web.mode", "html"));
        }

        if ("json".equals(ct)) {
            // The JSON body carries the error code, lock time, user and user name that doFilter
            // set as request attributes before calling.
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("status", "error");
            dataMap.put("errorCode", request.getAttribute("error"));
            dataMap.put("lockTime", request.getAttribute("lockTime"));
            dataMap.put("user", request.getAttribute("user"));
            dataMap.put("userName", request.getAttribute("userName"));

            JSONObject jsonObject = new JSONObject(dataMap);

            // для multipart-запросов (загрузка файлов) ответ отдаётся как text/plain
            String type = request.getHeader("Content-Type");
            String contentType = "application/json";
            if (type != null && type.startsWith("multipart/form-data")) {
                contentType = "text/plain";
            }

            response.setContentType(contentType + "; charset=UTF-8");

            // печатаем данные
            PrintWriter out = response.getWriter();
            out.print(jsonObject.toString());
            out.flush();
            out.close();
        } else {

            // A request that named a user gets the authError page, with the chosen format passed
            // on as both ct and contentType.
            if (request.getParameter("user") != null) {
                page = "/pubexecuter?module=admin&action=authError";

                if (ct != null) {
                    page += "&ct=" + ct + "&contentType=" + ct;
                }
            } else {
                // Otherwise the login page is shown. When there is a query string, the full URL is
                // stored under reference in the fresh session that getSession creates after the
                // invalidate, and doFilter redirects there after the next successful login.
                if (request.getQueryString() != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(request.getRequestURL().toString());
                    sb.append("?");
                    sb.append(request.getQueryString());
                    request.getSession().setAttribute("reference", sb.toString());
                }

                request.setAttribute("error", "parameterLoginAndPasswordNotFound");
            }

            RequestDispatcher dispatcher = request.getRequestDispatcher(page);

            try {
                dispatcher.forward(request, response);
            } catch (ServletException ex) {
                // Если перенаправление на страницу не удалось - делаем редирект
                ex.printStackTrace();
                response.sendRedirect(page);
            }
        }
    }

    /**
     * Сохраняет успешную авторизацию.
     * 
     * @param contractId
     *            идентификатор договора
     * @param remoteAddr
     *            адрес вызывающей стороны
     * @param sessionId
     *            идентификатор сессии
     * @param passwordType
     *            тип использованного пароля
     */
    private void saveContractLogonOk(int contractId, String remoteAddr, String sessionId, String passwordType) {
        // Writes through a pool connection; any exception is logged and swallowed, so a failed
        // history write does not stop the login.
        Connection con = _setup.getDBConnectionFromPool();

        try {
            LogonManager logonManager = new LogonManager(con);

            logonManager.saveLogonOk(contractId, remoteAddr, sessionId, passwordType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Сохраняет ошибку авторизации.
     * 
     * @param contractId
     *            идентификатор договора
     * @param remoteAddr
     *            адрес вызывающей стороны
     * @param request
     *            объект запроса
     */
    private void saveContractLogonError(int contractId, String remoteAddr, HttpServletRequest request) {
        // Failures are only logged, as in saveContractLogonOk; doFilter passes -1 as contractId
        // for unknown logins.
        Connection con = _setup.getDBConnectionFromPool();

        try {
            LogonManager logonManager = new LogonManager(con);

            logonManager.saveLogonError(contractId, remoteAddr, request);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Обновляет данные об авторизации договора.
     * 
     * @param contractId
     *            идентификатор договора
     * @param logonDelta
     *            изменение счетчика удачных/неудачных входов
     * @param remoteAddr
     *            адрес вызывающей стороны
     */
    private void updateContractLogonLast(int contractId, int logonDelta, String remoteAddr) {
        // Does nothing for ids that are not above zero.
        if (contractId > 0) {
            Connection con = _setup.getDBConnectionFromPool();

            try {
                LogonManager logonManager = new LogonManager(con);

                ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(contractId);
                // 86400000 ms is 24 hours. When the last logon record is older than that, both
                // logon logs are trimmed using logon.log.record and logon.log.period (100 each by
                // default) before the counter is updated.
                if (contractLogonLast != null && contractLogonLast.getDateTime().getTime() < System.currentTimeMillis() - 86400000L) {
                    // истек суточный период - очистить историю логонов
                    int logonLogRecord = _setup.getInt("logon.log.record", 100);
                    int logonLogPeriod = _setup.getInt("logon.log.period", 100);
                    logonManager.clearLogonOkLog(contractId, logonLogRecord, logonLogPeriod);
                    logonManager.clearLogonErrorLog(contractId, logonLogRecord, logonLogPeriod);
                }

                logonManager.updateContractLogonLast(contractId, logonDelta, remoteAddr);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                ServerUtils.closeConnection(con);
            }
        }
    }

    /**
     * Проверка одноразового пароля: по нему определяется логин договора.
     * 
     * @param user информация о попытке авторизации
     */
    private void checkPasswordOnce(User user) {
        // Acts only for one-time logins, where name is still null. The one-time password is
        // deleted right after its title is looked up. An exception is logged; if it came from the
        // lookup, name stays null and doFilter answers with error.
        if (user != null && user.name == null && user.passwordOnce != null) {
            Connection con = _setup.getDBConnectionFromPool();

            try {
                PasswordManager passwordManager = new PasswordManager(con);

                user.name = passwordManager.findContractTitle(user.passwordOnce);
                passwordManager.deleteContractTitle(user.passwordOnce);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                ServerUtils.closeConnection(con);
            }
        }
    }
}
