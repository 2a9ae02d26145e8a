package com.garrotor.droid.journalcourier.v2.videoplayer.cast;

/** Where reconnecting to a lost cast device stands: STARTED while waiting for its Wi-Fi network to come back. */
public enum ReconnectionStatus {
	INACTIVE,
	STARTED,
	IN_PROGRESS
}
