/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import org.jdom.Document;

/**
 * An IO that takes every document the router routes.
 */
public abstract class Writer extends IO {

	/** Writes one document; it must not change it, the other writers get the same object. */
	protected abstract void write(Document doc) throws Exception;
}
