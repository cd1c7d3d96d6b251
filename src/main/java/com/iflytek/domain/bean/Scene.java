/*
 * Serializable scene number and name as public fields, a shape BaseWorks.fill can populate.
 */
package com.iflytek.domain.bean;

import java.io.Serializable;

public class Scene implements Serializable {
    public int scene_no;
    public String scene_name;
}
