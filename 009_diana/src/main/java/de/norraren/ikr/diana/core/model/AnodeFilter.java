package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.util.Locale;

/**
 * A utility class to work with anode material and filter combinations.
 */
public class AnodeFilter
{
	/**
	 * Return the short representation of the provided <code>anodeMaterial</code>, if supported. null otherwise.<br>
	 * The currently supported materials are<br>
	 * TUNGSTEN -> W<br>
	 * MOLYBDENUM -> Mo<br>
	 * RHODIUM -> Rh<br>
	 * @see #shortFilterMaterial(String)
	 * @param anodeMaterial
	 * @return W, Mo, or Rh. Null if the provided <code>anodeMaterial</code> is not supported. 
	 */
	public static String shortAnodeMaterial(String anodeMaterial)
	{
		// Null becomes "" so the switch falls to default instead of throwing, as a switch on a
		// null String would. Locale.ENGLISH keeps the uppercasing independent of the default
		// locale; under a Turkish locale "rhodium" would not become "RHODIUM".
		anodeMaterial = (anodeMaterial != null) ? anodeMaterial.trim().toUpperCase(Locale.ENGLISH) : "";

		switch (anodeMaterial)
		{
			case "TUNGSTEN":
				return "W";
			case "MOLYBDENUM":
				return "Mo";
			case "RHODIUM":
				return "Rh";
			default:
				return null;
		}
	}

	/**
	 * Return the short representation of the provided <code>filterMaterial</code>, if supported. null otherwise.<br>
	 * The currently supported materials are<br>
	 * ALUMINUM -> Al<br>
	 * COPPER -> Cu<br>
	 * EUROPIUM -> Eu<br> 
	 * LEAD -> Pb<br>
	 * MOLYBDENUM -> Mo<br>
	 * NIOBIUM -> Nb<br>
	 * RHODIUM -> Rh<br>
	 * SILVER -> Ag<br>
	 * @see #shortAnodeMaterial(String)
	 * @param filterMaterial
	 * @return Al, Cu, Eu, Pb, Mo, Nb, Rh, or Ag. Null if the provided <code>filterMaterial</code> is not supported.
	 */
	public static String shortFilterMaterial(String filterMaterial)
	{
		// Same normalisation as shortAnodeMaterial. Without Locale.ENGLISH, "niobium" would not
		// reach "NIOBIUM" under a Turkish default locale.
		filterMaterial = (filterMaterial != null) ? filterMaterial.trim().toUpperCase(Locale.ENGLISH) : "";

		switch (filterMaterial)
		{
			case "MOLYBDENUM":
				return "Mo";
			case "ALUMINUM":
				return "Al";
			case "COPPER":
				return "Cu";
			case "RHODIUM":
				return "Rh";
			case "NIOBIUM":
				return "Nb";
			case "EUROPIUM":
				return "Eu";
			case "LEAD":
				return "Pb";
			case "SILVER":
				return "Ag";
			default:
				return null;
		}
	}

	/**
	 * Return the short version of any of the <code>filterMaterials</code>.
	 * @see #shortFilterMaterial(String)
	 * @param filterMaterials
	 * @return null if none are provided or any of the provided <code>filterMaterials</code> is not supported
	 */
	public static String[] shortFilterMaterials(String[] filterMaterials)
	{
		if (filterMaterials == null || filterMaterials.length == 0)
		{
			return null;
		}

		final String[] shortMaterials = new String[filterMaterials.length];

		for (int i = 0; i < filterMaterials.length; i++)
		{
			shortMaterials[i] = shortFilterMaterial(filterMaterials[i]);

			// All or nothing: one unsupported entry discards the whole result, so callers never
			// receive a partly shortened array.
			if (shortMaterials[i] == null)
			{
				return null;
			}
		}

		return shortMaterials;
	}

	/**
	 * Return a String of the form anodeMaterial/filterMaterial1+filterMaterial2 where the anodeMaterial and the filterMaterials are the short-forms (W, Mo, Rh..), if all of them are supported.<br>
	 * Otherwise the anode/filter values are returned as provided.<br>
	 * Missing values in the anode/filter fields will be combined, but as "???" respectively.<br>
	 * @see #extractAnodeAndFilterMaterial(DicomImageMetadata)
	 * @param anodeMaterial
	 * @param filterMaterials
	 * @return As above.
	 */
	public static String combineAnodeAndFilterMaterial(String anodeMaterial, String... filterMaterials)
	{
		final String shortAnodeMaterial = AnodeFilter.shortAnodeMaterial(anodeMaterial);
		final String[] shortFilterMaterials = AnodeFilter.shortFilterMaterials(filterMaterials);

		// Short forms are used only if the anode and every filter are known. Otherwise all values
		// stay raw, even recognised ones. Example: "TUNGSTEN" with {"RHODIUM"} gives "W/Rh", but
		// with {"TIN"} gives "TUNGSTEN/TIN".
		final boolean success = shortAnodeMaterial != null && shortFilterMaterials != null;		

		final String anodeResult;

		if (success)
		{
			anodeResult = shortAnodeMaterial;
		}
		else
		{
			anodeResult = anodeMaterial;
		}

		final String[] filterResults;
		if (success)
		{
			filterResults = shortFilterMaterials;
		}
		else
		{
			filterResults = filterMaterials;
		}

		final String filterResult;
		// A null or empty filter list prints as "???". In the raw branch, String.join writes any
		// null element as "null".
		if (filterResults == null || filterResults.length <= 0)
		{
			filterResult = null;
		}
		else
		{
			filterResult = String.join("+", filterResults);
		}

		return (anodeResult!=null ? anodeResult : "???") + "/" + (filterResult!=null ? filterResult : "???");
	}
	
	/**
	 * Extract the Anode and Filter Material from the <code>metadata</code> and return them as a String of the form anodeMaterial/filterMaterial1+filterMaterial2<br>
	 * The short-forms are used if all materials are known, otherwise the values are returned as is.<br>
	 * For missing values the string "???" is returned instead.<br>
	 * @see #combineAnodeAndFilterMaterial(String, String...)
	 * @param metadata
	 * @return As above.
	 */
	public static String extractAnodeAndFilterMaterial(DicomImageMetadata metadata)
	{
		return AnodeFilter.combineAnodeAndFilterMaterial(
				metadata.get2dOr3dStringOrNull(DicomImageMetadata.StringField.AnodeTargetMaterial),
				metadata.get2dOr3dStrings(DicomImageMetadata.StringsField.FilterMaterial));
	}
}
