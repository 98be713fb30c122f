package com.quadanex.cleanrobot.bean;

import android.content.Context;

import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

/**
 * The logged-in user. changeUser makes the user current for the session (AppCache), saveUser
 * keeps its uid in the "user_info" preferences, where the login and pairing screens read it back
 * as an int.
 */
public class UserStore {

    private static final UserStore INSTANCE = new UserStore();

    private UserStore() {
    }

    public static UserStore getInstance() {
        return INSTANCE;
    }

    public void changeUser(User user) {
        AppCache.uid = user.uid;
        AppCache.sessionId = user.sessionid;
    }

    public void saveUser(Context context, User user) {
        SharedPreferenceUtil.saveToCache(context, "user_info", "uid", user.uid);
    }

    /**
     * The user object of the login reply's info (Gson reads it by these field names); its JSON
     * text is also what the "user_info" preferences keep under "user".
     */
    public static class User {
        private int uid;
        private String sessionid;

        public int getUid() {
            return uid;
        }
    }
}
