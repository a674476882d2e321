package de.norraren.ikr.diana.core.model.deidentifier;

import de.norraren.ikr.diana.core.model.DeidentifierRequest;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Factory class for creating concrete PseudonymizationProtocol objects.
 * If introducing a new PseudonymizationProtocol, make sure to implement
 * a create(...) method here as well as to update the createAll(...) method.
 */
public class PseudonymizationProtocolFactory {

    /**
     * Creates the set of pseudonymization protocols available for the connected MammoControl server.
     * @return A new List object containing the pseudonymization protocols.
     */
    public static List<PseudonymizationProtocol> createAll(){
        // The null protocol is added first and unconditionally, so the list is never empty, even
        // when the server is unreachable or the user is not of type UTSE.
        List<PseudonymizationProtocol> protocols = new ArrayList<>();
        protocols.add(createNull());
        // One try block covers both requests, so an exception while fetching the
        // Intervallkarzinome ids also skips the TOSYMA request.
        try{
            // Get some information about the connected instance of MammoControl
            MammoControlInterface mammoControlInterface =
                    MammoControlInterfaceFactory.getInstance().getMammoControlInterface();

            // The following pseudonyms are only requested for MammoControl users of type UTSE
            if (UserType.UTSE.equals(mammoControlInterface.getUserType())){

                DeidentifierRequest request = mammoControlInterface.getDeidentifierRequest("Intervallkarzinome");

                // If no valid request was sent back by the server or the request contains no pseudonyms
                if (request == null || request.getPseudonyme() == null || request.getPseudonyme().isEmpty()){
                    // A missing or empty id list drops only this protocol; the TOSYMA request is
                    // still made.
                    PseudonymizationProtocol.LOG.log(
                            Level.WARNING, "Cannot get pseudonym ids from MammoControl server (Intervallkarzinome).");
                } else { // Create corresponding protocol
                    protocols.add(createIntervallkarzinome(request.getPseudonyme()));
                }


                request = mammoControlInterface.getDeidentifierRequest("TOSYMA");

                if (request == null || request.getPseudonyme() == null || request.getPseudonyme().isEmpty()){
                    PseudonymizationProtocol.LOG.log(
                            Level.WARNING, "Cannot get pseudonym ids from MammoControl server (TOSYMA).");
                } else {
                    protocols.add(createTOSYMA(request.getPseudonyme()));
                }

            }
        } catch (MammoControlInterfaceException ex) {
            // Communication with the MammoControl server failed
            PseudonymizationProtocol.LOG.log(
                    Level.SEVERE, "An error occured while trying to get pseudonym ids from MammoControl server.", ex);
        }
        return protocols;
    }

