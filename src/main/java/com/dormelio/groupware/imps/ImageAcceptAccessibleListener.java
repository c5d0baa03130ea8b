package com.dormelio.groupware.imps;

/**
 * Told when an image acceptor becomes able or unable to take images.
 */
public interface ImageAcceptAccessibleListener {
	/** Called when the accessibility of the acceptor changed. */
	public void onAccessChange();
}
