package com.larvalabs.slidescreen;

/**
 * Only the type of an unused field in SlideScreen.
 */
public class ApplicationsStackLayout {
}
