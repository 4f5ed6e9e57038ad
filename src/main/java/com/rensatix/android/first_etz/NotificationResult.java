/*
 * Outcomes of creating a stop notification, reported to onCreateError.
 */
package com.rensatix.android.first_etz;

public enum NotificationResult
{
	SUCCESS, ALREADY_EXISTS, CREATION_ERROR;
}
