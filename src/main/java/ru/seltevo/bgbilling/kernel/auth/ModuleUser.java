/*
 * Holds a contract found by a web-login mode: its id, its title (the login) and its stored
 * password, as AuthModes.findContract reads them from one contract row.
 */
package ru.seltevo.bgbilling.kernel.auth;

/**
 * Учётная запись веб-входа, найденная способом авторизации: договор, его логин и пароль.
 */
public class ModuleUser {
    private final int contractId;
    private final String contractTitle;
    private final String password;

    public ModuleUser(int contractId, String contractTitle, String password) {
        this.contractId = contractId;
        this.contractTitle = contractTitle;
        this.password = password;
    }

    public int getContractId() {
        return contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only the id and the title go into the text; the password is left out.
     */
    @Override
    public String toString() {
        return "contractId=" + contractId + "; contractTitle=" + contractTitle;
    }
}
