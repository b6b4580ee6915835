package com.obnonor.data.utils;

/**
 * Local names of the data elements that the data wizards treat as one kind.
 */
public class Constants {

	/**
	 * "formatterChain" is listed with the formatters, so it is ordered and collected as one of
	 * them.
	 */
	public static final String[] FORMATTER_TYPES = { "formatter", "currencyFormatter", "dateFormatter",
			"decimalFormatter", "messageFormatter", "stringToDateFormatter", "formatterChain" };

	public static final String[] DATASOURCE_TYPES = { "documentDataSource", "objectDataSource" };
}
