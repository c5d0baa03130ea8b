package com.dormelio.compatibility;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with every field given at construction.
 */
public class GridBagConstraint extends GridBagConstraints
{
    public GridBagConstraint(int gridx, int gridy, int gridwidth, int gridheight,
                             double weightx, double weighty, int anchor, int fill,
                             Insets insets, int ipadx, int ipady)
    {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
              insets, ipadx, ipady);
    }
}
