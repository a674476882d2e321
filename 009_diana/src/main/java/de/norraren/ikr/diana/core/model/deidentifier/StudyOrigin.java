package de.norraren.ikr.diana.core.model.deidentifier;

/**
 * Enum class for specifying the different "origins" of a mammography study.
 * This is necessary for being able to apply different pseudonymization protocols
 * to studies from different origins, e.g. screening studies.
 */
public enum StudyOrigin {

	/** Screening **/
	SCREENING("Screening-Aufnahme"),

	/** Diagnostic **/
	DIAGNOSTIC("Diagnostische Aufnahme");

	/**
	 * Descriptive string for enum constants.
	 **/
	private final String description;

	/**
	 * Constructor for the enum class StudyOrigin.
	 * @param description The new enum object's description string.
	 */
	StudyOrigin(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Returns the German description, not the constant name. valueFor performs the reverse
		// lookup.
		return this.description;
	}

	/**
	 * Returns the enum constant for the provided description string.
	 * @param description Description string representing an enum constant.
	 * @return StudyOrigin enum constant, null if not found.
	 */
	public static StudyOrigin valueFor(String description){
		for (StudyOrigin studyOrigin : StudyOrigin.values()){
			if (studyOrigin.description.equals(description)){
				return studyOrigin;
			}
		}
		// Reached for an unknown description and for null, since no constant's description equals
		// null.
		return null;
	}
}
