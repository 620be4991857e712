/*
 * Holds one user account for the users endpoint, with userID as key, email as name, and
 * subscription and trial fields.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

public class Customer extends Model {

    public static final String APIEntity    = "users";


    @Key
    public long userID;

    @Name
    public String email;

    public boolean freestream;

    public String password;

    public long customerSubscription;

    public String firstname;

    public String lastname;

    public long userGroupID;

    public long trialEndTime;

}
