package com.dormelio.engine.model;

/**
 * Represents a unit of presentable content.
 */
public interface PresentableContent
{
	/**
	 * Obtain the content name (i.e. the identifier for the content)
	 *
	 * @return Content name
	 */
	public String getName();

	/**
	 * Obtain the current content display name (i.e. the UI text displayed
	 * for the content)
	 *
	 * @return Display name
	 */
	public String getDisplayName();
}
