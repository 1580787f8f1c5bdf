package com.quaritix.appcharge;

/**
 * Support screen for an installed app that was not credited.
 */
public class ReportApp extends Report {
}
