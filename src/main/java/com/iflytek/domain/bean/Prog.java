/*
 * Serializable type with no fields, so an instance carries nothing beyond its class.
 */
package com.iflytek.domain.bean;

import java.io.Serializable;

public class Prog implements Serializable {
}
