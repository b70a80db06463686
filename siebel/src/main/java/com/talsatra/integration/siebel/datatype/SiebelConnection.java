/*
 * Holds the user name, password and language for a Siebel session and, at construction, joins the
 * host, port, enterprise application and application manager into one connection string. Every
 * field is final, so any change needs a new instance.
 */
package com.talsatra.integration.siebel.datatype;

public class SiebelConnection {

    private final String  PROTOCOL   = "siebel";

    private final String  username;

    private final String  password;

    private final String  lang;

    private final String  connectionString;

    public SiebelConnection(String param_username, String param_password, String param_host, int param_port, String param_enterpriseApp, String param_appMgr, String param_lang) {
        username = param_username;
        password = param_password;
        lang = param_lang;
        StringBuilder sb = new StringBuilder();
        connectionString = sb.append(PROTOCOL).append("://").append(param_host).append(":").append(param_port).append("/").append(param_enterpriseApp).append("/")
                        .append(param_appMgr).toString();

    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLang() {
        return lang;
    }

    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public String toString() {
        // The password is left out of this text.
        return "connectionString=" + connectionString + ", username=" + username + ", lang=" + lang;

    }

}
