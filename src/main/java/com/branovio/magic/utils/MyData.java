/*
 * String constants shared across the code: one names a config group and the rest name keys within
 * it.
 */
package com.branovio.magic.utils;

public class MyData {

    public static final String CONFIG_NAME="UserInfo";

    /**
     * Changing any key's value makes code look up a different stored entry.
     */
    public static final String CONFIG_TEXT_PHONE="phone";
    public static final String CONFIG_TEXT_PWD="pwd";
    public static final String CONFIG_TEXT_REMEMBE="remember_pwd";
    public static final String CONFIG_TEXT_AUTO="auto_login";
    public static final String CONFIG_TEXT_SID="sid";
    public static final String CONFIG_TEXT_QQ="qq";
    public static final String CONFIG_TEXT_CONTEXT="context";
}
