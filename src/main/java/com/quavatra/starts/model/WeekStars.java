package com.quavatra.starts.model;

/**
 * This week's horoscope texts.
 */
public class WeekStars {
	public String health;
	public String love;
	public String money;
	public String work;
}
