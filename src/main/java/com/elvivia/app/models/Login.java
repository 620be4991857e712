package com.elvivia.app.models;

/**
 * Login request body: POST logs in, DELETE logs out.
 */
public class Login {

    public static final String APIEntity    = "login";


    public String username;

    public String password;

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }

}
