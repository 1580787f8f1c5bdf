package com.quaritix.appcharge;

/**
 * Support screen for what the user thinks of the app.
 */
public class Feedback extends Report {
}
