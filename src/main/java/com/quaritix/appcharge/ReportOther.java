package com.quaritix.appcharge;

/**
 * Support screen for any other problem.
 */
public class ReportOther extends Report {
}
