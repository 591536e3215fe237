package com.jalrilia.ttdesk;

/**
 * Interface for a preference page that can be saved or reset.
 */
interface PreferenceSection
{
	/**
	 * Save user preferences.
	 */
	void save();
	
	/**
	 *Reset the page back to its original settings.
	 */
	void reset();
}
