/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

/**
 * Registry entry of a known IO type: its type name, texts and implementing class.
 */
public final class IOInfo {
	private final String name;
	private final String description;
	private final String documentDesc;
	final String classname;

	IOInfo(String name, String description, String documentDesc, String classname) {
		this.name = name;
		this.description = description;
		this.documentDesc = documentDesc;
		this.classname = classname;
	}

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	public final String getDocumentDesc() {
		return documentDesc;
	}
}
