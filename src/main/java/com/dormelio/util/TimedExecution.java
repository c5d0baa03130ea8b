package com.dormelio.util;

/**
 * Timer for image animations. Its only user (ImageSelectionButton) creates
 * one and calls nothing on it; animations are timed by
 * {@link com.dormelio.util.gifProcessing.AnimationInstance}.
 */
public class TimedExecution
{
    public TimedExecution()
    {
    }
}
