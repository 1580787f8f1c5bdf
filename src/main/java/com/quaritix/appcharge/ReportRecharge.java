package com.quaritix.appcharge;

/**
 * Support screen for a recharge that did not arrive.
 */
public class ReportRecharge extends Report {
}
