/*
 * Holds one set of role fields for the whole process in a single instance created eagerly. Each
 * setter overwrites its own field, and nothing here clears or resets a field, so values from an
 * earlier role stay until they are set again. Extended fields are a separate map in which a
 * repeated key overwrites its earlier value.
 */
package com.brimemex.lingxiao.common;

import java.util.HashMap;

/**
 * The game's current role, as the game last synced it (SdkModuleCommon.SyncUserInfo), every key also kept as an
 * extended field.
 */
public class UserInfoManager {

    /**
     * Created when the class loads, so GetInstance needs no locking and never returns null.
     */
    private static final UserInfoManager instance = new UserInfoManager();

    private String roleId;
    private String roleName;
    private String lv;
    /**
     * The only boxed, non-text field, so it stays null until a zone is set.
     */
    private Integer zoneId;
    private String zoneName;
    private String partyName;
    private String balance;
    private String vip;
    private String roleCreateTime;
    private String unionId;
    private String professionId;
    private String professionName;
    private String sex;
    private String fight;
    private String unionTitleId;
    private String unionTitleName;
    private String friendList;
    /**
     * Made once and never replaced; HashMap accepts null keys and values and keeps no order among
     * keys.
     */
    private final HashMap<String, String> extendedFields = new HashMap<>();

    public static UserInfoManager GetInstance() {
        return instance;
    }

    private UserInfoManager() {
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    /**
     * Passing null is accepted and leaves the zone unset again.
     */
    public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public void setProfessionName(String professionName) {
        this.professionName = professionName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setFight(String fight) {
        this.fight = fight;
    }

    public void setUnionTitleId(String unionTitleId) {
        this.unionTitleId = unionTitleId;
    }

    public void setUnionTitleName(String unionTitleName) {
        this.unionTitleName = unionTitleName;
    }

    public void setFriendList(String friendList) {
        this.friendList = friendList;
    }

    /**
     * A later call with the same key replaces the value: setExtendedField("guild", "A") followed
     * by setExtendedField("guild", "B") leaves guild=B.
     */
    public void setExtendedField(String key, String value) {
        extendedFields.put(key, value);
    }
}
