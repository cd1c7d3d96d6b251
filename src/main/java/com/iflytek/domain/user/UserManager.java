package com.iflytek.domain.user;

// The signed-in user, in memory (LoginActivity is the sign-in stand-in): the user id is the phone.
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    private String userId;
    private boolean vip;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    public boolean isVip() {
        return vip;
    }

    public String getUserId() {
        return userId;
    }

    public void login(String phone) {
        userId = phone;
    }

    public void logout() {
        userId = null;
        vip = false;
    }

    // Tests only: nobody is VIP otherwise.
    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
