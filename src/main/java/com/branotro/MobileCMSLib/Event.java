package com.branotro.MobileCMSLib;

public class Event {
	public enum EventType { Normal, Motion, Alarm }

	public EventType getHighestType() {
		return EventType.Normal;
	}
}
