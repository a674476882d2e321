/*
 * Holds a sender's name and email, a set of receiver emails, a message text and a set of Study
 * entries in final fields, and is serializable so the whole notification can be written out at
 * once.
 */
package de.norraren.ikr.xpipe.entities;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Class: Notification
 * Type: Entity
 *
 */
public class Notification implements Serializable {

 private static final long serialVersionUID = 1L;

 private final String senderName;
 private final String senderEmail;
 private final HashSet<String> receiverEmailSet;
 private final String message;
 private final HashSet<Study> studySet;

 /**
  * Both sets are stored by reference without copying, so later changes to the caller's sets show
  * through the getters; null arguments are accepted as they are.
  */
 public Notification(String senderName, String senderEmail,
              HashSet<String> receiverEmailSet, String message,
              HashSet<Study> studySet) {
  this.senderName = senderName;
  this.senderEmail = senderEmail;
  this.receiverEmailSet = receiverEmailSet;
  this.message = message;
  this.studySet = studySet;
 }

 /**
  *
  * @return the senderName
  */
 public String getSenderName() {
  return senderName;
 }

 /**
  *
  * @return the senderEmail
  */
 public String getSenderEmail() {
  return senderEmail;
 }

 /**
  *
  * @return the receiverEmailSet
  */
 public HashSet<String> getReceiverEmailSet() {
  return receiverEmailSet;
 }

 /**
  *
  * @return the message
  */
 public String getMessage() {
  return message;
 }

 public HashSet<Study> getStudySet() {
  return studySet;
 }

}
