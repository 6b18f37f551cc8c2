package com.velrelin.main;

import android.graphics.Bitmap;

//This is the class that holds a contact's data (phone number, name and picture if available.)

public class UserDetails implements Comparable<UserDetails>  {

	private String _phoneNumber, _name;
	private Bitmap _picture = null;


	public UserDetails(String phoneNumber, String contactName,Bitmap picture) {
		
		this._phoneNumber = phoneNumber;
		this._name = contactName;
		this._picture = picture;
	}

	
	public String getPhoneNumber() {
		return _phoneNumber;
	}

	public void setPhoneNumber(String _phoneNumber) {
		this._phoneNumber = _phoneNumber;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public Bitmap getPicture() {
		return _picture;
	}

	public void setPicture(Bitmap _picture) {
		this._picture = _picture;
	}

	// Compare on name only.
	@Override
	public int compareTo(UserDetails another) {
		// Orders by name only, using case-sensitive String.compareTo. Two contacts with the same
		// name compare equal, and a null name throws NullPointerException.
		return this._name.compareTo(another.getName());
	}
	
}
