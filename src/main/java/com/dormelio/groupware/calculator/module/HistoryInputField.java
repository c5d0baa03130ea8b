package com.dormelio.groupware.calculator.module;

import com.dormelio.util.Debug;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * This component is a combo box used for retaining a small history of most
 * recent user input.
 */
public class HistoryInputField extends JComboBox
{
	private int maxHistory = 10;
	private LinkedList history = new LinkedList();
	private DefaultComboBoxModel model = new DefaultComboBoxModel();

	private volatile boolean recursive = false;


	/**
	 * Constructs the history combo box field.
	 */
	public HistoryInputField()
	{
		super();
		setEditable(true);
		setModel(model);
	}

	/**
	 * Sets the number of history items retained (defaults to 10).
	 * 
	 * @param limit the maximum number history of items maintained
	 */
	public void setHistoryLimit(int limit)
	{
		Debug.lockEnter(this, "setHistory", null, this);
		synchronized(this)
		{
			maxHistory = limit;
			// Shrinking the limit trims the history and reloads the model at once.
			trimHistory();
		}

		Debug.lockLeave(this, "setHistory", null, this);
	}

	/**
	 * Returns the maximum number of entries the history list will contain
	 * 
	 * @return the maximum number of history items
	 */
	public int getHistoryLimit()
	{
		return maxHistory;
	}

	/**
	 * Adds an item to the history, removing any identical items in the history.
	 * 
	 * @param input the string to add to the history stack
	 */
	public void addInputHistory(String input)
	{
		// The combo box fires an action event when its model is modified.
		// Since model.setSelectedItem() is used here, listeners reacting to
		// that event could call back into this method and cause an endless
		// loop of model updates.  The recursive flag stops that from
		// happening.

		if(recursive)
		{
			return;
		}

		recursive = true;

		Debug.lockEnter(this, "addInputhistory", null, this);
		synchronized(this)
		{
			if(input == null)
			{
				model.setSelectedItem(null);
			}

			else if(!input.trim().equals(""))
			{
				// remove identical strings

				Iterator i = history.iterator();

				while(i.hasNext())
				{
					String cmp = (String) i.next();

					if(cmp.equals(input))
					{
						i.remove();
						// Stopping at the first match is enough because entries are only added
						// here after their duplicate is removed, so history never holds two equal
						// strings.
						break;
					}
				}

				// Newest input goes first, so the model lists entries most recent first.
				history.addFirst(input);
				trimHistory();
				model.setSelectedItem(input);
			}

			else
			{
				// Blank or whitespace-only input only clears the selection and is never stored.
				model.setSelectedItem(null);
			}
		}

		Debug.lockLeave(this, "addInputhistory", null, this);

		recursive = false;
	}

	/**
	 * Trims the history to meet the maximum history entries.  Also synchronizes
	 * the contents with the combo box model.
	 */
	private void trimHistory()
	{
		// Drops the oldest entries from the tail; with a limit of 3 and 5 entries the last two go,
		// and a limit of 0 or less empties the list.
		while(maxHistory < history.size() && !history.isEmpty())
		{
			history.removeLast();
		}

		reloadModel();
	}

	/**
	 * Reloads the combo box contents.
	 */
	private void reloadModel()
	{
		Iterator i = history.iterator();

		model.removeAllElements();

		while(i.hasNext())
		{
			String item = (String) i.next();
			model.addElement(item);
		}
	}
}
