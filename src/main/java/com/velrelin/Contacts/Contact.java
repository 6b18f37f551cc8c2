package com.velrelin.Contacts;

// A contact of the local table: its name and its rewritten phone number.

public class Contact {

	private String _name, _phoneNumber;

	/**
	 * Both values are stored as given; nothing checks either one for null or empty.
	 */
	public Contact(String name, String phoneNumber) {
		this._name = name;
		this._phoneNumber = phoneNumber;
	}

	public String getName() {
		return _name;
	}
}
