package com.dormelio.groupware.calculator.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.ComboBoxModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The calculator input remembers recent input, newest first, without repeats and within its limit.
 */
class HistoryInputFieldTest
{
	private static List items(HistoryInputField field)
	{
		ComboBoxModel model = field.getModel();
		List list = new ArrayList();
		for (int i = 0; i < model.getSize(); i++)
		{
			list.add(model.getElementAt(i));
		}
		return list;
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void keepsBoundedHistoryWithoutRepeats()
	{
		HistoryInputField field = new HistoryInputField();
		field.setHistoryLimit(3);

		field.addInputHistory("1+1");
		field.addInputHistory("2*3");
		field.addInputHistory("   ");
		field.addInputHistory("1+1");
		field.addInputHistory("7-4");
		field.addInputHistory("9/3");

		// The repeat moved to the top, blank input was not kept, the oldest entry fell off.
		assertEquals(List.of("9/3", "7-4", "1+1"), items(field));
		assertEquals("9/3", field.getSelectedItem());

		// Shrinking the limit trims the offered items at once.
		field.setHistoryLimit(1);
		assertEquals(List.of("9/3"), items(field));
	}
}
