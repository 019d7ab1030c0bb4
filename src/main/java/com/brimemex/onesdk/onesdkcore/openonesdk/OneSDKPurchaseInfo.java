/*
 * Plain holder of the game's purchase request. OneSDKOrderParams extends it, so the same getters
 * serve both, and Purchase2PayParams copies each field into a new order. Nothing is checked here;
 * the checks live in OneSDKOrderParams.validate.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * What the game buys: the product, its price in cents and count, the buying role and the game's own order id and
 * extra data.
 */
public class OneSDKPurchaseInfo {
    /**
     * Must be non-empty, together with productName, for validate to pass.
     */
    private String productId;
    private String productName;
    /**
     * The int defaults to 0, and validate rejects 0 or below for this and for count. Both must be
     * set before an order is validated.
     */
    private int price;
    private int count;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * The game's own order id, carried unchanged into the order by Purchase2PayParams.
     */
    private String cpOrderId;
    /**
     * Carried unchanged into the order, and never parsed here.
     */
    private String extra;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
