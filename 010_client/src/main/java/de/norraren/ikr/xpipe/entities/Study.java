/*
 * Serializable value object for one study record: eight patient and study strings set in the
 * constructor, a display string built from four of them, and equals and hashCode that both compare
 * all eight fields null-safely so instances work as keys in hash-based sets such as the one
 * Notification carries.
 */
package de.norraren.ikr.xpipe.entities;

import java.io.Serializable;

/**
 * Class: Study
 * Type: Entity
 *
 */
public class Study implements Serializable {
 private static final long serialVersionUID = 1L;

 /**
  * Fields are package-private and not final, so code in the same package can change them; altering
  * any of them after a Study is in a HashSet leaves it in the wrong bucket.
  */
 String patientID = null;
 String patientName = null;
 String patientFamilyName = null;
 String patientGivenName = null;
 String patientBirthdate = null;
 String patientBirthyear = null;
 String modality = null;
 String studydate = null;

 public Study(String patientID, String patientName, String patientFamilyName, String patientGivenName, String patientBirthdate, String patientBirthyear, String modality, String studydate) {
  this.patientID = patientID;
  this.patientName = patientName;
  this.patientFamilyName = patientFamilyName;
  this.patientGivenName = patientGivenName;
  this.patientBirthdate = patientBirthdate;
  this.patientBirthyear = patientBirthyear;
  this.modality = modality;
  this.studydate = studydate;
 }

 public String getStudyString() {
  String studyString;

  // Null fields are printed as the text null; with family Doe, given Ann, modality CT and date
  // 20200101 the result is Doe, Ann (CT, StudyDate: 20200101).
  studyString = this.patientFamilyName + ", " + this.patientGivenName
          + " (" + this.modality + ", StudyDate: " + this.studydate + ")";

  return studyString;
 }

 @Override
 public int hashCode() {
  // Seed 7, then each field is folded in as 13 times the running hash plus the field's hash, with
  // null counting as 0; int overflow wraps, so with all eight fields null the result is 7 times 13
  // to the eighth, 5710115047, wrapped to 1415147751.
  int hash = 7;
  hash = 13 * hash + (this.patientID != null ? this.patientID.hashCode() : 0);
  hash = 13 * hash + (this.patientName != null ? this.patientName.hashCode() : 0);
  hash = 13 * hash + (this.patientFamilyName != null ? this.patientFamilyName.hashCode() : 0);
  hash = 13 * hash + (this.patientGivenName != null ? this.patientGivenName.hashCode() : 0);
  hash = 13 * hash + (this.patientBirthdate != null ? this.patientBirthdate.hashCode() : 0);
  hash = 13 * hash + (this.patientBirthyear != null ? this.patientBirthyear.hashCode() : 0);
  hash = 13 * hash + (this.modality != null ? this.modality.hashCode() : 0);
  hash = 13 * hash + (this.studydate != null ? this.studydate.hashCode() : 0);
  return hash;
 }

 @Override
 public boolean equals(Object obj) {
  if (obj == null) {
   return false;
  }
  // Exact class comparison means a subclass instance never equals a Study, even with identical
  // fields.
  if (getClass() != obj.getClass()) {
   return false;
  }
  final Study other = (Study) obj;
  // Two nulls match, but one null against a value does not; the same check repeats for all eight
  // fields in the same order that hashCode uses.
  if ((this.patientID == null) ? (other.patientID != null) : !this.patientID.equals(other.patientID)) {
   return false;
  }
  if ((this.patientName == null) ? (other.patientName != null) : !this.patientName.equals(other.patientName)) {
   return false;
  }
  if ((this.patientFamilyName == null) ? (other.patientFamilyName != null) : !this.patientFamilyName.equals(other.patientFamilyName)) {
   return false;
  }
  if ((this.patientGivenName == null) ? (other.patientGivenName != null) : !this.patientGivenName.equals(other.patientGivenName)) {
   return false;
  }
  if ((this.patientBirthdate == null) ? (other.patientBirthdate != null) : !this.patientBirthdate.equals(other.patientBirthdate)) {
   return false;
  }
  if ((this.patientBirthyear == null) ? (other.patientBirthyear != null) : !this.patientBirthyear.equals(other.patientBirthyear)) {
   return false;
  }
  if ((this.modality == null) ? (other.modality != null) : !this.modality.equals(other.modality)) {
   return false;
  }
  if ((this.studydate == null) ? (other.studydate != null) : !this.studydate.equals(other.studydate)) {
   return false;
  }
  return true;
 }

 /**
  * @return the patientID
  */
 public String getPatientID() {
  return patientID;
 }

 /**
  * @return the patientName
  */
 public String getPatientName() {
  return patientName;
 }

 /**
  * @return the patientFamilyName
  */
 public String getPatientFamilyName() {
  return patientFamilyName;
 }

 /**
  * @return the patientGivenName
  */
 public String getPatientGivenName() {
  return patientGivenName;
 }

 /**
  * @return the patientBirthdate
  */
 public String getPatientBirthdate() {
  return patientBirthdate;
 }

 /**
  * @return the patientBirthyear
  */
 public String getPatientBirthyear() {
  return patientBirthyear;
 }

 /**
  * @return the modality
  */
 public String getModality() {
  return modality;
 }

 /**
  * @return the studydate
  */
 public String getStudydate() {
  return studydate;
 }

}
