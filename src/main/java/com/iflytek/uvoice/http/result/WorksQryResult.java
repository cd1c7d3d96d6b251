/*
 * The works object gets type 1 before parse reads the fields; with no works object, as on errors,
 * works stays null.
 */
package com.iflytek.uvoice.http.result;

import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// works_qry: a sample's details (type 1).
public class WorksQryResult extends CommonResult {
    public BaseWorks works;

    public WorksQryResult(JSONObject json) {
        JSONObject o = json.optJSONObject("works");
        if (o != null) {
            works = new BaseWorks();
            works.setType(1);
            works.parse(o);
        }
    }
}
