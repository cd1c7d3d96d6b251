/*
 * Serializable description of one speaker voice: its number, name, picture link and VIP flag.
 */
package com.iflytek.domain.bean;

import java.io.Serializable;

public class Speaker implements Serializable {
    public String speaker_no;
    public String speaker_name;
    public String img_url;
    public int is_vip;
}
