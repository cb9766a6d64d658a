package com.miritec.android.ui.addmember;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone-book contact offered in the add-member list: name, lookup key, and the emails and phone
 * numbers read when it is picked.
 */
public class Contact {

	private String firstName;
	private String lastName;
	private String lookupKey;
	/**
	 * Both lists start empty, never null, and the getters hand out these same lists, so callers
	 * fill them in place.
	 */
	private List<String> emails = new ArrayList<String>();
	private List<String> phones = new ArrayList<String>();

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	/**
	 * First and last name joined by a space, without a space where one of them is empty.
	 */
	public String getFullName() {
		// "Ann" and "" give "Ann"; trim also strips spaces the names themselves start or end with.
		return (firstName + " " + lastName).trim();
	}

	public List<String> getEmails() {
		return emails;
	}

	public List<String> getPhones() {
		return phones;
	}
}
