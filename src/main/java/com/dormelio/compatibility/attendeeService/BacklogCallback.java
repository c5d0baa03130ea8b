package com.dormelio.compatibility.attendeeService;

/**
 * Called when a client subscribes to a feed, so the feed can send the subscriber what it
 * already holds.
 */
public interface BacklogCallback
{
    public void backlogCallback(FeedSubscription subscription);
}
