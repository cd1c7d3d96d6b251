/*
 * The work gets type 2 before parse reads the fields, telling it apart from a sample; with no
 * user_works object, user_works stays null.
 */
package com.iflytek.uvoice.http.result.user;

import com.iflytek.domain.bean.UserWorks;
import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// user_works_qry_single: a user work's details (type 2).
public class User_works_qry_singleResult extends CommonResult {
    public UserWorks user_works;

    public User_works_qry_singleResult(JSONObject json) {
        JSONObject o = json.optJSONObject("user_works");
        if (o != null) {
            user_works = new UserWorks();
            user_works.setType(2);
            user_works.parse(o);
        }
    }
}
