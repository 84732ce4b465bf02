/*
 * Public fields and the implicit empty constructor are what a field-mapping reader such as
 * Firebase's needs.
 */
package com.sysalio.okuloskopsms.models.firebase;

/**
 * Credentials of the SMS gateway account: user name, password and sender name.
 */
public class SmsAccount {
    public String name;
    public String pass;
    public String originator;
}
