/*
 * Holds, in one shared instance, the game id, server id and name, and role id and name; FloatView
 * exposes it as KEFUINFO. The fields are plain, unsynchronized values: the strings are null and
 * serverId is 0 until something sets them.
 */
package com.evdavan.sdk.floatwindow;

/**
 * The game, server and role the player is in, as the game reported them (setRoleAndServer).
 */
public class RoleInfoHolder {

	private static final RoleInfoHolder INSTANCE = new RoleInfoHolder();

	private String gameId;
	private int serverId;
	private String serverName;
	private String roleId;
	private String roleName;

	public static RoleInfoHolder getInstance() {
		return INSTANCE;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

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
}
