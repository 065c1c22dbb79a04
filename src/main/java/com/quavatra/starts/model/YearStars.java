package com.quavatra.starts.model;

/**
 * This year's horoscope texts, each wrapped as "[ text ]".
 */
public class YearStars {
	public String mima;
	public String career;
	public String love;
	public String health;
	public String finance;
}
