/*
 * Holds one user's account as sent in login answers and as stored by ORMLite in the Account table.
 * Only fields marked @DatabaseField become columns. The ticket, face ticket, the two login flags,
 * identification and game list live only in memory, so an Account read back from the table has
 * them at null or false. newAccount makes a detached copy by a JSON round trip.
 * isCurrentLoginAccount turns the stored short flag into a boolean.
 */
package com.evdavan.sdk.bean;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * The user account: the data of every login answer and a row of the local account table.
 */
@DatabaseTable(tableName = "Account")
public class Account {
    /**
     * Generated by the database on insert, so a new Account has 0 here until ORMLite creates its
     * row and fills it in.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Indexed for lookups by user, but not unique, so the table itself allows two rows with the
     * same userId.
     */
    @DatabaseField(index = true)
    private long userId;
    @DatabaseField
    private String token;
    @DatabaseField
    private short platform;
    /**
     * Kept as a short rather than a boolean; isCurrentLoginAccount() reads only the value 1 as
     * true, so 0 and any other number such as 2 both count as false.
     */
    @DatabaseField
    private short isCurrentLoginAccount;
    /**
     * The same kind of short flag as the one above, written and read as a number.
     */
    @DatabaseField
    private short isLastLoginAccount;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String nick;
    @DatabaseField
    private String avatar;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String email;
    @DatabaseField
    private String showCellphone;
    @DatabaseField
    private String showContactInfo;
    @DatabaseField
    private String lastLoginTime;
    @DatabaseField
    private String secureScore;
    @DatabaseField
    private boolean oversea;
    @DatabaseField
    private boolean tempAccount;
    @DatabaseField
    private boolean gmAccount;
    @DatabaseField
    private boolean setPwd;
    @DatabaseField
    private boolean hasPwd;
    @DatabaseField
    private boolean hasBindEmailOrPhone;
    @DatabaseField
    private boolean setThirdCellphone;
    @DatabaseField
    private boolean activeState;
    private String ticket;
    private String facialTicket;
    private boolean newLogin;
    private boolean createNew;
    private UserIdentification identification;
    private List<Game> userGames;

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public short getPlatform() {
        return platform;
    }

    public void setIsCurrentLoginAccount(short isCurrentLoginAccount) {
        this.isCurrentLoginAccount = isCurrentLoginAccount;
    }

    public String getUserName() {
        return userName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getShowCellphone() {
        return showCellphone;
    }

    public void setShowCellphone(String showCellphone) {
        this.showCellphone = showCellphone;
    }

    public String getShowContactInfo() {
        return showContactInfo;
    }

    public void setShowContactInfo(String showContactInfo) {
        this.showContactInfo = showContactInfo;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getSecureScore() {
        return secureScore;
    }

    public void setSecureScore(String secureScore) {
        this.secureScore = secureScore;
    }

    public boolean isOversea() {
        return oversea;
    }

    public boolean isTempAccount() {
        return tempAccount;
    }

    public boolean isGMAccount() {
        return gmAccount;
    }

    public boolean isSetPwd() {
        return setPwd;
    }

    public boolean isHasPwd() {
        return hasPwd;
    }

    public void setHasPwd(boolean hasPwd) {
        this.hasPwd = hasPwd;
    }

    public boolean isHasBindEmailOrPhone() {
        return hasBindEmailOrPhone;
    }

    public boolean isSetThirdCellphone() {
        return setThirdCellphone;
    }

    public boolean getActiveState() {
        return activeState;
    }

    public void setActiveState(boolean activeState) {
        this.activeState = activeState;
    }

    public String getTicket() {
        return ticket;
    }

    public String getFacialTicket() {
        return facialTicket;
    }

    public boolean isNewLogin() {
        return newLogin;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    public void setIsCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public UserIdentification getIdentification() {
        return identification;
    }

    public List<Game> getUserGames() {
        return userGames;
    }

    /**
     * Compares with exactly 1: after setIsCurrentLoginAccount((short) 1) this is true, and after
     * setIsCurrentLoginAccount((short) 0) it is false.
     */
    public boolean isCurrentLoginAccount() {
        return isCurrentLoginAccount == 1;
    }

    /**
     * A copy of the account, or null for null.
     */
    public static Account newAccount(Account account) {
        // A null source returns at once rather than going through Gson.
        if (account == null) {
            return null;
        }
        // A fresh Gson per call; no shared instance or state is kept between copies.
        Gson gson = new Gson();
        // Serialising to JSON and parsing back builds new objects all the way down, so
        // identification and each Game in userGames are new instances too. Changing the copy's
        // token or list leaves the source unchanged. The id and the in-memory-only fields such as
        // ticket are copied as well.
        return gson.fromJson(gson.toJson(account), Account.class);
    }
}
