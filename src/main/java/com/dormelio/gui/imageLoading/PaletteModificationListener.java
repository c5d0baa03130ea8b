package com.dormelio.gui.imageLoading;

/**
 * Told by palette editor panes and by the palette reader about changes and
 * progress; implemented by the PaletteBuilderDialog.
 */
public interface PaletteModificationListener
{
    /** The title of a palette pane has changed. */
    public void titleChanged(String title, PaletteBuilderPane pane);

    /** The content of a palette has changed. */
    public void paletteChanged();

    /** The state of the controls needs to be brought up to date. */
    public void enableButtons();

    /**
     * Checks the palette titles for duplicates.
     *
     * @param announce <code>true</code> to tell the user about a duplicate
     * @return <code>true</code> if there is none
     */
    public boolean validateDups(boolean announce);

    /** A task with progress from <code>min</code> to <code>max</code> starts. */
    public void progressShow(int min, int max);

    /** The task has reached <code>val</code>; <code>msg</code> may be null. */
    public void progressAdvance(int val, String msg);

    /** The task has ended. */
    public void progressHide();
}
