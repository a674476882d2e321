package de.norraren.ikr.diana.core.model;

/**
 * An enum to support selecting one of several predefined qc intervals.
 */
public enum AnalysisInterval
{
	Daily("täglich"),
	Weekly("wöchentlich"),
	Monthly("monatlich"),
	Quarterly("vierteljährlich"),
	Semiannually("halbjährlich"),
	Yearly("jährlich");

	private final String text;

	private AnalysisInterval(String text)
	{
		this.text = text;
	}
	
	/**
	 * Return the enum based on one of the following strings:<br>
	 * - The enum's name as in "Daily", "Monthly" etc.<br>
	 * - The enum's text as in "täglich", "monatlich" etc.<br>
	 * - The enum's text with any non-ascii character's replaced by their ascii equivalent as in "taeglich", "monatlich" etc.<br>
	 * Null is returned if none of the above is true for any value of the enum.
	 * @param text
	 * @return
	 */
	public static AnalysisInterval fromString(String text)
	{
		if (text != null)
		{
			for (final AnalysisInterval iv : AnalysisInterval.values())
			{
				// Exact, case-sensitive match against the name, the German text or its ASCII form.
				// So "Daily", "täglich" and "taeglich" all give Daily, while "daily" gives null.
				if (text.equals(iv.name()) || text.equals(iv.toString()) || text.equals(iv.toAsciiString()))
				{
					return iv;
				}
			}
		}

		return null;
	};
	
	@Override
	public String toString()
	{
		// Yields the German text, not the constant name, so use name() where the identifier is
		// needed.
		return this.text;
	}
	
	/**
	 * Return the enum's text after replacing all non-ascii characters by their ascii representation as in "Ä" to "AE", "monatlich" to "monatlich", "vierteljährlich" to "vierteljaehrlich", etc.
	 * @return
	 */
	public String toAsciiString()
	{
		// replaceAll takes regex patterns, but these letters contain no metacharacters and match
		// literally. Example: "vierteljährlich" becomes "vierteljaehrlich".
		return this.text
				.replaceAll("Ä","AE")
				.replaceAll("Ö","OE")
				.replaceAll("Ü","UE")
				.replaceAll("ä","ae")
				.replaceAll("ö","oe")
				.replaceAll("ü","ue")
				.replaceAll("ß","ss");
				
	}
}
