/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

/**
 * A documented parameter of a router or of an IO type.
 */
public final class Parameter {
	private final String name;
	private final String description;
	private final boolean mandatory;

	Parameter(String name, String description, boolean mandatory) {
		this.name = name;
		this.description = description;
		this.mandatory = mandatory;
	}

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	final boolean isMandatory() {
		return mandatory;
	}
}
