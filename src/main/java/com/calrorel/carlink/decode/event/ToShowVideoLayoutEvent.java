package com.calrorel.carlink.decode.event;

/**
 * Posted on EventBus for each video frame queued for decoding: the video screen should be shown.
 */
public class ToShowVideoLayoutEvent {
}