    /**
     * Creates a pseudonymization protocol compatible to the Intervallkarzinome requirements.
     * @param ids A list of predetermined pseudonym ids.
     * @return A new pseudonymization protocol object compatible to the Intervallkarzinome specifications.
     */
    public static PseudonymizationProtocol createIntervallkarzinome(List<String> ids){

        /** The following Strings can be displayed in the graphical user interface. **/
        String name        = "Intervallkarzinome";
        String description = "Basic Application Level Confidentiality Profile, RetainLongitudinalWithFullDates, RetainUIDs";

        // The lambda maps a raw patient id. Ids of exactly 7 uppercase letters or digits followed
        // by 11 digits lose the prefix and the leading zeros. Every other id is returned
        // unchanged.
        return new PseudonymizationProtocol(name, false, ids, Arrays.asList(StudyOrigin.values()), description, id ->{
            // Example: "AB12C3D00000012345" becomes "12345". If all 11 digits are zero, the result
            // is an empty string.
            if (id.matches("^[A-Z0-9]{7}[0-9]{11}$")){
                /// (1,1b) Remove the 7-character prefix (and all leading zeros) in patient id

                return id.substring(7).replaceFirst("^0+", "");
            } else {
                return id;
            }

        }) {

            /** (1) Remove birth date but calculate patient age in years **/

            @Override
            protected void postprocess(Patients.Patient.Study.Image image, Attributes attrs) {

                // Get current birth date
                String rawBirthDate = attrs.getString(Tag.PatientBirthDate);

                // If this information is present
                if (rawBirthDate != null){
                    // The birth date is removed below even when parsing or the age calculation
                    // fails; only PatientAge is then not set. Ages from 0 to 999 completed years
                    // fit the three-digit AS form, e.g. 52 becomes "052Y". A birth date after the
                    // image date gives a negative value, so no age is written.
                    try{
                        // Try to parse date of birth
                        LocalDate birthDate = parseDate(rawBirthDate);

                        // Calculate patient age in years at the time of study
                        long years = ChronoUnit.YEARS.between(birthDate,
                                image.getDicomImage().getMetadata().getImageDateTime());

                        // If calculation was successful
                        if (years >= 0 && years < 1000){
                            // Set patient age in years
                            attrs.setString(Tag.PatientAge, VR.AS, String.format("%03dY", years));
                        }
                    } catch (RuntimeException ex){
                        // Age could not be retrieved
                        LOG.log(Level.WARNING, "Error while trying to calculate patient age.", ex);
                    }
                }
                // Remove birth date
                attrs.remove(Tag.PatientBirthDate);
            }

            // Accepts yyyyMMdd with or without dots, e.g. "1965.03.14" and "19650314" both give 14
            // March 1965. Other shapes throw a RuntimeException, which postprocess catches.
            private LocalDate parseDate(String input){
                // Remove all dots from input
                String stringToParse = Objects.requireNonNull(input).replace(".", "");
                // Create a DateTimeFormatter according to the input
                DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                // Actually parse date from input string
                return LocalDate.parse(stringToParse, inputFormatter);
            }
        };
    }


    /**
     * Creates a pseudonymization protocol compatible to the TOSYMA requirements.
     * @param ids A list of predetermined pseudonym ids.
     * @return A new pseudonymization protocol object compatible to the TOSYMA specifications.
     */
    public static PseudonymizationProtocol createTOSYMA(List<String> ids){

        String name        = "TOSYMA";
        String description = "Basic Application Level Confidentiality Profile, RetainLongitudinalWithFullDates, " +
                "RetainDeviceIDs, RetainUIDs";

        // Unlike Intervallkarzinome, no study origin list and no id mapping lambda are passed
        // here.
        return new PseudonymizationProtocol(name, false, ids, null, description, null);
    }

    /**
     * Creates a pseudonymization protocol compatible to the Abklaerungsdiagnostik requirements.
     * @return A new pseudonymization protocol object compatible to the Abklaerungsdiagnostik specifications.
     */
    public static PseudonymizationProtocol createAbklaerungsdiagnostik(){
        String name        = "Abklaerungsdiagnostik";
        String description =
                "Basic Application Level Confidentiality Profile, RetainLongitudinalWithFullDates, RetainDeviceIDs, RetainUIDs";

        // Neither this protocol nor DiagnostischeBildqualitaet is added by createAll.
        return new PseudonymizationProtocol(name, true, null, null, description, null);
    }


    /**
     * Creates a pseudonymization protocol compatible to the DiagnostischeBildqualitaet requirements.
     * @return A new pseudonymization protocol object compatible to the DiagnostischeBildqualitaet specifications.
     */
    public static PseudonymizationProtocol createDiagnostischeBildqualitaet(){

        String name        = "DiagnostischeBildqualitaet";
        String description =
                "Basic Application Level Confidentiality Profile, RetainLongitudinalWithFullDates, RetainDeviceIDs, RetainUIDs";

        return new PseudonymizationProtocol(name, true, null, null, description, null);
    }

    /**
     * Creates a dummy pseudonymization protocol without actual effects.
     * @param name The name of the new pseudonymization protocol.
     * @return A new dummy pseudonymization protocol object.
     */
    public static PseudonymizationProtocol createDummy(String name){

        // Only the name is set; every other constructor argument is null.
        return new PseudonymizationProtocol(name, false, null, null, null, null);
    }

    /**
     * Creates an empty pseudonymization protocol that does not anything.
     * @return A new pseudonymization protocol object.
     */
    public static PseudonymizationProtocol createNull(){
        // Uses the no-argument constructor, unlike the other factories. createAll always puts this
        // protocol first.
        return new PseudonymizationProtocol();
    }
}
