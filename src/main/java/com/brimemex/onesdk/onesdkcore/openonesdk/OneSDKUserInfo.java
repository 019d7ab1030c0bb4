/*
 * Holds the role's values as strings, level and vip included, so numbers travel as text and
 * nothing here parses or checks them. Each field stays null until its setter is called.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * The game's role, as reported to the channel (create role, enter server, level up, exit server).
 */
public class OneSDKUserInfo {
    private String roleId;
    private String roleName;
    /**
     * A string, not a number: level 12 is held as "12".
     */
    private String level;
    private String vip;
    private String serverId;
    private String serverName;
    /**
     * Left null when never set; no default is filled in.
     */
    private String partyName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }
}
