package com.fenvovel.tnt.util;

/**
 * A (name, id) pair of a choice list: a team member and its id, or a team name and its index.
 */
public class Element {

	private final String name;
	private final long id;

	public Element(String name, long id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}
}
