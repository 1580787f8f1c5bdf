package com.quaritix.appcharge;

/**
 * Support screen for a referral that was not credited.
 */
public class ReportRefer extends Report {
}
