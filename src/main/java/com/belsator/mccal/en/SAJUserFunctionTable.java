package com.belsator.mccal.en;

/**
Table of user defined functions.
*/

public class SAJUserFunctionTable {

	/**
	 * Holds only package-visible text fields; nothing in this class fills or reads them.
	 */
	public class FunctionEntry {

		String funcName;
		String funcCategory;
		String funcHeader;
		String funcBody;
		String funcDefinition;
	}
}
