/*
 * Holds two base addresses as constants; callers append the paths named in the class comment.
 */
package com.quaritix.appcharge;

/**
 * Addresses on the app's own site: PATH starts referral links ("a/<oid>/<referrer>" follows) and
 * PARSE holds the offer images ("small/<id>.jpg" and "large/<id>.jpg").
 */
public class HttpCon {
    public static final String PATH = "http://mobiletopup.example/";
    public static final String PARSE = "http://mobiletopup.example/images/";
}
